// Stand-in for IntelliJ IDEA: listener of finished compile runs (message bus topic), written from the plugin's calls.
package com.intellij.openapi.compiler;

import java.util.EventListener;

public interface CompilationStatusListener extends EventListener {
    default void compilationFinished(boolean aborted, int errors, int warnings, CompileContext compileContext) {
    }

    default void automakeCompilationFinished(int errors, int warnings, CompileContext compileContext) {
    }
}
