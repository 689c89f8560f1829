// Stand-in for IntelliJ IDEA: pattern over Java expressions, written from the plugin's calls.
package com.intellij.patterns;

import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiMethod;

public class PsiExpressionPattern<T extends PsiExpression, Self extends PsiExpressionPattern<T, Self>>
    extends PsiJavaElementPattern<T, Self> {

  protected PsiExpressionPattern(Class<T> aClass) {
    super(aClass);
  }

  /** A method call expression, also accepted by this pattern, that resolves to a method accepted by {@code method}. */
  public PsiMethodCallPattern methodCall(ElementPattern<? extends PsiMethod> method) {
    return new PsiMethodCallPattern().and(this).withMethod(method);
  }

  public static class Capture<T extends PsiExpression> extends PsiExpressionPattern<T, Capture<T>> {
    public Capture(Class<T> aClass) {
      super(aClass);
    }
  }
}
