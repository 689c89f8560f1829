// Stand-in for IntelliJ IDEA: pattern over Java modifier-list owners, written from the plugin's calls.
package com.intellij.patterns;

import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.util.ProcessingContext;

public class PsiModifierListOwnerPattern<T extends PsiModifierListOwner, Self extends PsiModifierListOwnerPattern<T, Self>>
    extends PsiElementPattern<T, Self> {

  public PsiModifierListOwnerPattern(Class<T> aClass) {
    super(aClass);
  }

  /** The element carries an annotation with this qualified name. */
  public Self withAnnotation(String qualifiedName) {
    return with(new PatternCondition<T>("withAnnotation") {
      @Override
      public boolean accepts(T owner, ProcessingContext context) {
        PsiModifierList list = owner.getModifierList();
        return list != null && list.findAnnotation(qualifiedName) != null;
      }
    });
  }
}
