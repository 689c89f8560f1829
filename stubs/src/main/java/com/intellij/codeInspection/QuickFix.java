// Stand-in for IntelliJ IDEA: a fix offered for a problem, written from the plugin's calls.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface QuickFix<D extends CommonProblemDescriptor> {
  default @NotNull String getName() {
    return getFamilyName();
  }

  @NotNull String getFamilyName();

  void applyFix(@NotNull Project project, @NotNull D descriptor);

  default boolean availableInBatchMode() {
    return true;
  }

  default boolean startInWriteAction() {
    return true;
  }
}
