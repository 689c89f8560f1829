// Stand-in for IntelliJ IDEA: EditorEx (the extended editor interface), written from the plugin's calls.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

public interface EditorEx extends Editor {
}
