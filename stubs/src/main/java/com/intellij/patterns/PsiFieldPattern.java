// Stand-in for IntelliJ IDEA: pattern over Java fields, written from the plugin's calls.
package com.intellij.patterns;

import com.intellij.psi.PsiField;

public class PsiFieldPattern extends PsiMemberPattern<PsiField, PsiFieldPattern> {
  public PsiFieldPattern() {
    super(PsiField.class);
  }
}
