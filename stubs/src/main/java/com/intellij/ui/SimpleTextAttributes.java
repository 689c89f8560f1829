// Stand-in for IntelliJ IDEA: SimpleTextAttributes (style and colour of a text fragment), written from the plugin's calls.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Font;
import org.jetbrains.annotations.Nullable;

/**
 * The IDE's class also has underline, strikeout and wave styles and background and wave colours;
 * this stub keeps only plain, bold and italic and a foreground colour.
 */
public final class SimpleTextAttributes {
  public static final int STYLE_PLAIN = Font.PLAIN;
  public static final int STYLE_BOLD = Font.BOLD;
  public static final int STYLE_ITALIC = Font.ITALIC;

  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
  public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, null);
  /**
   * A fixed AWT gray here, whereas the IDE's greyed attributes take their colour from the current
   * theme.
   */
  public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
  public static final SimpleTextAttributes GRAY_ATTRIBUTES = GRAYED_ATTRIBUTES;
  public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.RED);

  private final int style;
  private final @Nullable Color fgColor;

  public SimpleTextAttributes(int style, @Nullable Color fgColor) {
    this.style = style;
    this.fgColor = fgColor;
  }

  public int getStyle() {
    return style;
  }

  public int getFontStyle() {
    return style & (Font.BOLD | Font.ITALIC);
  }

  public @Nullable Color getFgColor() {
    return fgColor;
  }
}
