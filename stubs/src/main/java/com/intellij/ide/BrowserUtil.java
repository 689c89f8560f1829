// Stand-in for IntelliJ IDEA: BrowserUtil (opens a URL in the browser), written from the plugin's calls.
// The URL is recorded in standin.ide.ui.Shown; a real browser opens only if the system property
// standin.ui.browser=true and a desktop is available.
package com.intellij.ide;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;
import org.jetbrains.annotations.NotNull;
import standin.ide.ui.Shown;

public final class BrowserUtil {
  private BrowserUtil() {
  }

  public static void browse(@NotNull String url) {
    Shown.Entry e = Shown.record(Shown.Kind.BROWSER, null, url);
    if (Boolean.getBoolean("standin.ui.browser") && !GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()) {
      try {
        Desktop.getDesktop().browse(new URI(url));
        e.result = "opened";
      } catch (Exception ex) {
        e.result = "failed: " + ex;
      }
    }
  }

  public static void open(@NotNull String url) {
    browse(url);
  }
}
