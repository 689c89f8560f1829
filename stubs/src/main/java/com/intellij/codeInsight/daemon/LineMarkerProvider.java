// Stand-in for IntelliJ IDEA: computes gutter markers for elements, written from the plugin's calls.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/** Run over a file with {@code standin.ide.ext.LineMarkers#collect}. */
public interface LineMarkerProvider {
  @Nullable LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element);

  default void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements,
                                      @NotNull Collection<? super LineMarkerInfo<?>> result) {
  }
}
