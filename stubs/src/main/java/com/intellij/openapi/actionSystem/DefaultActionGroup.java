// Stand-in for IntelliJ IDEA: DefaultActionGroup (an ActionGroup over a plain list), written from the plugin's calls.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps children in a plain list; unlike IntelliJ, add accepts the group itself or a repeated
 * action unchecked, and takes no ordering constraints.
 */
public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> children = new ArrayList<>();

  public DefaultActionGroup() {
  }

  public DefaultActionGroup(AnAction @NotNull ... actions) {
    for (AnAction a : actions) {
      add(a);
    }
  }

  public DefaultActionGroup(String name, boolean popup) {
    super(name, popup);
  }

  public final void add(@NotNull AnAction action) {
    children.add(action);
  }

  public final void addSeparator() {
    add(new Separator());
  }

  public final void addAll(AnAction @NotNull ... actions) {
    for (AnAction a : actions) {
      add(a);
    }
  }

  public final void remove(@NotNull AnAction action) {
    children.remove(action);
  }

  public final void removeAll() {
    children.clear();
  }

  public final int getChildrenCount() {
    return children.size();
  }

  public final AnAction @NotNull [] getChildActionsOrStubs() {
    return children.toArray(AnAction.EMPTY_ARRAY);
  }

  @Override
  public AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) {
    return children.toArray(AnAction.EMPTY_ARRAY);
  }
}
