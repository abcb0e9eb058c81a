/*
 * Lists the classes of a package and its subpackages by asking the context class loader for the
 * package path, then walking folders or reading jar entries depending on the URL protocol. Each
 * class found is loaded with Class.forName, which also initializes it. Any failure, including a
 * class that can't be loaded, stops the whole search as a RuntimeException.
 */
package de.cydalin.stammbaum.brickbuilder.relation;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassScanner {
    public static List<Class<?>> findClasses(String packageName) {
        try {
            String path = packageName.replace('.', '/');
            Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources(path);
            List<Class<?>> classes = new ArrayList<>();

            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();
                // Resources with other protocols are skipped.
                if (resource.getProtocol().equals("file")) {
                    classes.addAll(scanDirectory(new File(resource.toURI()), packageName));
                } else if (resource.getProtocol().equals("jar")) {
                    classes.addAll(scanJar(resource, path));
                }
            }
            return classes;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static List<Class<?>> scanDirectory(File dir, String packageName) throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        if (!dir.exists()) return classes;

        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                // A subfolder adds its name to the package, e.g. "model" plus "child" gives
                // "model.child".
                classes.addAll(scanDirectory(file, packageName + "." + file.getName()));
            } else if (file.getName().endsWith(".class")) {
                // "Person.class" in model yields "…model.Person"; nested class files such as
                // "A$B.class" are loaded the same way.
                classes.add(Class.forName(packageName + "." + file.getName().replace(".class", "")));
            }
        }
        return classes;
    }

    private static List<Class<?>> scanJar(URL jarUrl, String path) throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        try (JarFile jar = new JarFile(toFilePath(jarUrl).toFile())) {
            Enumeration<JarEntry> en = jar.entries();
            while (en.hasMoreElements()) {
                JarEntry entry = en.nextElement();
                String name = entry.getName();
                // Jar entry names use slashes, so the package path is compared in that form.
                if (name.startsWith(path) && name.endsWith(".class") && !entry.isDirectory()) {
                    // "de/x/A.class" becomes "de.x.A".
                    classes.add(Class.forName(name.replace('/', '.').replace(".class", "")));
                }
            }
        }
        return classes;
    }

    /**
     * A jar URL's path looks like "file:/path/app.jar!/de/…"; the part before '!' is the file URI
     * of the jar itself.
     */
    static Path toFilePath(URL jarUrl) {
        String urlString = jarUrl.getPath();                // e.g. "file:/path/app.jar!/..."
        String filePart = urlString.substring(0, urlString.indexOf('!'));

        URI uri = URI.create(filePart);

        return Paths.get(uri);
    }

}
