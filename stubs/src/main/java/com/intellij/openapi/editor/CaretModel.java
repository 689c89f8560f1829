// Stand-in for IntelliJ IDEA: CaretModel (the caret of an editor), written from the plugin's calls.
package com.intellij.openapi.editor;

public interface CaretModel {
  int getOffset();

  void moveToOffset(int offset);

  default void moveToOffset(int offset, boolean locateBeforeSoftWrap) {
    moveToOffset(offset);
  }
}
