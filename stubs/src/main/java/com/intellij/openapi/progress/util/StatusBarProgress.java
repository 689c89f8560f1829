// Stand-in for IntelliJ IDEA: StatusBarProgress (progress shown in the status bar), written from the plugin's calls.
// Each status text is recorded in standin.ide.ui.Shown.
package com.intellij.openapi.progress.util;

import java.util.Objects;
import standin.ide.ui.Shown;

public class StatusBarProgress extends ProgressIndicatorBase {
  private String shownText;

  public StatusBarProgress() {
  }

  @Override
  public void setText(String text) {
    super.setText(text);
    if (text != null && !text.isEmpty() && !Objects.equals(text, shownText)) {
      shownText = text;
      Shown.record(Shown.Kind.STATUS, null, text);
    }
  }
}
