// Stand-in for IntelliJ IDEA: ColorUtil (colour helpers), written from the plugin's calls.
package com.intellij.ui;

import java.awt.Color;
import org.jetbrains.annotations.NotNull;

public final class ColorUtil {
  private ColorUtil() {
  }

  /** "rrggbb" (six lower-case hex digits, no '#'). */
  public static @NotNull String toHex(@NotNull Color c) {
    return String.format("%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
  }
}
