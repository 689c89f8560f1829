// Stand-in for IntelliJ IDEA: decides whether completion pops up by itself while typing, written from the plugin's calls.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;

/** The stand-in IDE asks the registered ones in order: see {@code standin.ide.ext.Completions#shouldSkipAutopopup}. */
public abstract class CompletionConfidence {
  public @NotNull ThreeState shouldSkipAutopopup(@NotNull PsiElement contextElement, @NotNull PsiFile psiFile, int offset) {
    return ThreeState.UNSURE;
  }
}
