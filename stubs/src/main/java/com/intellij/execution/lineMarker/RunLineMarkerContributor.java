// Stand-in for IntelliJ IDEA: contributes run actions to the gutter of an element, written from the plugin's calls.
package com.intellij.execution.lineMarker;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.function.Function;

public abstract class RunLineMarkerContributor {

  public abstract @Nullable Info getInfo(@NotNull PsiElement element);

  public static class Info {
    public final Icon icon;
    public final AnAction @NotNull [] actions;
    public final Function<? super PsiElement, String> tooltipProvider;

    public Info(Icon icon, AnAction @NotNull [] actions, @Nullable Function<? super PsiElement, String> tooltipProvider) {
      this.icon = icon;
      this.actions = actions;
      this.tooltipProvider = tooltipProvider;
    }

    public Info(@NotNull AnAction action) {
      this(action.getTemplatePresentation().getIcon(), new AnAction[]{action}, element -> action.getTemplateText());
    }

    /** Whether this info makes the other one redundant on the same element; by default never. */
    public boolean shouldReplace(@NotNull Info other) {
      return false;
    }
  }
}
