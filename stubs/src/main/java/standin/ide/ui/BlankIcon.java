// Stand-in for IntelliJ IDEA: a blank icon of a given size (icons are not painted by the stand-in).
package standin.ide.ui;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

public final class BlankIcon implements Icon {
  private final int width;
  private final int height;
  private final String name;

  public BlankIcon(int width, int height) {
    this(width, height, null);
  }

  public BlankIcon(int width, int height, String name) {
    this.width = width;
    this.height = height;
    this.name = name;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
  }

  @Override
  public int getIconWidth() {
    return width;
  }

  @Override
  public int getIconHeight() {
    return height;
  }

  @Override
  public String toString() {
    return name != null ? name : "BlankIcon(" + width + "x" + height + ")";
  }
}
