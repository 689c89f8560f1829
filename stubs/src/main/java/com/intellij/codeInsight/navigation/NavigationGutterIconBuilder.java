// Stand-in for IntelliJ IDEA: builds a navigation gutter marker (icon, tooltip, targets), written from the plugin's calls.
package com.intellij.codeInsight.navigation;

import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo;
import com.intellij.codeInsight.navigation.impl.PsiTargetPresentationRenderer;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.ide.ext.LineMarkers;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

public class NavigationGutterIconBuilder<T> {
  private final Icon icon;
  private final Function<? super T, ? extends Collection<? extends PsiElement>> converter;
  private Supplier<? extends Collection<? extends T>> targets = List::of;
  private String tooltipText;
  private String popupTitle;
  private String emptyPopupText;
  private GutterIconRenderer.Alignment alignment = GutterIconRenderer.Alignment.CENTER;
  private Supplier<? extends PsiElementListCellRenderer<?>> cellRenderer;
  private Supplier<? extends PsiTargetPresentationRenderer<PsiElement>> targetRenderer;

  protected NavigationGutterIconBuilder(@NotNull Icon icon,
                                        @NotNull Function<? super T, ? extends Collection<? extends PsiElement>> converter) {
    this.icon = icon;
    this.converter = converter;
  }

  public static @NotNull NavigationGutterIconBuilder<PsiElement> create(@NotNull Icon icon) {
    return new NavigationGutterIconBuilder<>(icon, List::of);
  }

  public static <T> @NotNull NavigationGutterIconBuilder<T> create(@NotNull Icon icon,
                                                                  @NotNull Function<? super T, ? extends Collection<? extends PsiElement>> converter) {
    return new NavigationGutterIconBuilder<>(icon, converter);
  }

  public @NotNull NavigationGutterIconBuilder<T> setTarget(@Nullable T target) {
    return setTargets(target == null ? List.of() : List.of(target));
  }

  @SafeVarargs
  public final @NotNull NavigationGutterIconBuilder<T> setTargets(T @NotNull ... targets) {
    return setTargets(Arrays.asList(targets));
  }

  public @NotNull NavigationGutterIconBuilder<T> setTargets(@NotNull Collection<? extends T> targets) {
    List<T> copy = new ArrayList<>(targets);
    this.targets = () -> copy;
    return this;
  }

  /** The targets are computed only when asked for. */
  public @NotNull NavigationGutterIconBuilder<T> setTargets(@NotNull NotNullLazyValue<? extends Collection<? extends T>> targets) {
    this.targets = targets::getValue;
    return this;
  }

  public @NotNull NavigationGutterIconBuilder<T> setTooltipText(@NotNull String tooltipText) {
    this.tooltipText = tooltipText;
    return this;
  }

  public @NotNull NavigationGutterIconBuilder<T> setPopupTitle(@NotNull String popupTitle) {
    this.popupTitle = popupTitle;
    return this;
  }

  public @NotNull NavigationGutterIconBuilder<T> setEmptyPopupText(@NotNull String emptyPopupText) {
    this.emptyPopupText = emptyPopupText;
    return this;
  }

  public @NotNull NavigationGutterIconBuilder<T> setAlignment(@NotNull GutterIconRenderer.Alignment alignment) {
    this.alignment = alignment;
    return this;
  }

  public @NotNull NavigationGutterIconBuilder<T> setCellRenderer(@NotNull Supplier<? extends PsiElementListCellRenderer<?>> cellRenderer) {
    this.cellRenderer = cellRenderer;
    return this;
  }

  public @NotNull NavigationGutterIconBuilder<T> setTargetRenderer(@NotNull Supplier<? extends PsiTargetPresentationRenderer<PsiElement>> targetRenderer) {
    this.targetRenderer = targetRenderer;
    return this;
  }

  private List<PsiElement> computeTargets() {
    List<PsiElement> result = new ArrayList<>();
    Collection<? extends T> computed = targets.get();
    if (computed != null) {
      for (T target : computed) {
        if (target != null) {
          for (PsiElement element : converter.apply(target)) {
            if (element != null && !result.contains(element)) {
              result.add(element);
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * A marker on the element with this builder's icon, tooltip and alignment. Its targets are computed when asked for;
   * clicking it navigates (see {@link LineMarkers#navigate}) and the popup rows use the cell or target renderer.
   */
  public @NotNull RelatedItemLineMarkerInfo<PsiElement> createLineMarkerInfo(@NotNull PsiElement element) {
    String tooltip = tooltipText;
    LineMarkers.NavigationInfo navigation = new LineMarkers.NavigationInfo(popupTitle, emptyPopupText, cellRenderer, targetRenderer);
    // A null tooltip text gives the marker no tooltip in this stub, unlike IntelliJ IDEA, which
    // composes one listing the target names when the targets were not set lazily.
    RelatedItemLineMarkerInfo<PsiElement> info = new RelatedItemLineMarkerInfo<>(element, element.getTextRange(), icon,
        tooltip == null ? null : e -> tooltip,
        (mouseEvent, elt) -> LineMarkers.navigate(elt, computeTargets(), navigation),
        alignment, this::computeTargets);
    LineMarkers.setNavigationInfo(info, navigation);
    return info;
  }
}
