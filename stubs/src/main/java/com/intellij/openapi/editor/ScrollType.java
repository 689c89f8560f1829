// Stand-in for IntelliJ IDEA: ScrollType (how to scroll to the caret), written from the plugin's calls.
package com.intellij.openapi.editor;

public enum ScrollType {
  RELATIVE,
  CENTER,
  MAKE_VISIBLE,
  CENTER_UP,
  CENTER_DOWN
}
