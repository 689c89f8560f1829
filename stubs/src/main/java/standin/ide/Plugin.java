// Stand-in for IntelliJ IDEA: loads a plugin from its META-INF/plugin.xml on the class path, creates every registered
// class and hands each to where the IDE keeps that kind of extension.
package standin.ide;

import com.intellij.codeInsight.completion.CompletionConfidence;
import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.codeInsight.hints.InlayParameterHintsProvider;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.injection.general.LanguageInjectionContributor;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.spellchecker.dictionary.RuntimeDictionaryProvider;
import org.jetbrains.ide.HttpRequestHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import standin.ide.ext.BuiltInServer;
import standin.ide.ext.Contributors;
import standin.ide.ext.Injections;
import standin.ide.services.TemplateServices;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plugin as the IDE loaded it. Application-level extensions are created and registered once per JVM
 * ({@link #load()}); project services for each opened project ({@link #openProject}). Kinds that have no registry
 * elsewhere in the stand-in (inspections, gutter, hints, documentation, completion confidence, spelling, implicit
 * usage) are kept here, in plugin.xml order.
 */
public final class Plugin {
    /** One {@code <extension>} element: its tag (without "com.intellij.") and attributes. */
    public record Extension(String tag, Map<String, String> attributes, String source) {
        public String attr(String name) {
            String v = attributes.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        @Override
        public String toString() {
            return "<" + tag + " " + attributes + "> in " + source;
        }
    }

    /** A localInspection with the attributes the IDE reads. */
    public record Inspection(String shortName, String language, String level, String displayName, boolean enabledByDefault,
                             LocalInspectionTool tool) {
    }

    /** An extension that applies to one language (null: every language). */
    public record ForLanguage<T>(String language, String order, T instance) {
    }

    public static final List<Extension> EXTENSIONS = new ArrayList<>();
    public static final List<Inspection> INSPECTIONS = new ArrayList<>();
    public static final List<ForLanguage<LineMarkerProvider>> LINE_MARKERS = new ArrayList<>();
    public static final List<ForLanguage<InlayParameterHintsProvider>> HINTS = new ArrayList<>();
    public static final List<ForLanguage<DocumentationProvider>> DOCUMENTATION = new ArrayList<>();
    public static final List<ForLanguage<CompletionConfidence>> CONFIDENCES = new ArrayList<>();
    public static final List<RuntimeDictionaryProvider> DICTIONARIES = new ArrayList<>();
    public static final List<ImplicitUsageProvider> IMPLICIT_USAGES = new ArrayList<>();

    private static boolean loaded;

    private Plugin() {
    }

    /** Reads plugin.xml and its optional config files, creates and registers the application-level extensions once. */
    public static synchronized void load() {
        if (loaded) return;
        ClassLoader loader = loader();
        TemplateServices.RESOURCE_LOADERS.add(loader);
        List<Extension> read = read(loader);
        // the host's bundled JSON plugin brings its live template context
        if (needsJsonContext()) {
            TemplateServices.registerExtension("liveTemplateContext", new com.intellij.json.liveTemplates.JsonContextType());
        }
        // languages first, so extensions for them find them
        for (Extension e : read) if (e.tag().equals("fileType")) registerFileType(e, loader);
        for (Extension e : read) if (e.tag().equals("lang.parserDefinition")) registerParser(e, loader);
        // Every application extension is created and registered here, at load. IntelliJ IDEA
        // instead creates most extensions lazily, when they are first asked for.
        for (Extension e : read) {
            if (!e.tag().equals("fileType") && !e.tag().equals("lang.parserDefinition") && !e.tag().equals("projectService")) {
                register(e, loader);
            }
        }
        List<ForLanguage<DocumentationProvider>> first = new ArrayList<>();
        // Only order="first" is honoured, and only for documentation providers. IntelliJ IDEA also
        // sorts by "last", "before id" and "after id", and does so for every extension point,
        // while the other lists here keep plugin.xml order and only carry the attribute.
        for (ForLanguage<DocumentationProvider> d : DOCUMENTATION) if ("first".equals(d.order())) first.add(d);
        DOCUMENTATION.removeAll(first);
        DOCUMENTATION.addAll(0, first);
        EXTENSIONS.addAll(read);
        loaded = true;
    }

    /** Creates the plugin's project services for a newly opened project (disposed with it). */
    public static void openProject(StandInProject opened, Disposable parent) {
        load();
        MockProject project = (MockProject) opened.getProject();
        ClassLoader loader = loader();
        // Each project service is created as soon as the project opens, while IntelliJ IDEA
        // creates a project service on its first request unless it is marked for preloading.
        for (Extension e : EXTENSIONS) {
            if (!e.tag().equals("projectService")) continue;
            String implName = required(e, "serviceImplementation");
            String ifaceName = e.attr("serviceInterface") != null ? e.attr("serviceInterface") : implName;
            Class<?> iface = load(loader, ifaceName, e);
            Object service = create(load(loader, implName, e), project, e);
            registerService(project, iface, service);
            if (service instanceof Disposable d) Disposer.register(parent, d);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerService(MockProject project, Class iface, Object service) {
        StandInProject.putService(project, iface, service);
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : Plugin.class.getClassLoader();
    }

    // ---- reading ----

    /** Every extension of plugin.xml, then of each {@code <depends config-file=...>} file, in document order. */
    static List<Extension> read(ClassLoader loader) {
        URL main = pluginXml(loader);
        List<Extension> out = new ArrayList<>();
        Element root = parse(main);
        readExtensions(root, "META-INF/plugin.xml", out);
        // Each config file named by a depends element is read whether or not the plugin it depends
        // on is present, while IntelliJ IDEA reads an optional one only when that plugin is
        // loaded.
        for (Element depends : children(root, "depends")) {
            String config = depends.getAttribute("config-file");
            if (config.isEmpty()) continue;
            String path = config.contains("/") ? config.replaceFirst("^/", "") : "META-INF/" + config;
            URL url = loader.getResource(path);
            if (url == null) {
                if ("true".equals(depends.getAttribute("optional"))) {
                    throw new IllegalStateException("plugin.xml names config file " + config + " but " + path + " is not on the class path");
                }
                throw new IllegalStateException("config file " + path + " not found");
            }
            readExtensions(parse(url), path, out);
        }
        return out;
    }

    /** The plugin's META-INF/plugin.xml (the one with an &lt;id&gt;, when several are on the class path). */
    private static URL pluginXml(ClassLoader loader) {
        List<URL> found = new ArrayList<>();
        try {
            Enumeration<URL> urls = loader.getResources("META-INF/plugin.xml");
            while (urls.hasMoreElements()) found.add(urls.nextElement());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        List<URL> plugins = new ArrayList<>();
        for (URL url : found) {
            if (!children(parse(url), "id").isEmpty()) plugins.add(url);
        }
        if (plugins.size() != 1) {
            throw new IllegalStateException("expected one META-INF/plugin.xml with an <id> on the class path, found " + plugins
                    + (found.isEmpty() ? " (put the plugin's classes and resources on the class path)" : ""));
        }
        return plugins.get(0);
    }

    private static void readExtensions(Element root, String source, List<Extension> out) {
        for (Element extensions : children(root, "extensions")) {
            String ns = extensions.getAttribute("defaultExtensionNs");
            // Any namespace other than com.intellij fails here, while IntelliJ IDEA also accepts
            // extensions for other plugins' extension points, including the plugin's own.
            if (!ns.isEmpty() && !ns.equals("com.intellij")) {
                throw new IllegalStateException("unknown extension namespace '" + ns + "' in " + source);
            }
            for (Node n = extensions.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element el)) continue;
                String tag = el.getTagName().startsWith("com.intellij.") ? el.getTagName().substring("com.intellij.".length()) : el.getTagName();
                Map<String, String> attrs = new LinkedHashMap<>();
                NamedNodeMap map = el.getAttributes();
                for (int i = 0; i < map.getLength(); i++) attrs.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
                out.add(new Extension(tag, attrs, source));
            }
        }
    }

    private static Element parse(URL url) {
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            Document doc = f.newDocumentBuilder().parse(in);
            return doc.getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + url + ": " + e, e);
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element el && el.getTagName().equals(tag)) out.add(el);
        }
        return out;
    }

    // ---- registering ----

    private static void register(Extension e, ClassLoader loader) {
        String lang = e.attr("language");
        switch (e.tag()) {
            case "localInspection" -> {
                LocalInspectionTool tool = (LocalInspectionTool) instance(e, loader, "implementationClass");
                String shortName = e.attr("shortName") != null ? e.attr("shortName") : tool.getShortName();
                String displayName = e.attr("displayName") != null ? e.attr("displayName") : tool.getDisplayName();
                tool.setXmlNames(shortName, displayName, e.attr("groupName"));
                INSPECTIONS.add(new Inspection(shortName, lang, e.attr("level") == null ? "WARNING" : e.attr("level"),
                        displayName, "true".equals(e.attr("enabledByDefault")), tool));
            }
            case "psi.referenceContributor" -> Contributors.register(lang, (PsiReferenceContributor) instance(e, loader, "implementation"));
            case "completion.confidence" ->
                    CONFIDENCES.add(new ForLanguage<>(lang, e.attr("order"), (CompletionConfidence) instance(e, loader, "implementationClass")));
            case "languageInjectionContributor" ->
                    Injections.register(lang, (LanguageInjectionContributor) instance(e, loader, "implementationClass"));
            case "codeInsight.lineMarkerProvider" ->
                    LINE_MARKERS.add(new ForLanguage<>(lang, e.attr("order"), (LineMarkerProvider) instance(e, loader, "implementationClass")));
            case "codeInsight.parameterNameHints" ->
                    HINTS.add(new ForLanguage<>(lang, e.attr("order"), (InlayParameterHintsProvider) instance(e, loader, "implementationClass")));
            case "lang.documentationProvider" ->
                    DOCUMENTATION.add(new ForLanguage<>(lang, e.attr("order"), (DocumentationProvider) instance(e, loader, "implementationClass")));
            case "spellchecker.dictionary.runtimeDictionaryProvider" ->
                    DICTIONARIES.add((RuntimeDictionaryProvider) instance(e, loader, "implementation"));
            case "implicitUsageProvider" -> IMPLICIT_USAGES.add((ImplicitUsageProvider) instance(e, loader, "implementation"));
            case "httpRequestHandler" -> BuiltInServer.register((HttpRequestHandler) instance(e, loader, "implementation"));
            case "defaultLiveTemplates" -> {
                try {
                    TemplateServices.loadLiveTemplates(required(e, "file"), loader);
                } catch (Exception ex) {
                    throw new IllegalStateException("cannot load " + e + ": " + ex, ex);
                }
            }
            case "liveTemplateContext", "liveTemplateMacro", "renamePsiElementProcessor", "refactoring.elementListenerProvider",
                 "updateAddedFileProcessor", "fileTemplateGroup", "createFromTemplateHandler", "defaultTemplatePropertiesProvider" -> {
                Object instance = instance(e, loader, "implementation");
                if (e.tag().equals("liveTemplateContext") && e.attr("contextId") != null
                        && instance instanceof com.intellij.codeInsight.template.TemplateContextType t
                        && !e.attr("contextId").equals(t.getContextId())) {
                    throw new IllegalStateException("contextId " + e.attr("contextId") + " differs from the class's id " + t.getContextId() + ": " + e);
                }
                if (!TemplateServices.registerExtension(e.tag(), instance)) {
                    throw new IllegalStateException("the templates area does not take " + e);
                }
            }
            default -> throw new IllegalStateException("unknown extension tag <" + e.tag() + ">: the stand-in IDE does not know it, "
                    + "so it would be dropped: " + e);
        }
    }

    private static void registerFileType(Extension e, ClassLoader loader) {
        Class<?> cls = load(loader, required(e, "implementationClass"), e);
        Object type;
        if (e.attr("fieldName") != null) {
            try {
                Field f = cls.getDeclaredField(e.attr("fieldName"));
                f.setAccessible(true);
                type = f.get(null);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot read " + e.attr("fieldName") + " of " + e + ": " + ex, ex);
            }
        } else {
            type = create(cls, null, e);
        }
        String extensions = e.attr("extensions");
        // A fileType without an extensions attribute is created but never registered, and
        // fileNames or patterns attributes are not read. IntelliJ IDEA registers the type and
        // matches those names and patterns too.
        if (extensions == null) return;
        FileTypeRegistry registry = FileTypeRegistry.getInstance();
        try {
            Method register = registry.getClass().getMethod("registerFileType", FileType.class, String.class);
            for (String ext : extensions.split(";")) {
                if (!ext.isBlank()) register.invoke(registry, type, ext.trim());
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot register " + e + ": " + ex, ex);
        }
    }

    private static void registerParser(Extension e, ClassLoader loader) {
        ParserDefinition definition = (ParserDefinition) instance(e, loader, "implementationClass");
        Language language = Language.findLanguageByID(required(e, "language"));
        if (language == null) throw new IllegalStateException("no language " + e.attr("language") + " for " + e);
        LanguageParserDefinitions.INSTANCE.addExplicitExtension(language, definition);
    }

    private static String required(Extension e, String attr) {
        String v = e.attr(attr);
        if (v == null) throw new IllegalStateException("attribute " + attr + " missing: " + e);
        return v;
    }

    private static Object instance(Extension e, ClassLoader loader, String attr) {
        return create(load(loader, required(e, attr), e), null, e);
    }

    private static Class<?> load(ClassLoader loader, String name, Extension e) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException | LinkageError ex) {
            throw new IllegalStateException("cannot load class " + name + " of " + e + ": " + ex, ex);
        }
    }

    /** As the IDE creates extensions: the no-argument constructor (also a protected or private one), or (Project) for services. */
    private static Object create(Class<?> cls, Project project, Extension e) {
        try {
            if (project != null) {
                for (Constructor<?> c : cls.getDeclaredConstructors()) {
                    if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isAssignableFrom(project.getClass())) {
                        c.setAccessible(true);
                        return c.newInstance(project);
                    }
                }
            }
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (java.lang.reflect.InvocationTargetException ex) {
            throw new IllegalStateException("creating " + cls.getName() + " of " + e + " failed: " + ex.getCause(), ex.getCause());
        } catch (ReflectiveOperationException | LinkageError ex) {
            throw new IllegalStateException("cannot create " + cls.getName() + " of " + e + ": " + ex, ex);
        }
    }

    /** Whether the JSON plugin's own live template context still has to be registered. */
    private static boolean needsJsonContext() {
        for (Object t : TemplateServices.CONTEXT_TYPES) if (t instanceof com.intellij.json.liveTemplates.JsonContextType) return false;
        return true;
    }

    /** The extensions of one kind that apply to the language (or to any). */
    public static <T> List<T> forLanguage(List<ForLanguage<T>> all, Language language) {
        List<T> out = new ArrayList<>();
        for (ForLanguage<T> f : all) {
            if (appliesTo(f.language(), language)) out.add(f.instance());
        }
        return out;
    }

    /** Whether an extension for the language id of plugin.xml (null, "" or "any": every language) applies to the language. */
    public static boolean appliesTo(String languageId, Language language) {
        if (languageId == null || languageId.isEmpty() || "any".equalsIgnoreCase(languageId)) return true;
        Language l = Language.findLanguageByID(languageId);
        return l != null && language.isKindOf(l);
    }
}
