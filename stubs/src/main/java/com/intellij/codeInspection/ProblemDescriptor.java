// Stand-in for IntelliJ IDEA: a problem found by a local inspection, written from the plugin's calls.
package com.intellij.codeInspection;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProblemDescriptor extends CommonProblemDescriptor {
  ProblemDescriptor[] EMPTY_ARRAY = new ProblemDescriptor[0];

  PsiElement getPsiElement();

  PsiElement getStartElement();

  PsiElement getEndElement();

  /** Range of the problem relative to {@link #getPsiElement()}, or null for the whole element. */
  @Nullable TextRange getTextRangeInElement();

  int getLineNumber();

  @NotNull ProblemHighlightType getHighlightType();

  boolean isAfterEndOfLine();

  @Override
  LocalQuickFix @Nullable [] getFixes();
}
