// Stand-in for IntelliJ IDEA: the project's file index, written from the plugin's calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface ProjectFileIndex extends FileIndex {
    static ProjectFileIndex getInstance(Project project) {
        return project.getService(ProjectFileIndex.class);
    }

    boolean isInLibraryClasses(VirtualFile file);
}
