// Stand-in for IntelliJ IDEA: base of problem descriptors (message and fixes), written from the plugin's calls.
package com.intellij.codeInspection;

import org.jetbrains.annotations.NotNull;

public interface CommonProblemDescriptor {
  @NotNull String getDescriptionTemplate();

  QuickFix @org.jetbrains.annotations.Nullable [] getFixes();
}
