// Stand-in for IntelliJ IDEA: registers the templates/refactoring area's services and holds its extension lists (macros, contexts, handlers, processors).
package standin.ide.services;

import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateSettings;
import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.ide.fileTemplates.CreateFromTemplateHandler;
import com.intellij.ide.fileTemplates.DefaultTemplatePropertiesProvider;
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptorFactory;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.TransactionGuardImpl;
import com.intellij.openapi.editor.impl.DocumentWriteAccessGuard;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.file.UpdateAddedFileProcessor;
import com.intellij.refactoring.JavaRefactoringFactory;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.listeners.RefactoringElementListenerProvider;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import org.jetbrains.annotations.Nullable;
import standin.ide.refactor.JavaRefactoringFactoryImpl;
import standin.ide.templates.FileTemplateManagerImpl;
import standin.ide.templates.TemplateExpander;
import standin.ide.templates.TemplateManagerImpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike IntelliJ, where liveTemplateMacro, fileTemplateGroup and the other tags listed below are
 * extension points filled from plugin.xml, this class keeps their instances in static lists; the
 * lists outlive any single project and are emptied only by clear().
 */
public final class TemplateServices {
    /** plugin.xml liveTemplateMacro */
    public static final List<Macro> MACROS = new CopyOnWriteArrayList<>();
    /** plugin.xml liveTemplateContext */
    public static final List<TemplateContextType> CONTEXT_TYPES = new CopyOnWriteArrayList<>();
    /** plugin.xml createFromTemplateHandler */
    public static final List<CreateFromTemplateHandler> CREATE_HANDLERS = new CopyOnWriteArrayList<>();
    /** plugin.xml defaultTemplatePropertiesProvider */
    public static final List<DefaultTemplatePropertiesProvider> PROPERTY_PROVIDERS = new CopyOnWriteArrayList<>();
    /** plugin.xml fileTemplateGroup */
    public static final List<FileTemplateGroupDescriptorFactory> GROUP_FACTORIES = new CopyOnWriteArrayList<>();
    /** plugin.xml renamePsiElementProcessor */
    public static final List<RenamePsiElementProcessor> RENAME_PROCESSORS = new CopyOnWriteArrayList<>();
    /** plugin.xml refactoring.elementListenerProvider */
    public static final List<RefactoringElementListenerProvider> LISTENER_PROVIDERS = new CopyOnWriteArrayList<>();
    /** plugin.xml updateAddedFileProcessor */
    public static final List<UpdateAddedFileProcessor> ADDED_FILE_PROCESSORS = new CopyOnWriteArrayList<>();
    /** Class loaders searched for fileTemplates/ and liveTemplates/ resources (besides the context and stub loaders). */
    public static final List<ClassLoader> RESOURCE_LOADERS = new CopyOnWriteArrayList<>();

    /** Every live template expanded (what the user would have seen typed into the editor). */
    public static final List<TemplateExpander.Expansion> EXPANSIONS = new CopyOnWriteArrayList<>();
    /** One line per visible effect: template expanded, file created from a template, element renamed/moved, file copied. */
    public static final List<String> LOG = new CopyOnWriteArrayList<>();

    private TemplateServices() {
    }

    public static void registerApplication(MockApplication app, Disposable parent) {
        app.registerService(TemplateSettings.class, new TemplateSettings());
        // document edits (template expansion) need these two; registered here only when the environment has not
        if (app.getServiceIfCreated(TransactionGuard.class) == null && app.getService(TransactionGuard.class) == null) {
            app.registerService(TransactionGuard.class, new TransactionGuardImpl());
        }
        if (!app.getExtensionArea().hasExtensionPoint(DocumentWriteAccessGuard.EP_NAME)) {
            CoreApplicationEnvironment.registerApplicationExtensionPoint(DocumentWriteAccessGuard.EP_NAME, DocumentWriteAccessGuard.class);
        }
        String ep = "com.intellij.updateAddedFileProcessor";
        if (!app.getExtensionArea().hasExtensionPoint(ep)) {
            CoreApplicationEnvironment.registerApplicationExtensionPoint(ExtensionPointName.create(ep), UpdateAddedFileProcessor.class);
        }
    }

