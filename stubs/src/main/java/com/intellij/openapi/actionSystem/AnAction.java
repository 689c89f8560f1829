// Stand-in for IntelliJ IDEA: AnAction (a user action with update/actionPerformed), written from the plugin's calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;

public abstract class AnAction {
  public static final AnAction[] EMPTY_ARRAY = new AnAction[0];

  private final Presentation templatePresentation = new Presentation();
  private boolean enabledInModalContext;
  private boolean injectedContext;

  public AnAction() {
  }

  public AnAction(Icon icon) {
    this(null, null, icon);
  }

  public AnAction(String text) {
    this(text, null, null);
  }

  public AnAction(String text, String description, Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setDescription(description);
    templatePresentation.setIcon(icon);
  }

  public final @NotNull Presentation getTemplatePresentation() {
    return templatePresentation;
  }

  public final String getTemplateText() {
    return templatePresentation.getText();
  }

  public void update(@NotNull AnActionEvent e) {
  }

  public abstract void actionPerformed(@NotNull AnActionEvent e);

  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.EDT;
  }

  public boolean isDumbAware() {
    return this instanceof com.intellij.openapi.project.DumbAware;
  }

  public final boolean isEnabledInModalContext() {
    return enabledInModalContext;
  }

  protected final void setEnabledInModalContext(boolean enabledInModalContext) {
    this.enabledInModalContext = enabledInModalContext;
  }

  public boolean isInInjectedContext() {
    return injectedContext;
  }

  public void setInjectedContext(boolean worksInInjected) {
    this.injectedContext = worksInInjected;
  }

  @Override
  public String toString() {
    String text = templatePresentation.getText();
    return text != null ? text : getClass().getName();
  }
}
