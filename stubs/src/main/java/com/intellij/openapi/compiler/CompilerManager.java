// Stand-in for IntelliJ IDEA: the compiler front end, written from the plugin's calls.
package com.intellij.openapi.compiler;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class CompilerManager {
    public static CompilerManager getInstance(Project project) {
        return project.getService(CompilerManager.class);
    }

    public abstract void compile(VirtualFile[] files, CompileStatusNotification callback);

    public abstract CompileScope createFilesCompileScope(VirtualFile[] files);

    public abstract void make(CompileScope scope, CompileStatusNotification callback);
}
