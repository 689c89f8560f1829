// Stand-in for IntelliJ IDEA: RelativePoint (a point on the screen or relative to a component), written from the plugin's calls.
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;
import javax.swing.SwingUtilities;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RelativePoint {
  private final @Nullable Component component;
  private final @NotNull Point point;

  /** A point in screen coordinates. */
  public RelativePoint(@NotNull Point screenPoint) {
    this(null, screenPoint);
  }

  public RelativePoint(@Nullable Component component, @NotNull Point pointInComponent) {
    this.component = component;
    this.point = pointInComponent;
  }

  public @Nullable Component getComponent() {
    return component;
  }

  public @NotNull Point getPoint() {
    return point;
  }

  public @NotNull Point getScreenPoint() {
    Point p = new Point(point);
    if (component != null && component.isShowing()) {
      SwingUtilities.convertPointToScreen(p, component);
    }
    return p;
  }

  @Override
  public String toString() {
    return "(" + point.x + "," + point.y + ")";
  }
}
