/*
 * Finds the classes of a package that carry a given annotation. findAnnotatedClasses picks a class
 * loader, and findClassNames asks it for every class-path root holding the package path. Directory
 * roots go to collectFromDirectory and jar roots go to collectFromJar, which add fully qualified
 * names to one shared TreeSet. That set drops duplicates across roots and yields the names sorted.
 * Roots with any other protocol are ignored.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * <p>Finds the classes of a package on the class path, from class directories and jar files.
 */
public final class ClassScanner
{
	private ClassScanner()
	{
	}

	/**
	 * <p>Returns the classes of the package that carry the given annotation.
	 *
	 * @param packageName the package, e.g. "welroren.secsignersigg"
	 * @param annotation the annotation the classes must carry
	 * @param recursive whether classes of sub-packages are included
	 * @throws PortalException if the class path cannot be read
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<Class<T>> findAnnotatedClasses(String packageName, Class<? extends Annotation> annotation, boolean recursive)
		throws PortalException
	{
		// A thread can have no context class loader; then the loader of this class is used
		// instead.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
		{
			loader = ClassScanner.class.getClassLoader();
		}
		List<Class<T>> result = new ArrayList<>();
		for (String name : findClassNames(loader, packageName, recursive))
		{
			try
			{
				// Passing false loads the class without running its static initialisers, so
				// scanning runs no code of the scanned classes.
				Class<?> c = Class.forName(name, false, loader);
				if (c.isAnnotationPresent(annotation))
				{
					result.add((Class<T>) c);
				}
			}
			catch (ClassNotFoundException | LinkageError e)
			{
				// A class that cannot be loaded is logged and skipped, so the scan still returns
				// the rest.
				Log.debug("Skipping class " + name + " while scanning " + packageName + ": " + e);
			}
		}
		return result;
	}

	private static TreeSet<String> findClassNames(ClassLoader loader, String packageName, boolean recursive)
		throws PortalException
	{
		String path = packageName.replace('.', '/');
		TreeSet<String> names = new TreeSet<>();
		try
		{
			// There is one URL for each class-path entry that holds the package, so a package
			// split over a directory and a jar is read from both.
			Enumeration<URL> roots = loader.getResources(path);
			while (roots.hasMoreElements())
			{
				URL url = roots.nextElement();
				if ("file".equals(url.getProtocol()))
				{
					// The URL path is percent-encoded, so it is decoded first; otherwise a
					// directory with a space would not be found.
					File dir = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8));
					collectFromDirectory(dir, packageName, recursive, names);
				}
				else if ("jar".equals(url.getProtocol()))
				{
					try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile())
					{
						collectFromJar(jar, path, recursive, names);
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new PortalException("Cannot scan the class path for package " + packageName + ": " + e.getMessage(), e);
		}
		return names;
	}

	private static void collectFromDirectory(File dir, String packageName, boolean recursive, TreeSet<String> names)
	{
		File[] files = dir.listFiles();
		// listFiles gives null for something unreadable or not a directory, which is then skipped.
		if (files == null)
		{
			return;
		}
		for (File f : files)
		{
			if (f.isDirectory())
			{
				if (recursive)
				{
					collectFromDirectory(f, packageName + "." + f.getName(), true, names);
				}
			}
			else if (f.getName().endsWith(".class"))
			{
				// Six is the length of ".class", so "Foo.class" in package p becomes "p.Foo".
				names.add(packageName + "." + f.getName().substring(0, f.getName().length() - 6));
			}
		}
	}

	private static void collectFromJar(JarFile jar, String path, boolean recursive, TreeSet<String> names)
	{
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements())
		{
			String name = entries.nextElement().getName();
			if (!name.startsWith(path + "/") || !name.endsWith(".class"))
			{
				continue;
			}
			String rest = name.substring(path.length() + 1);
			// For path "a/b", the entry "a/b/c/D.class" leaves "c/D.class", whose slash marks a
			// sub-package.
			if (!recursive && rest.indexOf('/') >= 0)
			{
				continue;
			}
			names.add(name.substring(0, name.length() - 6).replace('/', '.'));
		}
	}
}
