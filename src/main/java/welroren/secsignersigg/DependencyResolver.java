package welroren.secsignersigg;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Creates service instances depending on information provided by the service 
 * modules.
 * 
 * <p>Created instances are added to the last registry.
 */
public class DependencyResolver implements Resolver
{
	/**
	 * List of service registries that can be used to resolve dependencies
	 * The created services will always be registered in the [last] registry
	 */
	private List<ServiceRegistry> registries = new ArrayList<>();
	
	private final Class<Service> serviceAnnotationType = Service.class;
	private List<String> packageNames;
	private Map<Module, List<Module>> moduleDependencies;
	private EnumMap<Scope, List<Scope>> scopeDependencies;
	private boolean allowMultipleImplementations;

	public DependencyResolver(List<String> packageNames, List<ServiceRegistry> registries, boolean allowMultipleImplementations)
		throws PortalException
	{
		this.allowMultipleImplementations = allowMultipleImplementations;
		
		// A null list is accepted. At least one registry must still be added before anything is
		// instantiated, or getLastRegistry fails.
		if (registries != null)
		{
			for (ServiceRegistry sr : registries)
			{
				this.addRegistry(sr);
			}
		}

		this.packageNames = packageNames;
		// cache the namespaces
		CacheFactory.getInstance()
		.registerCache(DependencyResolver.class, String.class, ServiceClassList.class)
		.create();
		initDependencyMaps();
	}
	
	public DependencyResolver(String packageName, List<ServiceRegistry> registries)
		throws PortalException
	{
		this(Arrays.asList(packageName), registries, false);
	}

	/**
	 * Initializes the maps of allowed dependencies
	 */
	private final void initDependencyMaps()
	{
		// STATELESS has no entry, so it may depend only on itself. REQUEST may use STATELESS and
		// itself.
		scopeDependencies = new EnumMap<>(Scope.class);
		scopeDependencies.put(Scope.REQUEST, new ArrayList<>(Collections.singletonList(Scope.STATELESS)));

		moduleDependencies = new EnumMap<>(Module.class);
		// IDSERVER has no entry, so IDSERVER services may only use other IDSERVER services.
		moduleDependencies.put(Module.SIGNATURE_PORTAL, new ArrayList<>(Collections.singletonList(Module.IDSERVER)));
		moduleDependencies.put(Module.PORTAL, new ArrayList<>(Collections.singletonList(Module.IDSERVER)));
	}

	/**
	 * Return unmodifiable map of modules and the allowed further dependencies
	 */
	final @NotNull Map<Module, List<Module>> getModuleDependencies()
	{
		// Only the map is read-only. The contained lists are the same ArrayList instances created
		// in initDependencyMaps.
		return Collections.unmodifiableMap(moduleDependencies);
	}

	/**
	 * Return unmodifiable map of scopes and the allowed further dependencies
	 */
	final Map<Scope, List<Scope>> getScopeDependencies()
	{
		return Collections.unmodifiableMap(scopeDependencies);
	}

	/**
	 * Exact-key lookup in registry order. The first registry holding an instance wins, and the
	 * result is null if none does.
	 */
	private final <T> T  getFromRegistries(final Class<T> c)
	{
		T service = null;
		for (ServiceRegistry r : registries)
		{
			service = r.<T>get(c);
			if (service != null)
			{
				return service;
			}
		}
		return service;
	}

	/**
	 * Fallback lookup through findInstance, also in registry order. The result is null if no
	 * registry yields an instance.
	 */
	private final <T> T findInRegistriesAssignable(@NotNull final Class<T> c)
	{
		T service = null;
		for (ServiceRegistry r : registries)
		{
			service = r.<T>findInstance(c);
			if (service != null)
			{
				return service;
			}
		}
		return service;
	}

	/**
	 * Creates a new instance for the given interface class or returns the already existing instance from registry.
	 *
	 * @param 	c The class of the requested service
	 * @return	The service
	 * @throws 	PortalException thrown if the service could not be correctly resolved (e.g. missing service class, faulty dependency)
	 * @throws 	DependencyException
	 */
	public <T> T getService(@NotNull Class<T> c)
		throws PortalException, DependencyException
	{
		// Each top-level call starts a fresh tracker and dependency chain. Only the registries
		// carry state between calls.
		DependencyNode dependencyNode = new DependencyNode();
		ResolutionTracker tracker = new ResolutionTracker(this);
		return this.<T>resolve(c, tracker, dependencyNode);
	}

