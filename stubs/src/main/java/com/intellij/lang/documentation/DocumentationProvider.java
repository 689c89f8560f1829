// Stand-in for IntelliJ IDEA: a documentation (quick doc) provider, written from the plugin's calls.
package com.intellij.lang.documentation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DocumentationProvider {
  /** The documentation HTML for the element, or null when this provider has none. */
  default @Nullable @Nls String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
    return null;
  }

  /** The documentation shown on mouse hover; by default the same as generateDoc. */
  default @Nullable @Nls String generateHoverDoc(@NotNull PsiElement element, @Nullable PsiElement originalElement) {
    return generateDoc(element, originalElement);
  }
}
