// Stand-in for IntelliJ IDEA: what an intention preview shows, written from the plugin's calls.
package com.intellij.codeInsight.intention.preview;

public interface IntentionPreviewInfo {
  /** Nothing to preview. */
  IntentionPreviewInfo EMPTY = new IntentionPreviewInfo() {
    @Override
    public String toString() {
      return "IntentionPreviewInfo.EMPTY";
    }
  };
}
