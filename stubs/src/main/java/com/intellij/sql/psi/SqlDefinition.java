// Stand-in for IntelliJ IDEA: SQL PSI definition (a named SELECT-list column or alias), written from the plugin's calls.
package com.intellij.sql.psi;

import com.intellij.database.model.ObjectKind;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;

public interface SqlDefinition extends SqlElement, PsiNamedElement {
  @NotNull ObjectKind getKind();
}
