// Stand-in for IntelliJ IDEA: file index questions about project files, written from the plugin's calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileIndex {
    boolean isInSourceContent(VirtualFile file);
}
