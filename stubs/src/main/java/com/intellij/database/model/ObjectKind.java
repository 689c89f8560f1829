// Stand-in for IntelliJ IDEA: the kind of a database object (here: what a SELECT-list definition is).
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;

public class ObjectKind {
  public static final ObjectKind COLUMN = new ObjectKind("column");

  private final String code;

  public ObjectKind(@NotNull String code) {
    this.code = code;
  }

  public @NotNull String getPresentableName() {
    return code;
  }

  @Override
  public String toString() {
    return code;
  }
}
