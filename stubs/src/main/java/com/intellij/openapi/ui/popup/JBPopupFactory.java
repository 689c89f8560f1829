// Stand-in for IntelliJ IDEA: JBPopupFactory (creates popups and balloons), written from the plugin's calls.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.MessageType;
import java.awt.Color;
import java.util.List;
import javax.swing.Icon;
import javax.swing.event.HyperlinkListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JBPopupFactory {
  public static JBPopupFactory getInstance() {
    return ApplicationManager.getApplication().getService(JBPopupFactory.class);
  }

  public abstract <T> @NotNull IPopupChooserBuilder<T> createPopupChooserBuilder(@NotNull List<? extends T> list);

  public abstract @NotNull BalloonBuilder createHtmlTextBalloonBuilder(@NotNull String htmlContent, @NotNull MessageType messageType,
                                                                       @Nullable HyperlinkListener listener);

  public abstract @NotNull BalloonBuilder createHtmlTextBalloonBuilder(@NotNull String htmlContent, @Nullable Icon icon,
                                                                       Color textColor, Color fillColor,
                                                                       @Nullable HyperlinkListener listener);

  public @NotNull BalloonBuilder createHtmlTextBalloonBuilder(@NotNull String htmlContent, @Nullable Icon icon, Color fillColor,
                                                              @Nullable HyperlinkListener listener) {
    return createHtmlTextBalloonBuilder(htmlContent, icon, null, fillColor, listener);
  }
}
