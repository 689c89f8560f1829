// Stand-in for IntelliJ IDEA: pattern over Java methods, written from the plugin's calls.
package com.intellij.patterns;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.util.ProcessingContext;

import java.util.HashSet;
import java.util.Set;

public class PsiMethodPattern extends PsiMemberPattern<PsiMethod, PsiMethodPattern> {

  public PsiMethodPattern() {
    super(PsiMethod.class);
  }

  public PsiMethodPattern withParameterCount(int count) {
    return with(new PatternCondition<PsiMethod>("withParameterCount") {
      @Override
      public boolean accepts(PsiMethod method, ProcessingContext context) {
        return method.getParameterList().getParametersCount() == count;
      }
    });
  }

  /**
   * The method is declared in the class with this qualified name, or overrides (at any depth) a
   * method declared there.
   */
  public PsiMethodPattern definedInClass(String qualifiedName) {
    return with(new PatternCondition<PsiMethod>("definedInClass") {
      @Override
      public boolean accepts(PsiMethod method, ProcessingContext context) {
        return declaredIn(method, qualifiedName, new HashSet<>());
      }
    });
  }

  private static boolean declaredIn(PsiMethod method, String qualifiedName, Set<PsiMethod> seen) {
    if (!seen.add(method)) return false;
    PsiClass aClass = method.getContainingClass();
    if (aClass != null && qualifiedName.equals(aClass.getQualifiedName())) return true;
    for (PsiMethod superMethod : method.findSuperMethods()) {
      if (declaredIn(superMethod, qualifiedName, seen)) return true;
    }
    return false;
  }
}
