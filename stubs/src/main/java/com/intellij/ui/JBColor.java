// Stand-in for IntelliJ IDEA: JBColor (a colour with a light and a dark variant), written from the plugin's calls.
// The stand-in has the light theme only.
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
  public static final JBColor GRAY = new JBColor(Color.GRAY, Color.GRAY);
  public static final JBColor BLUE = new JBColor(Color.BLUE, new Color(0x589DF6));
  public static final JBColor RED = new JBColor(Color.RED, new Color(0xFF6464));
  public static final JBColor GREEN = new JBColor(Color.GREEN, new Color(0x62B543));
  public static final JBColor BLACK = new JBColor(Color.BLACK, Color.WHITE);
  public static final JBColor WHITE = new JBColor(Color.WHITE, Color.BLACK);
  public static final JBColor LIGHT_GRAY = new JBColor(Color.LIGHT_GRAY, Color.DARK_GRAY);
  public static final JBColor DARK_GRAY = new JBColor(Color.DARK_GRAY, Color.LIGHT_GRAY);
  public static final JBColor ORANGE = new JBColor(Color.ORANGE, new Color(0xFFC66D));

  private final Color dark;

  public JBColor(int rgb, int darkRgb) {
    this(new Color(rgb), new Color(darkRgb));
  }

  public JBColor(Color regular, Color dark) {
    super(regular.getRGB(), regular.getAlpha() != 255);
    this.dark = dark;
  }

  public Color getDarkVariant() {
    return dark;
  }

  public static boolean isBright() {
    return true;
  }
}
