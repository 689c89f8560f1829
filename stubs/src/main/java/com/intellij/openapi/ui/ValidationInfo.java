// Stand-in for IntelliJ IDEA: ValidationInfo (a dialog validation message), written from the plugin's calls.
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ValidationInfo {
  public final @NotNull String message;
  public final @Nullable JComponent component;
  public boolean okEnabled;
  public boolean warning;

  public ValidationInfo(@NotNull String message, @Nullable JComponent component) {
    this.message = message;
    this.component = component;
  }

  public ValidationInfo(@NotNull String message) {
    this(message, null);
  }

  public ValidationInfo withOKEnabled() {
    okEnabled = true;
    return this;
  }

  public ValidationInfo asWarning() {
    warning = true;
    return this;
  }

  @Override
  public String toString() {
    return message + (component != null && component.getName() != null ? " (" + component.getName() + ")" : "");
  }
}
