// Stand-in for IntelliJ IDEA: common editor filters, written from the plugin's calls.
package com.intellij.openapi.editor.markup;

import org.jetbrains.annotations.NotNull;

public final class MarkupEditorFilterFactory {
  private MarkupEditorFilterFactory() {
  }

  /** Accepts every editor that is not a diff editor; the stand-in IDE has no diff editors, so every editor. */
  public static @NotNull MarkupEditorFilter createIsNotDiffFilter() {
    return editor -> !Boolean.TRUE.equals(editor.getUserData(DIFF_EDITOR));
  }

  public static @NotNull MarkupEditorFilter createIsDiffFilter() {
    return editor -> Boolean.TRUE.equals(editor.getUserData(DIFF_EDITOR));
  }

  /** Set to TRUE on an editor to make it count as a diff editor. */
  public static final com.intellij.openapi.util.Key<Boolean> DIFF_EDITOR = com.intellij.openapi.util.Key.create("standin.diff.editor");
}
