// Stand-in for IntelliJ IDEA: decides in which editors a highlighter or gutter mark shows, written from the plugin's calls.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public interface MarkupEditorFilter {
  MarkupEditorFilter EMPTY = editor -> true;

  boolean avaliableIn(@NotNull Editor editor);
}
