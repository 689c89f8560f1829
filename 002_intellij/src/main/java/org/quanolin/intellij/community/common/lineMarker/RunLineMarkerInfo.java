/*
 * Builds one run gutter marker for a PSI element out of several contributor infos.
 * createLineMarker sorts the infos, drops those the first one replaces, flattens their actions
 * into one group split by separators, and joins their tooltips. The constructor stores that group,
 * and the gutter renderer shows it as the popup menu. When the group has exactly one child, that
 * child also becomes the click action. Markers carrying the same icon object can merge into one.
 */
package org.quanolin.intellij.community.common.lineMarker;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.MergeableLineMarkerInfo;
import com.intellij.execution.lineMarker.LineMarkerActionWrapper;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.MarkupEditorFilter;
import com.intellij.openapi.editor.markup.MarkupEditorFilterFactory;
import com.intellij.psi.PsiElement;
import com.intellij.ui.ColorUtil;
import com.intellij.util.Function;
import com.intellij.util.ui.JBUI;
import com.intellij.xml.util.XmlStringUtil;

import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class RunLineMarkerInfo extends MergeableLineMarkerInfo<PsiElement> {

  /**
   * Popup menu for the gutter icon, shared by the renderer created below.
   */
  private final DefaultActionGroup myActionGroup;
  /**
   * Set only when the group holds exactly one child; otherwise null, so no click action is
   * offered.
   */
  private final AnAction mySingleAction;

  public RunLineMarkerInfo(PsiElement element, Icon icon,
      Function<? super PsiElement, @Nls String> tooltipProvider, DefaultActionGroup actionGroup) {
    // The marker covers the element's whole text range, and the accessible name is computed by the
    // same tooltip provider, applied to the element.
    super(element, element.getTextRange(), icon, (Function<? super Object, String>) tooltipProvider,
        null, GutterIconRenderer.Alignment.LEFT, () -> tooltipProvider.fun(element));
    myActionGroup = actionGroup;
    if (myActionGroup.getChildrenCount() == 1) {
      mySingleAction = myActionGroup.getChildActionsOrStubs()[0];
    } else {
      mySingleAction = null;
    }
  }

  @NotNull
  public static LineMarkerInfo<PsiElement> createLineMarker(@NotNull PsiElement element,
      @NotNull Icon icon, @NotNull List<RunLineMarkerContributor.Info> infos) {
    // infos that replace others are sorted to the front
    final Comparator<RunLineMarkerContributor.Info> COMPARATOR = (a, b) -> {
      // Places a after b when b replaces a, so replacing infos move toward the front.
      if (b.shouldReplace(a)) {
        return 1;
      }
      if (a.shouldReplace(b)) {
        return -1;
      }
      return 0;
    };
    if (infos.size() > 1) {
      infos.sort(COMPARATOR);
      RunLineMarkerContributor.Info first = infos.get(0);
      // Only the first info after sorting is checked; for example, with [X, Y, Z] where X replaces
      // Z but not Y, Z is removed and Y stays.
      infos.removeIf(info -> info != first && first.shouldReplace(info));
    }

    DefaultActionGroup actionGroup = new DefaultActionGroup();
    for (RunLineMarkerContributor.Info info : infos) {
      for (AnAction action : info.actions) {
        // Separators pass through as they are; other actions are wrapped with the element they run
        // for.
        actionGroup.add(
            action instanceof Separator ? action : new LineMarkerActionWrapper(element, action));
      }
      // Compares by identity with the last info, so a separator goes between groups but never
      // after the final one.
      if (info != infos.get(infos.size() - 1)) {
        actionGroup.add(new Separator());
      }
    }
    // Joins the non-null tooltips line by line; for example, "Run" and "Debug" give "Run\nDebug".
    Function<PsiElement, String> tooltipProvider = psiElement -> {
      StringBuilder tooltip = new StringBuilder();
      for (RunLineMarkerContributor.Info info : infos) {
        if (info.tooltipProvider != null) {
          String string = info.tooltipProvider.apply(psiElement);
          if (string == null) {
            continue;
          }
          if (tooltip.length() != 0) {
            tooltip.append("\n");
          }
          tooltip.append(string);
        }
      }
      // Returns null when no info produced text, so no tooltip is shown.
      return tooltip.length() == 0 ? null : appendShortcut(tooltip.toString());
    };

    return new RunLineMarkerInfo(element, icon, tooltipProvider, actionGroup);
  }

  private static String appendShortcut(String tooltip) {
    // In unit-test mode the plain joined text is returned, without HTML or shortcut hint.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      return tooltip;
    }
    String shortcutText = "inside widgets array press " + "Ctl+J" + " or start typing";
    @NotNull String shortcutColor = ColorUtil.toHex(JBUI.CurrentTheme.Tooltip.shortcutForeground());
    // Escaping runs before newlines become <br>, so the inserted tags survive. For example,
    // "a<b\nc" becomes "a&lt;b<br>c".
    return XmlStringUtil.wrapInHtml(
        XmlStringUtil.escapeString(tooltip).replaceAll("\n", "<br>") +
            "&nbsp;&nbsp;<font color='#" + shortcutColor + "'>" +
            XmlStringUtil.escapeString(shortcutText) + "</font>");
  }

  @Override
  public GutterIconRenderer createGutterRenderer() {
    return new LineMarkerGutterIconRenderer<PsiElement>(this) {
      @Override
      public AnAction getClickAction() {
        return mySingleAction;
      }

      @Override
      public boolean isNavigateAction() {
        // Reports a navigate action, which pairs with the click action set above.
        return true;
      }

      @Override
      public ActionGroup getPopupMenuActions() {
        return myActionGroup;
      }
    };
  }

  @NotNull
  @Override
  public MarkupEditorFilter getEditorFilter() {
    // Hides the marker in diff editors.
    return MarkupEditorFilterFactory.createIsNotDiffFilter();
  }

  @Override
  public boolean canMergeWith(@NotNull MergeableLineMarkerInfo<?> info) {
    // Merging needs the very same icon instance, compared by reference, not merely an equal icon.
    return info instanceof RunLineMarkerInfo && info.getIcon() == getIcon();
  }

  @Override
  public Icon getCommonIcon(@NotNull List<? extends MergeableLineMarkerInfo<?>> infos) {
    return getIcon();
  }

}
