// Stand-in for IntelliJ IDEA: SQL PSI file, written from the plugin's calls.
package com.intellij.sql.psi;

import com.intellij.psi.PsiFile;

public interface SqlFile extends PsiFile, SqlElement {
}