	/**
	 * Returns the instance for the given type or creates a new one.
	 *
	 * @param c
	 *            The interface implemented by the requested service
	 * @return The instance
	 * @throws PortalException
	 *             thrown if no service implementation could be found
	 * @throws DependencyException
	 */
	private final <T> T resolve(@NotNull final Class<T> c, final ResolutionTracker tracker, final DependencyNode dependency)
		throws PortalException, DependencyException
	{
		// check if there is already an instance in one of the registries
		T instance = getFromRegistries(c);
		if (instance == null)
		{
			// check if there is already an instance that implements c
			// in one of the registries
			instance = findInRegistriesAssignable(c);
		}

		// An instance already held by any registry always wins. A new one is created only when
		// both lookups fail.
		if (instance == null)
		{
			// no instance found so create one
			instance = instantiate(c, tracker, dependency);
		}
		
		return instance;
	}

	/**
	 * Creates and returns the new instance for the given type.
	 *
	 * @param 	c The interface implemented by the requested service
	 * @throws 	PortalException thrown if no service implementation could be found
	 * @throws 	DependencyException 
	 */
	
	private final <T> T instantiate(@NotNull final Class<T> c, final ResolutionTracker tracker, final DependencyNode dependency)
		throws PortalException, DependencyException
	{
		try
		{
			// find implementation for the given interface
			final Optional<Class<T>> _optClass = findImplementation(c);

			if (!_optClass.isPresent())
			{
				tracker.reportMissingService(c);
				return null;
			}

			Class<T> clazz = _optClass.get();
			// check if the class is annotated with @Service
			Service serviceMeta = clazz.getAnnotation(Service.class);
			if (serviceMeta == null)
			{
				throw new PortalException("Service is missing @Service annotation");
			}

			// Requires a public no-argument constructor. Otherwise the NoSuchMethodException is
			// wrapped into a PortalException below.
			T instance = clazz.getConstructor().newInstance();
			// record the instance early so that circular dependencies can be detected
			dependency.setValue(instance);
			// Registered before its fields are injected. A cycle leading back to c then finds this
			// instance in the registry instead of recursing without end, though that instance may
			// not be fully injected yet.
			tracker.registerService(c, clazz, instance);

			// check and inject services
			for (Field f : InjectedFields.getInjectedFields(clazz))
			{
				try
				{
					@SuppressWarnings("unchecked")
					Class<T> serviceType = (Class<T>) f.getType();
					DependencyNode dependency_ = new DependencyNode();

					// add former dependency to child dependency
					dependency_.addChild(dependency);

					// The field's declared type is the lookup key, so fields should be typed by
					// the service interface.
					T serviceInstance = resolve(serviceType, tracker, dependency_);
					if (serviceInstance == null)
					{
						// reportNullInstance always throws, so a missing dependency aborts the
						// whole resolution.
						tracker.reportNullInstance();
						continue;
					}
					dependency_.setValue(serviceInstance);

					// A cycle is only logged, not rejected. The already-registered instance is
					// injected anyway.
					if (dependency_.isDuplicated(serviceInstance))
					{
						Log.warn(
							"Warning, circular dependency detected! "
							+ "New [dependency] was already present in dependency chain: "
							+ dependency_.describePath(serviceInstance)
						);
					}

					// search for an implementation that is compatible to serviceType
					Optional<Class<T>> serviceClass = findImplementation(serviceType);
					if (serviceClass.isPresent())
					{
						Object val_ = serviceClass.get();
						if (val_ instanceof Class)
						{
							@SuppressWarnings("unchecked")
							Class<T> serviceClassv = (Class<T>) val_;
							serviceType = serviceClassv;
						}
					}

					// Runs before the field is set, so a disallowed scope or module leaves the
					// field unset and aborts resolution.
					tracker.recordDependency(clazz, serviceType, serviceInstance);

					// Injected fields may be private.
					f.setAccessible(true);
					f.set(instance, serviceInstance);
				}
				catch (PortalException pe)
				{
					// Field-level messages are wrapped again by the outer catch. The result reads
					// class, then field, then the original cause.
					throw new PortalException("Cannot resolve dependency for field \"" + f.getName() + "\" of type \"" + f.getType().getSimpleName() + "\"", pe);
				}
				catch (DependencyException pe)
				{
					throw new DependencyException("Failed check for field \"" + f.getName() + "\" of type \"" + f.getType().getSimpleName() + "\"", pe);
				}
			}
			return instance;
		}
		catch (PortalException pe)
		{
			throw new PortalException("Cannot resolve dependency for class \"" + c.getSimpleName() + "\". Reason: " + pe.getLocalizedMessage(), pe);
		}
		catch (DependencyException pe)
		{
			throw new DependencyException("Cannot resolve dependency for class \"" + c.getSimpleName() + "\". Reason: " + pe.getLocalizedMessage(), pe);
		}
		catch (InvocationTargetException | NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException e)
		{
			throw new PortalException("Cannot instantiate type \"" + c.getSimpleName() + "\". Reason: " + e.getLocalizedMessage(), e);
		}
	}

