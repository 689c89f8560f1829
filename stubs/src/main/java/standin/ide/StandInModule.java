// Stand-in for IntelliJ IDEA: the project's one module (the core jar has Module but no MockModule), written from the plugin's calls.
package standin.ide;

import com.intellij.mock.MockComponentManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

/** A module whose content is the project folder; its scopes test files against its roots. */
public class StandInModule extends MockComponentManager implements Module {
    private final Project project;
    private final String name;

    public StandInModule(Project project, String name, Disposable parent) {
        super(((com.intellij.mock.MockProject) project).getPicoContainer(), parent);
        this.project = project;
        this.name = name;
    }

    @Override
    public @NotNull Project getProject() {
        return project;
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    StandInModuleRootManager roots() {
        return (StandInModuleRootManager) getService(com.intellij.openapi.roots.ModuleRootManager.class);
    }

    /** True if the file lies in this module's content (the project folder or an added source root). */
    public boolean contains(VirtualFile file) {
        if (file == null) return false;
        for (VirtualFile root : roots().getContentRoots()) {
            if (VfsUtilCore.isAncestor(root, file, false)) return true;
        }
        for (VirtualFile root : roots().getSourceRoots(true)) {
            if (VfsUtilCore.isAncestor(root, file, false)) return true;
        }
        return false;
    }

    /** True if the file lies in a test source or test resource root. */
    public boolean isTest(VirtualFile file) {
        return roots().isInTestRoot(file);
    }

    /** True if the file is a class of a library or the JDK. */
    public boolean isLibrary(VirtualFile file) {
        StandInProject p = StandInProject.of(project);
        if (p == null || file == null) return false;
        for (VirtualFile root : p.getLibraryRoots()) {
            if (root.getFileSystem() == file.getFileSystem() && VfsUtilCore.isAncestor(root, file, false)) return true;
        }
        return false;
    }

    /**
     * Each call builds a new scope object, whereas IntelliJ caches one scope per module and kind.
     * Library files match even when tests are left out, because the test check applies only to the
     * module's own content.
     */
    private GlobalSearchScope scope(String label, boolean libraries, boolean tests) {
        Module self = this;
        return new GlobalSearchScope(project) {
            @Override
            public boolean contains(@NotNull VirtualFile file) {
                if (libraries && isLibrary(file)) return true;
                return StandInModule.this.contains(file) && (tests || !isTest(file));
            }

            @Override
            public boolean isSearchInModuleContent(@NotNull Module aModule) {
                return aModule == self;
            }

            @Override
            public boolean isSearchInLibraries() {
                return libraries;
            }

            @Override
            public String toString() {
                return label + "(" + name + ")";
            }
        };
    }

    @Override
    public @NotNull GlobalSearchScope getModuleScope() {
        return scope("Module", false, true);
    }

    @Override
    public @NotNull GlobalSearchScope getModuleWithLibrariesScope() {
        return scope("ModuleWithLibraries", true, true);
    }

    @Override
    public @NotNull GlobalSearchScope getModuleWithDependenciesScope() {
        return scope("ModuleWithDependencies", false, true);
    }

    @Override
    public @NotNull GlobalSearchScope getModuleWithDependenciesAndLibrariesScope(boolean includeTests) {
        return scope("ModuleWithDependenciesAndLibraries", true, includeTests);
    }

    @Override
    public @NotNull GlobalSearchScope getModuleWithDependentsScope() {
        return scope("ModuleWithDependents", false, true);
    }

    @Override
    public @NotNull GlobalSearchScope getModuleTestsWithDependentsScope() {
        return scope("ModuleTestsWithDependents", false, true);
    }

    @Override
    public @NotNull GlobalSearchScope getModuleRuntimeScope(boolean includeTests) {
        return scope("ModuleRuntime", true, includeTests);
    }

    @Override
    public String toString() {
        return "Module: '" + name + "'";
    }
}
