// Stand-in for IntelliJ IDEA: VcsFacade (VCS-aware helpers of code actions), written from the plugin's calls.
// The stand-in IDE has no VCS change tracking to suspend, so a heavy modification just runs.
package com.intellij.codeInsight.actions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class VcsFacade {
  public static @NotNull VcsFacade getInstance() {
    return ApplicationManager.getApplication().getService(VcsFacade.class);
  }

  public void runHeavyModificationTask(@NotNull Project project, @NotNull Document document, @NotNull Runnable task) {
    task.run();
  }
}