    public static void registerProject(MockProject project, Disposable parent) {
        project.registerService(TemplateManager.class, new TemplateManagerImpl(project));
        project.registerService(FileTemplateManager.class, new FileTemplateManagerImpl(project));
        project.registerService(JavaRefactoringFactory.class, new JavaRefactoringFactoryImpl());
    }

    /**
     * Adds a plugin.xml extension of this area, by its tag (with or without "com.intellij."); false when the tag
     * is not one of this area's.
     */
    public static boolean registerExtension(String tag, Object instance) {
        String t = tag.startsWith("com.intellij.") ? tag.substring("com.intellij.".length()) : tag;
        switch (t) {
            case "liveTemplateMacro": MACROS.add((Macro) instance); return true;
            case "liveTemplateContext": CONTEXT_TYPES.add((TemplateContextType) instance); return true;
            case "createFromTemplateHandler": CREATE_HANDLERS.add((CreateFromTemplateHandler) instance); return true;
            case "defaultTemplatePropertiesProvider": PROPERTY_PROVIDERS.add((DefaultTemplatePropertiesProvider) instance); return true;
            case "fileTemplateGroup": GROUP_FACTORIES.add((FileTemplateGroupDescriptorFactory) instance); return true;
            case "renamePsiElementProcessor": RENAME_PROCESSORS.add((RenamePsiElementProcessor) instance); return true;
            case "refactoring.elementListenerProvider": LISTENER_PROVIDERS.add((RefactoringElementListenerProvider) instance); return true;
            case "updateAddedFileProcessor": ADDED_FILE_PROCESSORS.add((UpdateAddedFileProcessor) instance); return true;
            default: return false;
        }
    }

    /** plugin.xml {@code <defaultLiveTemplates file="..."/>}: loads the resource into TemplateSettings. */
    public static List<TemplateImpl> loadLiveTemplates(String file, @Nullable ClassLoader loader) throws Exception {
        return TemplateSettings.getInstance().loadDefaultLiveTemplates(file, loader != null ? loader : resourceLoaders().get(0));
    }

    public static @Nullable Macro findMacro(String name) {
        for (Macro m : MACROS) {
            if (m.getName().equals(name)) return m;
        }
        return null;
    }

    /** The file template groups the registered factories describe (as Settings would list them). */
    public static List<FileTemplateGroupDescriptor> fileTemplateGroups() {
        List<FileTemplateGroupDescriptor> result = new ArrayList<>();
        for (FileTemplateGroupDescriptorFactory f : GROUP_FACTORIES) {
            FileTemplateGroupDescriptor d = f.getFileTemplatesDescriptor();
            if (d != null) result.add(d);
        }
        return result;
    }

    /** The listeners of the registered providers for the element (asked before it changes), as one; null if none. */
    public static @Nullable RefactoringElementListener listenerFor(PsiElement element) {
        List<RefactoringElementListener> listeners = new ArrayList<>();
        for (RefactoringElementListenerProvider p : LISTENER_PROVIDERS) {
            RefactoringElementListener l = p.getListener(element);
            if (l != null) listeners.add(l);
        }
        if (listeners.isEmpty()) return null;
        if (listeners.size() == 1) return listeners.get(0);
        return new RefactoringElementListener() {
            @Override
            public void elementMoved(PsiElement newElement) {
                for (RefactoringElementListener l : listeners) l.elementMoved(newElement);
            }

            @Override
            public void elementRenamed(PsiElement newElement) {
                for (RefactoringElementListener l : listeners) l.elementRenamed(newElement);
            }
        };
    }

    public static List<ClassLoader> resourceLoaders() {
        Set<ClassLoader> loaders = new LinkedHashSet<>(RESOURCE_LOADERS);
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) loaders.add(context);
        loaders.add(TemplateServices.class.getClassLoader());
        return new ArrayList<>(loaders);
    }

    public static void record(String line) {
        LOG.add(line);
    }

    /** Empties every list (between runs in one JVM). */
    public static void clear() {
        MACROS.clear();
        CONTEXT_TYPES.clear();
        CREATE_HANDLERS.clear();
        PROPERTY_PROVIDERS.clear();
        GROUP_FACTORIES.clear();
        RENAME_PROCESSORS.clear();
        LISTENER_PROVIDERS.clear();
        ADDED_FILE_PROCESSORS.clear();
        EXPANSIONS.clear();
        LOG.clear();
    }
}
