// Stand-in for IntelliJ IDEA: registers the core area's services (modules, roots, compiler, search).
package standin.ide.services;

import com.intellij.compiler.CompilerConfiguration;
import com.intellij.compiler.CompilerConfigurationImpl;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.PsiShortNamesCache;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.search.searches.FunctionalExpressionSearch;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.QueryExecutor;
import com.intellij.util.indexing.FileBasedIndex;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;
import standin.ide.StandInCompilerManager;
import standin.ide.StandInProject;
import standin.ide.StandInSearch;

public final class CoreServices {
    private CoreServices() {
    }

    public static void registerApplication(MockApplication app, Disposable parent) {
        app.registerService(JpsJavaExtensionService.class, new JpsJavaExtensionService() { });
        app.registerService(FileBasedIndex.class, new StandInSearch.FileIndex());
        com.intellij.diagnostic.StandInPluginProblemReporter.register(app);
        // commits of changed documents (editor typing, live templates) reparse the PSI with the core's commit code,
        // synchronously; the background commit is left out, so a document stays uncommitted until committed
        app.registerService(com.intellij.psi.impl.DocumentCommitProcessor.class, new SyncDocumentCommitProcessor());
        // ReadAction.nonBlocking: the computation and its UI-thread callback run at once
        app.registerService(com.intellij.openapi.application.AsyncExecutionService.class, new standin.ide.StandInAsyncExecutionService());
        // binding a Java reference to a moved class asks it for the import settings (core defaults)
        app.registerService(com.intellij.psi.codeStyle.JavaFileCodeStyleFacadeFactory.class,
                file -> new com.intellij.core.CoreJavaFileCodeStyleFacade());
        addExecutor(app, ReferencesSearch.EP_NAME, StandInSearch.REFERENCES, parent);
        addExecutor(app, ClassInheritorsSearch.EP_NAME, StandInSearch.INHERITORS, parent);
        addExecutor(app, FunctionalExpressionSearch.EP_NAME, StandInSearch.FUNCTIONAL, parent);
        // replacing Java PSI with elements of another tree (e.g. renaming a reference) generates the copy with it
        StandInProject.registerAppEp(com.intellij.psi.impl.source.tree.TreeGenerator.EP_NAME, com.intellij.psi.impl.source.tree.TreeGenerator.class);
        app.getExtensionArea().getExtensionPoint(com.intellij.psi.impl.source.tree.TreeGenerator.EP_NAME)
                .registerExtension(new com.intellij.psi.impl.source.tree.JavaTreeGenerator(), parent);
    }

    private static final class SyncDocumentCommitProcessor implements com.intellij.psi.impl.DocumentCommitProcessor {
        private final com.intellij.psi.impl.DocumentCommitProcessor commits;

        SyncDocumentCommitProcessor() {
            try {
                java.lang.reflect.Constructor<?> c = Class.forName("com.intellij.psi.impl.DocumentCommitThread").getDeclaredConstructor();
                c.setAccessible(true);
                commits = (com.intellij.psi.impl.DocumentCommitProcessor) c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no DocumentCommitThread in the IntelliJ core", e);
            }
        }

        @Override
        public void commitSynchronously(com.intellij.openapi.editor.Document document, com.intellij.openapi.project.Project project,
                                        com.intellij.psi.PsiFile psiFile) {
            commits.commitSynchronously(document, project, psiFile);
        }

        @Override
        public void commitAsynchronously(com.intellij.openapi.project.Project project, com.intellij.psi.impl.PsiDocumentManagerBase documentManager,
                                         com.intellij.openapi.editor.Document document, Object reason,
                                         com.intellij.openapi.application.ModalityState modality, com.intellij.psi.FileViewProvider cachedViewProvider) {
        }
    }

    public static void registerProject(MockProject project, Disposable parent) {
        project.registerService(CompilerManager.class, new StandInCompilerManager(project));
        project.registerService(CompilerConfiguration.class, new CompilerConfigurationImpl());
        project.registerService(PsiSearchHelper.class, new StandInSearch.SearchHelper(project));
        project.registerService(PsiShortNamesCache.class, new StandInSearch.ShortNamesCache(project));
        // Java renames check new identifiers with it (PsiUtil.checkIsIdentifier)
        if (project.getService(com.intellij.psi.PsiNameHelper.class) == null) { // unless one is registered already
            project.registerService(com.intellij.psi.PsiNameHelper.class, new com.intellij.psi.impl.PsiNameHelperImpl(project));
        }
        // JavaDirectoryService.getPackage (CoreJavaDirectoryService) asks for the core file manager by its own class
        if (project.getService(com.intellij.core.CoreJavaFileManager.class) == null
                && project.getService(com.intellij.psi.impl.file.impl.JavaFileManager.class) instanceof com.intellij.core.CoreJavaFileManager fm) {
            project.registerService(com.intellij.core.CoreJavaFileManager.class, fm);
        }
    }

    /** Registers the search's extension point (other areas may add executors too) with the walking executor. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <R, P> void addExecutor(MockApplication app, ExtensionPointName<QueryExecutor<R, P>> ep,
                                           QueryExecutor<R, P> executor, Disposable parent) {
        StandInProject.registerAppEp((ExtensionPointName) ep, QueryExecutor.class);
        app.getExtensionArea().getExtensionPoint(ep).registerExtension(executor, parent);
    }
}
