// Stand-in for IntelliJ IDEA: shadow of the jar's PsiNamePatternCondition, which has no constructor there; written from the plugin's calls.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

/** Checks the name of a named PSI element against a string pattern. */
public class PsiNamePatternCondition<T extends PsiElement> extends PropertyPatternCondition<T, String> {

  public PsiNamePatternCondition(String methodName, ElementPattern<String> namePattern) {
    super(methodName, namePattern);
  }

  @SuppressWarnings("unchecked")
  public ElementPattern<String> getNamePattern() {
    return (ElementPattern<String>) getValuePattern();
  }

  @Override
  public String getPropertyValue(Object o) {
    return o instanceof PsiNamedElement ? ((PsiNamedElement) o).getName() : null;
  }
}
