// Stand-in for IntelliJ IDEA: Separator (a divider between actions of a group), written from the plugin's calls.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public final class Separator extends AnAction {
  private static final Separator INSTANCE = new Separator();

  public Separator() {
  }

  public Separator(String text) {
    super(text);
  }

  public static @NotNull Separator getInstance() {
    return INSTANCE;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    throw new UnsupportedOperationException("a separator cannot be performed");
  }

  @Override
  public String toString() {
    return "-----";
  }
}
