// Stand-in for IntelliJ IDEA: callback at the end of a compile run, written from the plugin's calls.
package com.intellij.openapi.compiler;

public interface CompileStatusNotification {
    void finished(boolean aborted, int errors, int warnings, CompileContext compileContext);
}
