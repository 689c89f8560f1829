// Stand-in for IntelliJ IDEA: starts code completion at the caret of an editor, written from the plugin's calls.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import standin.ide.ext.Completions;

public class CodeCompletionHandlerBase {
  private final CompletionType completionType;

  public CodeCompletionHandlerBase(@NotNull CompletionType completionType) {
    this.completionType = completionType;
  }

  public @NotNull CompletionType getCompletionType() {
    return completionType;
  }

  /** Collects the variants of the references at the caret and records the lookup the IDE would show. */
  public final void invokeCompletion(@NotNull Project project, @NotNull Editor editor) {
    Completions.invoke(project, editor, completionType);
  }
}
