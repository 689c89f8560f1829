// Stand-in for IntelliJ IDEA: pattern over Java class members, written from the plugin's calls.
package com.intellij.patterns;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;
import com.intellij.util.ProcessingContext;

public class PsiMemberPattern<T extends PsiMember, Self extends PsiMemberPattern<T, Self>>
    extends PsiModifierListOwnerPattern<T, Self> {

  public PsiMemberPattern(Class<T> aClass) {
    super(aClass);
  }

  /** The member's name equals {@code name} (kept as a {@link PsiNamePatternCondition}). */
  public Self withName(String name) {
    return with(new PsiNamePatternCondition<T>("withName", StandardPatterns.string().equalTo(name)));
  }

  /** The member's containing class is accepted by {@code pattern}. */
  public Self inClass(ElementPattern<? extends PsiClass> pattern) {
    return with(new PatternCondition<T>("inClass") {
      @Override
      public boolean accepts(T member, ProcessingContext context) {
        return pattern.accepts(member.getContainingClass(), context);
      }
    });
  }
}
