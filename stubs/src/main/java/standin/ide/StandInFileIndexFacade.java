// Stand-in for IntelliJ IDEA: answers where a file lies (content, sources, libraries, module) from the open folder's roots.
package standin.ide;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.Collections;

/** The core's FileIndexFacade for the stand-in project (the core casts it to MockFileIndexFacade); also its ProjectFileIndex. */
public class StandInFileIndexFacade extends com.intellij.mock.MockFileIndexFacade implements ProjectFileIndex {
    /**
     * Answers from the one module of the open project, so with no module every answer is false or
     * null; unlike IntelliJ, nothing ever counts as excluded, ignored or library source.
     */
    public StandInFileIndexFacade(Project project) {
        super(project);
    }

    private StandInModule module() {
        StandInProject p = StandInProject.of(myProject);
        return p == null ? null : (StandInModule) p.getModule();
    }

    @Override
    public boolean isInContent(VirtualFile file) {
        StandInModule m = module();
        return m != null && m.contains(file);
    }

    @Override
    public boolean isInSource(VirtualFile file) {
        StandInModule m = module();
        return m != null && (m.roots().isInAnySourceRoot(file) || m.isLibrary(file));
    }

    @Override
    public boolean isInSourceContent(VirtualFile file) {
        StandInModule m = module();
        return m != null && m.roots().isInAnySourceRoot(file);
    }

    @Override
    public boolean isInLibrary(VirtualFile file) {
        StandInModule m = module();
        return m != null && m.isLibrary(file);
    }

    @Override
    public boolean isInLibraryClasses(VirtualFile file) {
        return isInLibrary(file);
    }

    @Override
    public boolean isInLibrarySource(VirtualFile file) {
        return false;
    }

    @Override
    public boolean isExcludedFile(VirtualFile file) {
        return false;
    }

    @Override
    public boolean isUnderIgnored(VirtualFile file) {
        return false;
    }

    @Override
    public Module getModuleForFile(VirtualFile file) {
        StandInModule m = module();
        return m != null && m.contains(file) ? m : null;
    }

    @Override
    public ModificationTracker getRootModificationTracker() {
        return ProjectRootManager.getInstance(myProject);
    }

    @Override
    public Collection<Object> getUnloadedModuleDescriptions() {
        return Collections.emptyList();
    }
}
