// Stand-in for IntelliJ IDEA: a module's roots (content entries and source roots), written from the plugin's calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

import java.util.List;

public interface ModuleRootModel {
    ContentEntry[] getContentEntries();

    List<VirtualFile> getSourceRoots(JpsModuleSourceRootType<?> rootType);

    VirtualFile[] getSourceRoots(boolean includingTests);
}
