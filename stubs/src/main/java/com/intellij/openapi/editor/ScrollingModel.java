// Stand-in for IntelliJ IDEA: ScrollingModel (scrolling of an editor), written from the plugin's calls.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public interface ScrollingModel {
  void scrollToCaret(@NotNull ScrollType scrollType);
}
