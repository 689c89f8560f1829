// Stand-in for IntelliJ IDEA: a line marker provider with a name and icon for the settings, written from the plugin's calls.
package com.intellij.codeInsight.daemon;

import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class LineMarkerProviderDescriptor implements LineMarkerProvider {
  public @Nullable String getName() {
    return null;
  }

  public @Nullable Icon getIcon() {
    return null;
  }

  public boolean isEnabledByDefault() {
    return true;
  }
}
