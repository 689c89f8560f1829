// Stand-in for IntelliJ IDEA: JSON file PSI.
package com.intellij.json.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.json.JsonFileType;
import com.intellij.json.JsonLanguage;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class JsonFileImpl extends PsiFileBase implements JsonFile {
  /**
   * The language is fixed to JsonLanguage here, unlike IntelliJ, whose constructor takes the
   * language as an argument.
   */
  public JsonFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, JsonLanguage.INSTANCE);
  }

  @Override
  public @NotNull FileType getFileType() {
    FileType type = getViewProvider().getFileType();
    return type instanceof JsonFileType ? type : JsonFileType.INSTANCE;
  }

  @Override
  public @Nullable JsonValue getTopLevelValue() {
    return PsiTreeUtil.getChildOfType(this, JsonValue.class);
  }

  @Override
  public @NotNull List<JsonValue> getAllTopLevelValues() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, JsonValue.class);
  }

  @Override
  public String toString() {
    return "JsonFile: " + getName();
  }
}
