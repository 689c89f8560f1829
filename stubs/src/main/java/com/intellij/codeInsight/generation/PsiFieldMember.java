// Stand-in for IntelliJ IDEA: PsiFieldMember (a field as a member chooser entry), written from the plugin's calls.
// Its text is "name:Type".
package com.intellij.codeInsight.generation;

import com.intellij.psi.PsiField;
import org.jetbrains.annotations.NotNull;

public class PsiFieldMember extends PsiElementClassMember<PsiField> {
  public PsiFieldMember(@NotNull PsiField field) {
    super(field, field.getName() + ":" + field.getType().getPresentableText());
  }
}
