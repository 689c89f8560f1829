// Stand-in for IntelliJ IDEA: supplies inline parameter hints for elements, written from the plugin's calls.
package com.intellij.codeInsight.hints;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Run over a file with {@code standin.ide.ext.Hints#collect}. */
public interface InlayParameterHintsProvider {
  default @NotNull List<InlayInfo> getParameterHints(@NotNull PsiElement element) {
    return Collections.emptyList();
  }

  @NotNull Set<String> getDefaultBlackList();

  default boolean canShowHintsWhenDisabled() {
    return false;
  }

  default boolean isBlackListSupported() {
    return true;
  }
}
