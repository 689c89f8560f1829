// Stand-in for IntelliJ IDEA: a module content root with its source folders, written from the plugin's calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.jps.model.JpsElement;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public interface ContentEntry {
    VirtualFile getFile();

    SourceFolder[] getSourceFolders();

    <P extends JpsElement> SourceFolder addSourceFolder(VirtualFile file, JpsModuleSourceRootType<P> type, P properties);
}