	private final <T> Optional<Class<T>> findImplementation(Class<T> c)
		throws PortalException, DependencyException
	{
		// Interfaces marked @NotResolvable are never instantiated here. They resolve only if a
		// registry already holds an instance.
		if (c.getAnnotation(NotResolvable.class) != null)
		{
			return Optional.empty();
		}
		
		// The scan returns every @Service class in the configured packages. Only those assignable
		// to c are kept.
		final List<Class<T>> implementations = findImplementations(c)
			.stream()
			.filter(c::isAssignableFrom)
			.collect(Collectors.toList());
		if (implementations.isEmpty())
		{
			return Optional.empty();
		}
		if (!allowMultipleImplementations && implementations.size() > 1)
		{
			// Example: two classes implementing the same interface with
			// allowMultipleImplementations false leads to this exception.
			throw new AmbiguousServiceException(
				"Found more than one service implementation for given interface " + 
				c.getName() + ": " + implementations
			);
		}

		// With multiple implementations allowed, which one is returned is not specified.
		return implementations
			.stream()
			.findAny();
	}
	
	/**
	 * Finds all implementations of the given interface class
	 * @param <T> The service interface class
	 * @param c The service interface class
	 * @return The service implementation classes
	 */
	public <T> List<Class<T>> findImplementations(Class<T> c)
	{
		CacheMap fetchedSnippets = CacheFactory.getInstance().getCache(DependencyResolver.class);
		ServiceClassList<T> implementations = new ServiceClassList<>();

		// collect the service classes of all configured packages
		for (String packageName : this.packageNames) {
			@SuppressWarnings("unchecked")
			final ServiceClassList<T> classList = (ServiceClassList<T>) fetchedSnippets.getOrCompute(packageName, () -> {
				try {
					return ServiceClassList.fromList(ClassScanner.findAnnotatedClasses(packageName, serviceAnnotationType, true));
				} catch (PortalException ex) {
					throw new RuntimeException(ex.getMessage(), ex);
				}
			});

			// A class returned for two configured packages is listed twice and counts twice in the
			// ambiguity check.
			implementations.addAll(classList);
		}
		return implementations;
	}

	// registry

	/**
	 * Returns the last added registry.
	 * 
	 * @return The last added registry
	 */
	final ServiceRegistry getLastRegistry()
	{
		// Throws IndexOutOfBoundsException when no registry has been added.
		return registries.get(registries.size() - 1);
	}

	/**
	 * <p>
	 * Adds a new registry to the list of registries.
	 * 
	 * @param r
	 *            The registry
	 */
	public <T> void addRegistry(ServiceRegistry r) throws PortalException
	{
		if (r == null) throw new PortalException("Error while initializing the dependency resolver. Null registry was given. Was initRequestScopedDependencyRegistry called?");
		registries.add(r);
	}
	
	@SuppressWarnings("null")
	private static class ServiceClassList<T> extends ArrayList<Class<T>> {
		private static final long serialVersionUID = -7816756900758309102L;

		public ServiceClassList() {
		}
		
		public static <T> ServiceClassList<T> fromList(List<Class<T>> list) {
			ServiceClassList<T> l = new ServiceClassList<>();
			l.addAll(list);
			return l;
		}
	}
}
