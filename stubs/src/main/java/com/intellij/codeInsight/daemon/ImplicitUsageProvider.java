// Stand-in for IntelliJ IDEA: tells the unused-symbol analysis that an element is used implicitly, written from the plugin's calls.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface ImplicitUsageProvider {
  boolean isImplicitUsage(@NotNull PsiElement element);

  boolean isImplicitRead(@NotNull PsiElement element);

  boolean isImplicitWrite(@NotNull PsiElement element);

  default boolean isImplicitlyNotNullInitialized(@NotNull PsiElement element) {
    return false;
  }

  default boolean isClassWithCustomizedInitialization(@NotNull PsiElement element) {
    return false;
  }
}
