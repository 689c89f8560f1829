// Stand-in for IntelliJ IDEA: runs a gutter action in the context of the marked element, written from the plugin's calls.
package com.intellij.execution.lineMarker;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LineMarkerActionWrapper extends ActionGroup {
  /**
   * Holds the element itself, unlike IntelliJ, which keeps a smart pointer to it, so here the
   * element is not looked up again after the file is reparsed.
   */
  private final PsiElement element;
  private final AnAction origin;

  public LineMarkerActionWrapper(@NotNull PsiElement element, @NotNull AnAction origin) {
    super(origin.getTemplateText(), origin.getTemplatePresentation().getDescription(), origin.getTemplatePresentation().getIcon());
    this.element = element;
    this.origin = origin;
  }

  public @NotNull AnAction getDelegate() {
    return origin;
  }

  public @NotNull PsiElement getElement() {
    return element;
  }

  @Override
  public AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) {
    return origin instanceof ActionGroup group ? group.getChildren(e == null ? null : wrap(e)) : AnAction.EMPTY_ARRAY;
  }

  @Override
  public boolean isPopup() {
    return origin instanceof ActionGroup group && group.isPopup();
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    origin.update(wrap(e));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    origin.actionPerformed(wrap(e));
  }

  /** The event with the marked element (and its file and project) added to its data context. */
  private AnActionEvent wrap(AnActionEvent e) {
    DataContext parent = e.getDataContext();
    DataContext context = dataId -> {
      if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
        return element;
      }
      if (CommonDataKeys.PSI_FILE.is(dataId)) {
        return element.getContainingFile();
      }
      if (CommonDataKeys.PROJECT.is(dataId)) {
        Object project = parent.getData(dataId);
        return project != null ? project : element.getProject();
      }
      return parent.getData(dataId);
    };
    return new AnActionEvent(e.getInputEvent(), context, e.getPlace(), e.getPresentation());
  }

  @Override
  public String toString() {
    return String.valueOf(origin);
  }
}
