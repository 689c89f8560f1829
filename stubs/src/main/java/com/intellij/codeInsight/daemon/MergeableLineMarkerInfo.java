// Stand-in for IntelliJ IDEA: a gutter marker that can merge with others on the same line, written from the plugin's calls.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public abstract class MergeableLineMarkerInfo<T extends PsiElement> extends LineMarkerInfo<T> {

  public MergeableLineMarkerInfo(@NotNull T element, @NotNull TextRange textRange, Icon icon,
                                 @Nullable Function<? super T, String> tooltipProvider,
                                 @Nullable GutterIconNavigationHandler<T> navHandler,
                                 @NotNull GutterIconRenderer.Alignment alignment,
                                 @NotNull Supplier<String> accessibleNameProvider) {
    super(element, textRange, icon, tooltipProvider, navHandler, alignment, accessibleNameProvider);
  }

  public abstract boolean canMergeWith(@NotNull MergeableLineMarkerInfo<?> info);

  public abstract Icon getCommonIcon(@NotNull List<? extends MergeableLineMarkerInfo<?>> infos);

  /** The tooltips of the merged markers, one per line. */
  public @Nullable String getCommonTooltip(@NotNull List<? extends MergeableLineMarkerInfo<?>> infos) {
    List<String> tips = new ArrayList<>();
    for (MergeableLineMarkerInfo<?> info : infos) {
      String tip = info.getLineMarkerTooltip();
      if (tip != null && !tips.contains(tip)) {
        tips.add(tip);
      }
    }
    return tips.isEmpty() ? null : String.join("\n", tips);
  }

  /** Groups markers that can merge: each group starts with a marker and takes every later one it can merge with. */
  public static @NotNull List<List<MergeableLineMarkerInfo<?>>> merge(@NotNull List<? extends MergeableLineMarkerInfo<?>> infos) {
    List<List<MergeableLineMarkerInfo<?>>> groups = new ArrayList<>();
    List<MergeableLineMarkerInfo<?>> left = new ArrayList<>(infos);
    while (!left.isEmpty()) {
      MergeableLineMarkerInfo<?> first = left.remove(0);
      List<MergeableLineMarkerInfo<?>> group = new ArrayList<>();
      group.add(first);
      left.removeIf(other -> {
        if (first.canMergeWith(other)) {
          group.add(other);
          return true;
        }
        return false;
      });
      groups.add(group);
    }
    return groups;
  }
}
