// Stand-in for IntelliJ IDEA: pattern over Java classes, written from the plugin's calls.
package com.intellij.patterns;

import com.intellij.psi.PsiClass;
import com.intellij.util.ProcessingContext;

import java.util.HashSet;
import java.util.Set;

public class PsiClassPattern extends PsiMemberPattern<PsiClass, PsiClassPattern> {

  protected PsiClassPattern() {
    super(PsiClass.class);
  }

  public PsiClassPattern withQualifiedName(String qualifiedName) {
    return with(new PatternCondition<PsiClass>("withQualifiedName") {
      @Override
      public boolean accepts(PsiClass aClass, ProcessingContext context) {
        return qualifiedName.equals(aClass.getQualifiedName());
      }
    });
  }

  /**
   * The class extends or implements (at any depth) the class with this qualified name; when not
   * {@code strict}, that class itself is accepted too.
   */
  public PsiClassPattern inheritorOf(boolean strict, String qualifiedName) {
    return with(new PatternCondition<PsiClass>("inheritorOf") {
      @Override
      public boolean accepts(PsiClass aClass, ProcessingContext context) {
        if (!strict && qualifiedName.equals(aClass.getQualifiedName())) return true;
        return hasSuper(aClass, qualifiedName, new HashSet<>());
      }
    });
  }

  private static boolean hasSuper(PsiClass aClass, String qualifiedName, Set<PsiClass> seen) {
    if (!seen.add(aClass)) return false;
    for (PsiClass superClass : aClass.getSupers()) {
      if (qualifiedName.equals(superClass.getQualifiedName())) return true;
      if (hasSuper(superClass, qualifiedName, seen)) return true;
    }
    return false;
  }
}
