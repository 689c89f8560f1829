// Stand-in for IntelliJ IDEA: BalloonBuilder (builds a Balloon), written from the plugin's calls.
package com.intellij.openapi.ui.popup;

import java.awt.Color;
import org.jetbrains.annotations.NotNull;

public interface BalloonBuilder {
  @NotNull BalloonBuilder setHideOnLinkClick(boolean hide);

  @NotNull BalloonBuilder setTitle(String title);

  @NotNull BalloonBuilder setFillColor(@NotNull Color color);

  @NotNull BalloonBuilder setFadeoutTime(long fadeoutTime);

  @NotNull Balloon createBalloon();
}
