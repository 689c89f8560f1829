// Stand-in for IntelliJ IDEA: a reference to a class member, written from the plugin's calls.
package com.intellij.codeInspection.reference;

import com.intellij.psi.PsiReference;

public interface PsiMemberReference extends PsiReference {
  /**
   * The 001 variant of the plugin's @SearchParameter reference overrides these two with @Override; by default a
   * member reference is a correct path part (and ending) when it resolves.
   */
  default boolean isCorrectPathPart() {
    return resolve() != null;
  }

  default boolean isCorrectEnding() {
    return isCorrectPathPart();
  }
}
