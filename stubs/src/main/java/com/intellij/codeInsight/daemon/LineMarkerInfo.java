// Stand-in for IntelliJ IDEA: one gutter marker on an element (icon, tooltip, navigation), written from the plugin's calls.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.MarkupEditorFilter;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.Objects;
import java.util.function.Supplier;

public class LineMarkerInfo<T extends PsiElement> {
  private final T element;
  private final TextRange range;
  private final Icon icon;
  private final Function<? super T, String> tooltipProvider;
  private final GutterIconNavigationHandler<T> navHandler;
  private final GutterIconRenderer.Alignment alignment;
  private final Supplier<String> accessibleNameProvider;

  public LineMarkerInfo(@NotNull T element, @NotNull TextRange range, @Nullable Icon icon,
                        @Nullable Function<? super T, String> tooltipProvider,
                        @Nullable GutterIconNavigationHandler<T> navHandler,
                        @NotNull GutterIconRenderer.Alignment alignment,
                        @NotNull Supplier<String> accessibleNameProvider) {
    this.element = element;
    this.range = range;
    this.icon = icon;
    this.tooltipProvider = tooltipProvider;
    this.navHandler = navHandler;
    this.alignment = alignment;
    this.accessibleNameProvider = accessibleNameProvider;
  }

  /**
   * This stub keeps the element itself and gives null once it is invalid; IntelliJ keeps a smart
   * pointer that can find the element again after a reparse.
   */
  public @Nullable T getElement() {
    return element.isValid() ? element : null;
  }

  public @NotNull TextRange getTextRange() {
    return range;
  }

  public int getStartOffset() {
    return range.getStartOffset();
  }

  public int getEndOffset() {
    return range.getEndOffset();
  }

  public @Nullable Icon getIcon() {
    return icon;
  }

  public @Nullable String getLineMarkerTooltip() {
    if (tooltipProvider == null) {
      return null;
    }
    T e = getElement();
    return e == null ? null : tooltipProvider.fun(e);
  }

  public @Nullable GutterIconNavigationHandler<T> getNavigationHandler() {
    return navHandler;
  }

  public @NotNull GutterIconRenderer.Alignment getAlignment() {
    return alignment;
  }

  public @Nullable String getAccessibleName() {
    return accessibleNameProvider.get();
  }

  /** The renderer the editor puts in the gutter; null without an icon. */
  public @Nullable GutterIconRenderer createGutterRenderer() {
    return icon == null ? null : new LineMarkerGutterIconRenderer<>(this);
  }

  public @NotNull MarkupEditorFilter getEditorFilter() {
    return MarkupEditorFilter.EMPTY;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + range + ", " + getLineMarkerTooltip() + ")";
  }

  public static class LineMarkerGutterIconRenderer<T extends PsiElement> extends GutterIconRenderer {
    private final LineMarkerInfo<T> info;

    public LineMarkerGutterIconRenderer(@NotNull LineMarkerInfo<T> info) {
      this.info = info;
    }

    public @NotNull LineMarkerInfo<T> getLineMarkerInfo() {
      return info;
    }

    @Override
    public @NotNull Icon getIcon() {
      return Objects.requireNonNull(info.getIcon(), "line marker without icon");
    }

    @Override
    public @Nullable String getTooltipText() {
      return info.getLineMarkerTooltip();
    }

    @Override
    public @Nullable String getAccessibleName() {
      return info.getAccessibleName();
    }

    @Override
    public boolean isNavigateAction() {
      return info.getNavigationHandler() != null;
    }

    @Override
    public @NotNull Alignment getAlignment() {
      return info.getAlignment();
    }

    /**
     * Here two renderers match on the same icon object and the same element, where two null
     * elements count as the same, plus equal ranges; IntelliJ's renderer requires both elements
     * non-null and also compares tooltip providers.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof LineMarkerGutterIconRenderer<?> other)) {
        return false;
      }
      return info.getIcon() == other.info.getIcon() && info.getElement() == other.info.getElement()
          && Objects.equals(info.getTextRange(), other.info.getTextRange());
    }

    @Override
    public int hashCode() {
      return Objects.hash(info.getTextRange(), info.getIcon());
    }
  }
}
