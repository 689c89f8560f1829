// Stand-in for IntelliJ IDEA: PopupFactoryImpl (the popup factory), written from the plugin's calls.
// Balloons and list popups are recorded in standin.ide.ui.Shown; list popups take DialogAnswers when headless.
package com.intellij.ui.popup;

import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.IPopupChooserBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import java.awt.Color;
import java.util.List;
import javax.swing.Icon;
import javax.swing.event.HyperlinkListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.ide.ui.StandinBalloon;
import standin.ide.ui.StandinListPopup;

public class PopupFactoryImpl extends JBPopupFactory {
  public PopupFactoryImpl() {
  }

  @Override
  public <T> @NotNull IPopupChooserBuilder<T> createPopupChooserBuilder(@NotNull List<? extends T> list) {
    return new StandinListPopup.Builder<>(list);
  }

  @Override
  public @NotNull BalloonBuilder createHtmlTextBalloonBuilder(@NotNull String htmlContent, @NotNull MessageType messageType,
                                                              @Nullable HyperlinkListener listener) {
    return new StandinBalloon.Builder(htmlContent, messageType.toString(), messageType.getPopupBackground(), listener);
  }

  @Override
  public @NotNull BalloonBuilder createHtmlTextBalloonBuilder(@NotNull String htmlContent, @Nullable Icon icon, Color textColor,
                                                              Color fillColor, @Nullable HyperlinkListener listener) {
    // The icon and text colour arguments are dropped here and the balloon gets an empty type name,
    // while the IDE's balloon shows that icon and paints its text in that colour.
    return new StandinBalloon.Builder(htmlContent, "", fillColor, listener);
  }
}
