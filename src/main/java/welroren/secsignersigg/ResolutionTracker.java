package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Tracks resolved instances including their dependencies and validates the dependency tree.
 */
public class ResolutionTracker
{
	private DependencyResolver resolver;

	public ResolutionTracker(DependencyResolver resolver)
	{
		this.resolver = resolver;
	}

	/**
	 * Stored in the last registry under the requested interface c, so later lookups by c find it.
	 */
	public <T> void registerService(Class<T> c, Class<T> clazz, T instance)
	{
		resolver
		.getLastRegistry()
		.register(c, instance);
	}

	public void recordDependency(final Class<?> hostClass, final Class<?> serviceType, final Object dependency)
		throws DependencyException
	{
		// check if the service is annotated with @Service
		// (Scope is the service scope) and if the scope of the requested
		// service if allowed to be consumed by the host service
		// e.g. a request scoped service can consume a
		// stateless service etc.
		Service serviceMeta = hostClass.getAnnotation(Service.class);
		// The host must carry @Service. A requested type without @Service skips the module and
		// scope checks unless it is one of the resources below.
		if (serviceMeta == null)
		{
			throw new DependencyException("Service is missing @Service annotation");
		}
		Service requestedMeta = serviceType.getAnnotation(Service.class);
		Scope scope = serviceMeta.scope();
		Module module = serviceMeta.module();
		if (requestedMeta != null)
		{
			Scope requestedScope = requestedMeta.scope();
			Module requestedModule = requestedMeta.module();

			// Module is checked before scope, so a dependency violating both reports the module
			// error.
			validateModuleDependency(module, requestedModule);
			validateScopeDependency(scope, requestedScope);
		}
		else if (
			dependency instanceof Connection // Datasource connection
			|| dependency instanceof ApplicationSession // Compa session
			|| dependency instanceof DbContext // Relational mapping
		){
			// stateless services are not allowed to use this kind of refs
			validateScopeDependency(scope, Scope.REQUEST);
		}
	}

	/**
	 * Throws an exception if the given scope is not allowed to depend on the requested scope.
	 * @param scope The host scope
	 * @param requestedScope The requested scope
	 */
	private final void validateScopeDependency(Scope scope, Scope requestedScope)
		throws DependencyException
	{
		// A missing entry means only the same scope is allowed. Example: STATELESS requesting
		// REQUEST throws, while REQUEST requesting STATELESS passes.
		List<Scope> scopeDeps = resolver
			.getScopeDependencies()
			.getOrDefault(scope, new ArrayList<>());
		// handle self dependency
		scopeDeps.add(scope);

		if (!scopeDeps.contains(requestedScope))
		{
			// inverse dep
			throw new DependencyException(
				"Illegal scope dependency: \"" + scope + "\" depends on \"" + requestedScope + "\""
			);
		}
	}

	/**
	 * Throws an exception if the given module is not allowed to depend on
	 * the requested module.
	 * @param module The host module
	 * @param toDepend The requested module
	 */
	private final void validateModuleDependency(Module module, Module toDepend)
		throws DependencyException
	{
		List<Module> moduleDeps = resolver
			.getModuleDependencies()
			.getOrDefault(module, new ArrayList<>());
		// handle self dependency
		moduleDeps.add(module);

		if (!moduleDeps.contains(toDepend))
		{
			// inverse dep
			throw new DependencyException(
				"Illegal module dependency: \"" + module + "\" depends on \"" + toDepend + "\""
			);
		}
	}

	public void reportMissingService(final Class<?> c)
		throws PortalException
	{
		// Logs every scanned service class to help find the missing one. This method always
		// throws.
		final List<? extends Class<?>> implementations = this.resolver.findImplementations(c);
		final StringBuilder sb = new StringBuilder();
		sb.append("Missing service class for interface " + c.getSimpleName() + " found following Service classes in classpath:");
		for (final Class<?> impl : implementations) {
			sb.append(impl.getName())
				.append(System.lineSeparator());
		}
		Log.error(sb.toString());
		throw new PortalException("No service class was found in classpath for class \"" + c.getSimpleName() + "\"");
	}

	public void reportNullInstance()
		throws PortalException
	{
		throw new PortalException("Request to resolve dependency returned null instance");
	}
}
