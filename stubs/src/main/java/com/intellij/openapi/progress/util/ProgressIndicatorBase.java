// Stand-in for IntelliJ IDEA: ProgressIndicatorBase (a plain progress indicator), written from the plugin's calls.
package com.intellij.openapi.progress.util;

public class ProgressIndicatorBase extends AbstractProgressIndicatorExBase {
  public ProgressIndicatorBase() {
  }

  public ProgressIndicatorBase(boolean reusable) {
    super(reusable);
  }
}
