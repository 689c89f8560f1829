// Stand-in for IntelliJ IDEA: SpeedSearchUtil (highlighting of typed speed-search text), written from the plugin's calls.
// The stand-in has no speed search, so there is nothing to highlight.
package com.intellij.ui.speedSearch;

import com.intellij.ui.SimpleColoredComponent;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;

public final class SpeedSearchUtil {
  private SpeedSearchUtil() {
  }

  public static void applySpeedSearchHighlighting(@NotNull JComponent speedSearchEnabledComponent,
                                                  @NotNull SimpleColoredComponent coloredComponent, boolean mainTextOnly,
                                                  boolean selected) {
  }
}
