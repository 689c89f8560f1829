// Stand-in for IntelliJ IDEA: pattern over Java method call expressions, written from the plugin's calls.
package com.intellij.patterns;

import com.intellij.psi.JavaResolveResult;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.util.ProcessingContext;

public class PsiMethodCallPattern extends PsiExpressionPattern<PsiMethodCallExpression, PsiMethodCallPattern> {

  PsiMethodCallPattern() {
    super(PsiMethodCallExpression.class);
  }

  /** One of the methods the call resolves to is accepted by {@code methodPattern}. */
  PsiMethodCallPattern withMethod(ElementPattern<? extends PsiMethod> methodPattern) {
    return with(new PatternCondition<PsiMethodCallExpression>("withMethod") {
      @Override
      public boolean accepts(PsiMethodCallExpression call, ProcessingContext context) {
        for (JavaResolveResult result : call.getMethodExpression().multiResolve(false)) {
          PsiElement candidate = result.getElement();
          if (candidate instanceof PsiMethod && methodPattern.accepts(candidate, context)) return true;
        }
        return false;
      }
    });
  }
}
