// Stand-in for IntelliJ IDEA: a provider of navigation gutter markers, written from the plugin's calls.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

public abstract class RelatedItemLineMarkerProvider extends LineMarkerProviderDescriptor {

  @Override
  public @Nullable RelatedItemLineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
    return null;
  }

  /** Asks collectNavigationMarkers of every element. */
  @Override
  public void collectSlowLineMarkers(@NotNull List<? extends PsiElement> elements,
                                     @NotNull Collection<? super LineMarkerInfo<?>> result) {
    // This stub skips the list overload that IntelliJ calls here, so overriding that overload has
    // no effect on this path.
    for (PsiElement element : elements) {
      collectNavigationMarkers(element, result);
    }
  }

  public void collectNavigationMarkers(@NotNull List<? extends PsiElement> elements,
                                       @NotNull Collection<? super RelatedItemLineMarkerInfo<?>> result,
                                       boolean forNavigation) {
    for (PsiElement element : elements) {
      collectNavigationMarkers(element, result);
    }
  }

  protected void collectNavigationMarkers(@NotNull PsiElement element,
                                          @NotNull Collection<? super RelatedItemLineMarkerInfo<?>> result) {
  }
}
