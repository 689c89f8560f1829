// Stand-in for IntelliJ IDEA: what an icon in the editor gutter shows and does, written from the plugin's calls.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

/**
 * Returns IntelliJ's defaults, but implements neither GutterMark nor PossiblyDumbAware, so
 * instanceof checks against those interfaces fail here.
 */
public abstract class GutterIconRenderer {
  public enum Alignment {
    LEFT,
    RIGHT,
    CENTER,
    LINE_NUMBERS
  }

  public abstract @NotNull Icon getIcon();

  public @Nullable String getTooltipText() {
    return null;
  }

  public @Nullable String getAccessibleName() {
    return getTooltipText();
  }

  public @Nullable AnAction getClickAction() {
    return null;
  }

  public @Nullable AnAction getMiddleButtonClickAction() {
    return null;
  }

  public @Nullable AnAction getRightButtonClickAction() {
    return null;
  }

  public boolean isNavigateAction() {
    return false;
  }

  public @Nullable ActionGroup getPopupMenuActions() {
    return null;
  }

  public @NotNull Alignment getAlignment() {
    return Alignment.CENTER;
  }

  public boolean isDumbAware() {
    return false;
  }

  @Override
  public abstract boolean equals(Object obj);

  @Override
  public abstract int hashCode();
}
