// Stand-in for IntelliJ IDEA: MessageType (info/warning/error look of a balloon), written from the plugin's calls.
package com.intellij.openapi.ui;

import java.awt.Color;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import standin.ide.ui.BlankIcon;

public final class MessageType {
  public static final MessageType ERROR = new MessageType("ERROR", new Color(0xF7D1D1), new Color(0x7F0000));
  public static final MessageType INFO = new MessageType("INFO", new Color(0xDCF0D7), new Color(0x1F4D1F));
  public static final MessageType WARNING = new MessageType("WARNING", new Color(0xF9F1D6), new Color(0x5C4B00));

  private final String name;
  private final Color popupBackground;
  private final Color titleForeground;
  /**
   * Every type shares one blank 16 by 16 icon here, whereas IntelliJ IDEA gives each type its own
   * icon.
   */
  private final Icon icon = new BlankIcon(16, 16);

  private MessageType(String name, Color popupBackground, Color titleForeground) {
    this.name = name;
    this.popupBackground = popupBackground;
    this.titleForeground = titleForeground;
  }

  public @NotNull Icon getDefaultIcon() {
    return icon;
  }

  public @NotNull Color getPopupBackground() {
    return popupBackground;
  }

  public @NotNull Color getTitleForeground() {
    return titleForeground;
  }

  public @NotNull Color getBorderColor() {
    return titleForeground;
  }

  @Override
  public String toString() {
    return name;
  }
}
