// Stand-in for IntelliJ IDEA: a navigation gutter marker with its targets, written from the plugin's calls.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

public class RelatedItemLineMarkerInfo<T extends PsiElement> extends MergeableLineMarkerInfo<T> {
  /**
   * Targets here are plain PSI elements from a Supplier, while IntelliJ keeps GotoRelatedItem
   * values in a lazy value and hands them out through getCreateRelatedItems.
   */
  private final Supplier<? extends Collection<? extends PsiElement>> targets;

  public RelatedItemLineMarkerInfo(@NotNull T element, @NotNull TextRange range, Icon icon,
                                   @Nullable Function<? super T, String> tooltipProvider,
                                   @Nullable GutterIconNavigationHandler<T> navHandler,
                                   @NotNull GutterIconRenderer.Alignment alignment,
                                   @NotNull Supplier<? extends Collection<? extends PsiElement>> targets) {
    super(element, range, icon, tooltipProvider, navHandler, alignment, () -> tooltipProvider == null ? null : tooltipProvider.fun(element));
    this.targets = targets;
  }

  /** The targets, computed when asked (as the IDE does when the icon is clicked). */
  public @NotNull List<PsiElement> getTargets() {
    Collection<? extends PsiElement> computed = targets.get();
    return computed == null ? new ArrayList<>() : new ArrayList<>(computed);
  }

  @Override
  public boolean canMergeWith(@NotNull MergeableLineMarkerInfo<?> info) {
    return info instanceof RelatedItemLineMarkerInfo<?> && info.getIcon() == getIcon();
  }

  @Override
  public Icon getCommonIcon(@NotNull List<? extends MergeableLineMarkerInfo<?>> infos) {
    return getIcon();
  }
}
