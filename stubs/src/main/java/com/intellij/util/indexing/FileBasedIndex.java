// Stand-in for IntelliJ IDEA: the file-based indexes (only re-index requests are used), written from the plugin's calls.
package com.intellij.util.indexing;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileBasedIndex {
    public static FileBasedIndex getInstance() {
        return ApplicationManager.getApplication().getService(FileBasedIndex.class);
    }

    public abstract void requestReindex(VirtualFile file);
}
