// Stand-in for IntelliJ IDEA: a quick fix of a local inspection problem, written from the plugin's calls.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public interface LocalQuickFix extends QuickFix<ProblemDescriptor> {
  LocalQuickFix[] EMPTY_ARRAY = new LocalQuickFix[0];

  /** The stand-in IDE shows no previews; a fix may answer its own. */
  default @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    return IntentionPreviewInfo.EMPTY;
  }
}
