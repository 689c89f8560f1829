// Stand-in for IntelliJ IDEA: Balloon (a notification bubble), written from the plugin's calls.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.ui.awt.RelativePoint;
import javax.swing.JComponent;

public interface Balloon extends Disposable {
  enum Position { below, above, atLeft, atRight }

  void show(RelativePoint target, Position preferredPosition);

  void showInCenterOf(JComponent component);

  void hide();

  boolean isDisposed();
}
