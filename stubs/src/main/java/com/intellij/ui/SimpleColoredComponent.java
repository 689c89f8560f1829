// Stand-in for IntelliJ IDEA: SimpleColoredComponent (a label made of styled text fragments), written from the plugin's calls.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import org.jetbrains.annotations.NotNull;

public class SimpleColoredComponent extends JComponent {
  private final List<String> fragments = new ArrayList<>();
  private final List<SimpleTextAttributes> attributes = new ArrayList<>();
  private final List<Boolean> mainText = new ArrayList<>();
  private Icon icon;

  public SimpleColoredComponent() {
    setOpaque(true);
    Font f = UIManager.getFont("Label.font");
    if (f != null) {
      setFont(f);
    }
  }

  public final void append(@NotNull String fragment) {
    append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  public final void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes) {
    append(fragment, attributes, false);
  }

  public void append(@NotNull String fragment, @NotNull SimpleTextAttributes attributes, boolean isMainText) {
    fragments.add(fragment);
    this.attributes.add(attributes);
    mainText.add(isMainText);
    repaint();
  }

  public void clear() {
    fragments.clear();
    attributes.clear();
    mainText.clear();
    icon = null;
    repaint();
  }

  /**
   * Unlike the IDE's component, setting the icon here neither revalidates nor repaints, so the new
   * icon shows only at the next repaint or after another call that repaints.
   */
  public void setIcon(Icon icon) {
    this.icon = icon;
  }

  public Icon getIcon() {
    return icon;
  }

  /** The whole text of the fragments. */
  public @NotNull String getCharSequence(boolean mainOnly) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fragments.size(); i++) {
      if (!mainOnly || mainText.get(i)) {
        sb.append(fragments.get(i));
      }
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return getCharSequence(false);
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) {
      return super.getPreferredSize();
    }
    FontMetrics fm = getFont() != null ? getFontMetrics(getFont()) : null;
    int w = (icon != null ? icon.getIconWidth() + 4 : 0) + (fm != null ? fm.stringWidth(getCharSequence(false)) : 0) + 4;
    int h = Math.max(icon != null ? icon.getIconHeight() : 0, fm != null ? fm.getHeight() : 16) + 2;
    return new Dimension(w, h);
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (isOpaque()) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    int x = 2;
    if (icon != null) {
      icon.paintIcon(this, g, x, (getHeight() - icon.getIconHeight()) / 2);
      x += icon.getIconWidth() + 4;
    }
    Font base = getFont();
    for (int i = 0; i < fragments.size(); i++) {
      SimpleTextAttributes a = attributes.get(i);
      Font f = base.deriveFont(a.getFontStyle());
      g.setFont(f);
      Color c = a.getFgColor() != null ? a.getFgColor() : getForeground();
      g.setColor(c);
      FontMetrics fm = g.getFontMetrics();
      g.drawString(fragments.get(i), x, (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
      x += fm.stringWidth(fragments.get(i));
    }
  }
}
