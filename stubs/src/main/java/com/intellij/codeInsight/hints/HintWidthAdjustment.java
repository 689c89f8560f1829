// Stand-in for IntelliJ IDEA: width adjustment of an inlay hint, written from the plugin's calls.
package com.intellij.codeInsight.hints;

public final class HintWidthAdjustment {
  private final String editorTextToMatch;
  private final String hintTextToMatch;
  private final int adjustmentPosition;

  public HintWidthAdjustment(String editorTextToMatch, String hintTextToMatch, int adjustmentPosition) {
    this.editorTextToMatch = editorTextToMatch;
    this.hintTextToMatch = hintTextToMatch;
    this.adjustmentPosition = adjustmentPosition;
  }

  public String getEditorTextToMatch() {
    return editorTextToMatch;
  }

  public String getHintTextToMatch() {
    return hintTextToMatch;
  }

  public int getAdjustmentPosition() {
    return adjustmentPosition;
  }
}
