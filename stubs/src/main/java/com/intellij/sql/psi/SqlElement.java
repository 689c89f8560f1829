// Stand-in for IntelliJ IDEA: SQL PSI element, written from the plugin's calls.
package com.intellij.sql.psi;

import com.intellij.psi.NavigatablePsiElement;

public interface SqlElement extends NavigatablePsiElement {
}
