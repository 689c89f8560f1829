// Stand-in for IntelliJ IDEA: shadow of the jar's trimmed PsiJavaElementPattern, written from the plugin's calls.
package com.intellij.patterns;

import com.intellij.psi.JavaResolveResult;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationParameterList;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.util.ProcessingContext;

public class PsiJavaElementPattern<T extends PsiElement, Self extends PsiJavaElementPattern<T, Self>>
    extends PsiElementPattern<T, Self> {

  public PsiJavaElementPattern(Class<T> aClass) {
    super(aClass);
  }

  /**
   * The element is argument number {@code index} of a method call, and one of the methods the call
   * resolves to is accepted by {@code methodPattern}.
   */
  public Self methodCallParameter(int index, ElementPattern<? extends PsiMethod> methodPattern) {
    return with(new PatternCondition<T>("methodCallParameter") {
      @Override
      public boolean accepts(T element, ProcessingContext context) {
        PsiElement list = element.getParent();
        if (!(list instanceof PsiExpressionList)) return false;
        PsiExpression[] args = ((PsiExpressionList) list).getExpressions();
        if (index < 0 || index >= args.length || args[index] != element) return false;
        PsiElement call = list.getParent();
        if (!(call instanceof PsiMethodCallExpression)) return false;
        for (JavaResolveResult result : ((PsiMethodCallExpression) call).getMethodExpression().multiResolve(false)) {
          PsiElement candidate = result.getElement();
          if (candidate instanceof PsiMethod && methodPattern.accepts(candidate, context)) return true;
        }
        return false;
      }
    });
  }

  /**
   * The element is the value given to attribute {@code parameterName} (an omitted name counts as
   * "value") of an annotation whose qualified name is {@code annotationQualifiedName}.
   */
  public Self annotationParam(String annotationQualifiedName, String parameterName) {
    return with(new PatternCondition<T>("annotationParam") {
      @Override
      public boolean accepts(T element, ProcessingContext context) {
        PsiElement pair = element.getParent();
        if (!(pair instanceof PsiNameValuePair)) return false;
        String name = ((PsiNameValuePair) pair).getName();
        if (!parameterName.equals(name == null ? PsiAnnotation.DEFAULT_REFERENCED_METHOD_NAME : name)) return false;
        PsiElement list = pair.getParent();
        if (!(list instanceof PsiAnnotationParameterList)) return false;
        PsiElement annotation = list.getParent();
        return annotation instanceof PsiAnnotation
            && annotationQualifiedName.equals(((PsiAnnotation) annotation).getQualifiedName());
      }
    });
  }

  public static class Capture<T extends PsiElement> extends PsiJavaElementPattern<T, Capture<T>> {
    public Capture(Class<T> aClass) {
      super(aClass);
    }
  }
}
