// Stand-in for IntelliJ IDEA: JBPopup (a popup window), written from the plugin's calls.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.ui.awt.RelativePoint;
import org.jetbrains.annotations.NotNull;

public interface JBPopup extends Disposable {
  void showInBestPositionFor(@NotNull DataContext dataContext);

  void showInBestPositionFor(@NotNull Editor editor);

  void show(@NotNull RelativePoint point);

  void showInFocusCenter();

  void cancel();

  boolean isVisible();

  boolean isDisposed();
}
