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
        addExecutor(app, ReferencesSearch.EP_NAME, StandInSearch.REFERENCES, parent);
        addExecutor(app, ClassInheritorsSearch.EP_NAME, StandInSearch.INHERITORS, parent);
        addExecutor(app, FunctionalExpressionSearch.EP_NAME, StandInSearch.FUNCTIONAL, parent);
    }

    public static void registerProject(MockProject project, Disposable parent) {
        project.registerService(CompilerManager.class, new StandInCompilerManager(project));
        project.registerService(CompilerConfiguration.class, new CompilerConfigurationImpl());
        project.registerService(PsiSearchHelper.class, new StandInSearch.SearchHelper(project));
        project.registerService(PsiShortNamesCache.class, new StandInSearch.ShortNamesCache(project));
    }

    /** Registers the search's extension point (other areas may add executors too) with the walking executor. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <R, P> void addExecutor(MockApplication app, ExtensionPointName<QueryExecutor<R, P>> ep,
                                           QueryExecutor<R, P> executor, Disposable parent) {
        StandInProject.registerAppEp((ExtensionPointName) ep, QueryExecutor.class);
        app.getExtensionArea().getExtensionPoint(ep).registerExtension(executor, parent);
    }
}
