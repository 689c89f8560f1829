// Stand-in for IntelliJ IDEA: the state shared by the visitors of one inspection pass over a file, written from the plugin's calls.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class LocalInspectionToolSession extends UserDataHolderBase {
  private final PsiFile file;
  private final TextRange range;

  public LocalInspectionToolSession(@NotNull PsiFile file) {
    this(file, file.getTextRange());
  }

  public LocalInspectionToolSession(@NotNull PsiFile file, @NotNull TextRange range) {
    this.file = file;
    this.range = range;
  }

  public @NotNull PsiFile getFile() {
    return file;
  }

  public @NotNull TextRange getPriorityRange() {
    return range;
  }

  public @NotNull TextRange getRestrictRange() {
    return range;
  }
}
