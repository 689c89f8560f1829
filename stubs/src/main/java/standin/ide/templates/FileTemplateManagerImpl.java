// Stand-in for IntelliJ IDEA: the project's file template manager; reads fileTemplates/<category>/<name>.<ext>.ft from the class path.
package standin.ide.templates;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;
import standin.ide.services.TemplateServices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FileTemplateManagerImpl extends FileTemplateManager {
    private static final String[] GUESSED_EXTENSIONS = {"java", "kt", "json", "xml", "sql", "properties", "txt", "html", "yml", "yaml"};

    private final Project project;
    private final Map<String, FileTemplate> cache = new ConcurrentHashMap<>();

    public FileTemplateManagerImpl(Project project) {
        this.project = project;
    }

    @Override
    public FileTemplate getJ2eeTemplate(String templateName) {
        FileTemplate t = find("j2ee", templateName);
        if (t == null) throw new IllegalStateException("Template not found: " + templateName + " (fileTemplates/j2ee/" + templateName + ".<ext>.ft)");
        return t;
    }

    @Override
    public FileTemplate getInternalTemplate(String templateName) {
        FileTemplate t = find("internal", templateName);
        if (t == null) throw new IllegalStateException("Template not found: " + templateName + " (fileTemplates/internal/" + templateName + ".<ext>.ft)");
        return t;
    }

    @Override
    public @Nullable FileTemplate findInternalTemplate(String templateName) {
        return find("internal", templateName);
    }

    @Override
    public @Nullable FileTemplate getTemplate(String templateName) {
        return find("", templateName);
    }

    /** An include (fileTemplates/includes/), as Velocity's #parse asks for it, or null. */
    public @Nullable FileTemplate getPattern(String templateName) {
        return find("includes", templateName);
    }

    @Override
    public Properties getDefaultProperties() {
        Properties p = new Properties();
        Date now = new Date();
        p.setProperty("USER", System.getProperty("user.name", "user"));
        p.setProperty("DATE", DateFormat.getDateInstance(DateFormat.SHORT).format(now));
        p.setProperty("TIME", DateFormat.getTimeInstance(DateFormat.SHORT).format(now));
        p.setProperty("YEAR", new SimpleDateFormat("yyyy").format(now));
        p.setProperty("MONTH", new SimpleDateFormat("MM").format(now));
        p.setProperty("MONTH_NAME_SHORT", new SimpleDateFormat("MMM", Locale.ENGLISH).format(now));
        p.setProperty("MONTH_NAME_FULL", new SimpleDateFormat("MMMM", Locale.ENGLISH).format(now));
        p.setProperty("DAY", new SimpleDateFormat("dd").format(now));
        p.setProperty("DAY_NAME_SHORT", new SimpleDateFormat("EEE", Locale.ENGLISH).format(now));
        p.setProperty("DAY_NAME_FULL", new SimpleDateFormat("EEEE", Locale.ENGLISH).format(now));
        p.setProperty("HOUR", new SimpleDateFormat("HH").format(now));
        p.setProperty("MINUTE", new SimpleDateFormat("mm").format(now));
        p.setProperty("SECOND", new SimpleDateFormat("ss").format(now));
        p.setProperty("PROJECT_NAME", String.valueOf(project.getName()));
        return p;
    }

    private @Nullable FileTemplate find(String category, String templateName) {
        String key = category + "/" + templateName;
        FileTemplate cached = cache.get(key);
        if (cached != null) return cached;
        // Only class-path resources are searched, so templates a user customized in IntelliJ's
        // configuration directory, which the IDE prefers over bundled ones, are never found here.
        String dir = category.isEmpty() ? "fileTemplates/" : "fileTemplates/" + category + "/";
        for (ClassLoader loader : TemplateServices.resourceLoaders()) {
            Set<String> candidates = new LinkedHashSet<>();
            for (String entry : list(loader, dir)) {
                if (entry.startsWith(templateName + ".") && entry.endsWith(".ft")) candidates.add(entry);
            }
            for (String ext : GUESSED_EXTENSIONS) candidates.add(templateName + "." + ext + ".ft");
            // asked for by "name.ext" (e.g. "PlatformVersionAwareBaseDTO.java"): the resource is name.ext.ft
            candidates.add(templateName + ".ft");
            for (String fileName : candidates) {
                String text = read(loader, dir + fileName);
                if (text == null) continue;
                String name = templateName;
                String ext;
                if (fileName.equals(templateName + ".ft")) {
                    int dot = templateName.indexOf('.');
                    name = dot < 0 ? templateName : templateName.substring(0, dot);
                    ext = dot < 0 ? "" : templateName.substring(dot + 1);
                } else {
                    ext = fileName.substring(templateName.length() + 1, fileName.length() - 3);
                }
                SimpleFileTemplate t = new SimpleFileTemplate(name, ext, text);
                String html = read(loader, dir + name + "." + ext + ".html");
                if (html != null) t.setDescription(html);
                cache.put(key, t);
                return t;
            }
        }
        return null;
    }

    private static @Nullable String read(ClassLoader loader, String path) {
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) return null;
            // templates use \n line ends, as the IDE keeps them
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        } catch (IOException e) {
            return null;
        }
    }

    /** File names directly in a class-path directory (from folders and jars). */
    static List<String> list(ClassLoader loader, String dir) {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> urls = loader.getResources(dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    if (files != null) for (String f : files) names.add(f);
                } else if ("jar".equals(url.getProtocol())) {
                    URLConnection c = url.openConnection();
                    if (c instanceof JarURLConnection) {
                        c.setUseCaches(false);
                        try (JarFile jar = ((JarURLConnection) c).getJarFile()) {
                            String prefix = dir.endsWith("/") ? dir : dir + "/";
                            Enumeration<JarEntry> entries = jar.entries();
                            while (entries.hasMoreElements()) {
                                String n = entries.nextElement().getName();
                                if (n.startsWith(prefix) && n.length() > prefix.length() && n.indexOf('/', prefix.length()) < 0) {
                                    names.add(n.substring(prefix.length()));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // unlistable location: the guessed extensions are still tried
        }
        return names;
    }
}
