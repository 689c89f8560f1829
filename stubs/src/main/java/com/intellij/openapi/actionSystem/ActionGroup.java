// Stand-in for IntelliJ IDEA: ActionGroup (an action holding child actions), written from the plugin's calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionGroup extends AnAction {
  private boolean popup;

  public ActionGroup() {
  }

  public ActionGroup(String text, boolean popup) {
    super(text);
    this.popup = popup;
  }

  public ActionGroup(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  public abstract AnAction @NotNull [] getChildren(@Nullable AnActionEvent e);

  public boolean isPopup() {
    return popup;
  }

  public void setPopup(boolean popup) {
    this.popup = popup;
  }

  /** A group does nothing itself; its children are what the user picks. */
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
