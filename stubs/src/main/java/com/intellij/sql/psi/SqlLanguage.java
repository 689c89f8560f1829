// Stand-in for IntelliJ IDEA: the SQL language.
package com.intellij.sql.psi;

import com.intellij.lang.Language;

public class SqlLanguage extends Language {
  public static final SqlLanguage INSTANCE = new SqlLanguage();

  protected SqlLanguage() {
    super("SQL", "text/x-sql");
  }
}
