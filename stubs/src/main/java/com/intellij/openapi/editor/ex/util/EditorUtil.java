// Stand-in for IntelliJ IDEA: EditorUtil (editor helpers), written from the plugin's calls.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import org.jetbrains.annotations.Nullable;

public final class EditorUtil {
  private EditorUtil() {
  }

  /** The EditorEx behind a text file editor; null for null or for any other kind of editor. */
  public static @Nullable EditorEx getEditorEx(@Nullable FileEditor fileEditor) {
    if (fileEditor instanceof TextEditor textEditor) {
      Editor editor = textEditor.getEditor();
      if (editor instanceof EditorEx editorEx) {
        return editorEx;
      }
    }
    return null;
  }
}
