// Stand-in for IntelliJ IDEA: JBUI (scaled sizes and theme colours), written from the plugin's calls.
// The stand-in works at scale 1 with the light theme.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Insets;
import org.jetbrains.annotations.NotNull;

public class JBUI {
  public static int scale(int i) {
    return i;
  }

  public static @NotNull Insets insets(int top, int left, int bottom, int right) {
    return new Insets(top, left, bottom, right);
  }

  public static @NotNull Insets insets(int all) {
    return insets(all, all, all, all);
  }

  public static @NotNull Insets emptyInsets() {
    return insets(0, 0, 0, 0);
  }

  public static @NotNull Insets insetsTop(int top) {
    return insets(top, 0, 0, 0);
  }

  public static @NotNull Insets insetsLeft(int left) {
    return insets(0, left, 0, 0);
  }

  public static @NotNull Insets insetsBottom(int bottom) {
    return insets(0, 0, bottom, 0);
  }

  public static @NotNull Insets insetsRight(int right) {
    return insets(0, 0, 0, right);
  }

  public static final class CurrentTheme {
    private CurrentTheme() {
    }

    public static final class Tooltip {
      private Tooltip() {
      }

      public static @NotNull Color shortcutForeground() {
        return new Color(0x787878);
      }
    }
  }
}
