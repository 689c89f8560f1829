// Stand-in for IntelliJ IDEA: TextEditor (a file editor showing text), written from the plugin's calls.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public interface TextEditor extends FileEditor {
  @NotNull Editor getEditor();
}
