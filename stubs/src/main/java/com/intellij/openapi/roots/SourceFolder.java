// Stand-in for IntelliJ IDEA: a source (or resource) folder of a content entry, written from the plugin's calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public interface SourceFolder {
    VirtualFile getFile();

    JpsModuleSourceRootType<?> getRootType();
}
