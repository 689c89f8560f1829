// Stand-in for IntelliJ IDEA: the SQL file type ("sql").
package com.intellij.sql;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.sql.psi.SqlLanguage;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public class SqlFileType extends LanguageFileType {
  public static final SqlFileType INSTANCE = new SqlFileType();

  protected SqlFileType() {
    super(SqlLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "SQL";
  }

  @Override
  public @NotNull String getDescription() {
    return "SQL";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "sql";
  }

  @Override
  public Icon getIcon() {
    // Null here, where IntelliJ's SQL file type returns its SQL icon.
    return null;
  }
}
