/*
 * Finds and registers one plug-in's classes by Spring class-path scanning, keeping only classes
 * whose resource URL lies under that plug-in's root URL, because other class-path entries seen
 * through the plug-in's class loader may hold the same package names. topPackages lists the
 * first-level package names of the root, which is either a directory or a jar, and these serve as
 * base packages when no packages are named. scanComponents and findAnnotated each build a scanner
 * over the plug-in's class loader and pass every candidate through inRoot. inRoot compares the two
 * URLs after normalise, which turns file URLs into canonical file URIs so that two spellings of
 * one directory still match.
 */
package example;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.Resource;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Class-path scans restricted to one plug-in's classpath root (parts may share package names). */
public final class PluginScanner {
    /**
     * The private constructor keeps the class from being instantiated from outside, so only its
     * static helpers are used.
     */
    private PluginScanner() {
    }

    /** Registers the plug-in's {@code @JiraComponent}, {@code @Component}, {@code @Named} classes in {@code registry}. */
    static int scanComponents(LoadedPlugin plugin, BeanDefinitionRegistry registry) {
        String[] packages = topPackages(plugin);
        // A root with no top-level packages returns 0 without building a scanner at all.
        if (packages.length == 0) {
            return 0;
        }
        // The true argument keeps the scanner's default filters (@Component and, where present on
        // the class path, @Named). The override adds the root check after the superclass test of
        // whether the class is independent and concrete.
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(registry, true) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition bd) {
                return super.isCandidateComponent(bd) && inRoot(plugin, bd);
            }
        };
        // Class-path resources are resolved through the plug-in's class loader, and inRoot then
        // narrows them to this plug-in's own root.
        scanner.setResourceLoader(new org.springframework.core.io.DefaultResourceLoader(plugin.getClassLoader()));
        scanner.addIncludeFilter(new AnnotationTypeFilter(
                com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent.class));
        // scan returns the number of bean definitions this call registered, and that count is the
        // method's result.
        return scanner.scan(packages);
    }

    /**
     * Names of the plug-in's classes (under {@code packages}, or all when none given) annotated with one of
     * {@code annotations}.
     */
    @SafeVarargs
    public static List<String> findAnnotated(LoadedPlugin plugin, List<String> packages,
            Class<? extends Annotation>... annotations) {
        // false means no default filters, so only the include filters added below select classes.
        // Unlike the superclass test, an abstract class is rejected here outright.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition bd) {
                return bd.getMetadata().isIndependent() && bd.getMetadata().isConcrete() && inRoot(plugin, bd);
            }
        };
        provider.setResourceLoader(new org.springframework.core.io.DefaultResourceLoader(plugin.getClassLoader()));
        for (Class<? extends Annotation> a : annotations) {
            // Meta-annotations are not followed (false), but annotations on the class's interfaces
            // are (true).
            provider.addIncludeFilter(new AnnotationTypeFilter(a, false, true));
        }
        // A LinkedHashSet keeps first-found order and drops a class found twice, e.g. when both
        // 'a' and 'a.b' are given, a class in a.b is found under each of them.
        Set<String> names = new LinkedHashSet<>();
        // A null or empty list falls back to the root's top-level packages. If that list is empty
        // too, nothing is scanned and the result is an empty list.
        for (String pkg : packages == null || packages.isEmpty() ? List.of(topPackages(plugin)) : packages) {
            for (BeanDefinition bd : provider.findCandidateComponents(pkg)) {
                names.add(bd.getBeanClassName());
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * The definition's resource is preferred and its source is the fallback. Either one must be a
     * Resource whose normalised URL starts with the normalised root URL, e.g. root
     * file:/p/classes/ accepts file:/p/classes/a/B.class and rejects the same class name loaded
     * from another jar. Anything that is not a Resource, or whose URL cannot be read, counts as
     * outside the root.
     */
    static boolean inRoot(LoadedPlugin plugin, AnnotatedBeanDefinition bd) {
        Object source = bd instanceof AbstractBeanDefinition && ((AbstractBeanDefinition) bd).getResource() != null
                ? ((AbstractBeanDefinition) bd).getResource() : bd.getSource();
        if (!(source instanceof Resource)) {
            return false;
        }
        try {
            return normalise(((Resource) source).getURL()).startsWith(normalise(new URL(plugin.getRootUrl())));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only file URLs are rewritten, to the URI of the canonical file, so symbolic links and '..'
     * segments resolve alike for the root and the class. If this fails, for instance on a URL that
     * is not a valid URI, the URL's own text is used. Jar and other URLs are compared as plain
     * text.
     */
    private static String normalise(URL url) {
        if ("file".equals(url.getProtocol())) {
            try {
                String s = new File(url.toURI()).getCanonicalFile().toURI().toString();
                return s;
            } catch (Exception e) {
                return url.toString();
            }
        }
        return url.toString();
    }

    /** Top-level package directories of the root (those holding classes below them). */
    static String[] topPackages(LoadedPlugin plugin) {
        // Insertion order is kept and duplicates are dropped, because a jar lists many entries
        // under the same first directory.
        Set<String> tops = new LinkedHashSet<>();
        try {
            URL root = new URL(plugin.getRootUrl());
            if ("file".equals(root.getProtocol())) {
                // For a directory root, every subdirectory except META-INF whose name has no dot
                // counts, whatever it contains. listFiles returns null when the path is not a
                // readable directory, and that yields no packages.
                File[] dirs = new File(URI.create(root.toString())).listFiles(File::isDirectory);
                if (dirs != null) {
                    for (File d : dirs) {
                        if (!d.getName().equals("META-INF") && !d.getName().contains(".")) {
                            tops.add(d.getName());
                        }
                    }
                }
            } else if ("jar".equals(root.getProtocol())) {
                // For a jar root, the first path segment of each .class entry is taken, e.g.
                // com/x/A.class gives 'com'. Top-level entries (no slash) and META-INF entries are
                // skipped. Caching is off so that the try-with-resources closes a JarFile of its
                // own rather than a shared cached one. A root with any other protocol gives no
                // packages.
                JarURLConnection c = (JarURLConnection) root.openConnection();
                c.setUseCaches(false);
                try (JarFile jar = c.getJarFile()) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                        String n = e.nextElement().getName();
                        int slash = n.indexOf('/');
                        if (n.endsWith(".class") && slash > 0 && !n.startsWith("META-INF")) {
                            tops.add(n.substring(0, slash));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An unreadable root is an error, not an empty result. MalformedURLException is an
            // IOException, so a bad root URL also ends here.
            throw new IllegalStateException("Cannot list " + plugin.getRootUrl(), e);
        }
        return tops.toArray(new String[0]);
    }
}
