// Stand-in for IntelliJ IDEA: the compiler's message bus topics, written from the plugin's calls.
package com.intellij.openapi.compiler;

import com.intellij.util.messages.Topic;

public interface CompilerTopics {
    Topic<CompilationStatusListener> COMPILATION_STATUS = new Topic<>("compilation status", CompilationStatusListener.class);
}
