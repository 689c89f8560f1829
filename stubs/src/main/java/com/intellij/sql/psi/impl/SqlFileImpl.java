// Stand-in for IntelliJ IDEA: SQL file PSI.
package com.intellij.sql.psi.impl;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.sql.SqlFileType;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlLanguage;
import org.jetbrains.annotations.NotNull;

public class SqlFileImpl extends PsiFileBase implements SqlFile {
  public SqlFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, SqlLanguage.INSTANCE);
  }

  @Override
  public @NotNull FileType getFileType() {
    return SqlFileType.INSTANCE;
  }

  @Override
  public String toString() {
    return "SqlFile: " + getName();
  }
}
