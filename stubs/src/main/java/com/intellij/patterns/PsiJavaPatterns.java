// Stand-in for IntelliJ IDEA: shadow of the jar's trimmed PsiJavaPatterns (Java PSI pattern factory), written from the plugin's calls.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiLiteralExpression;

/**
 * The jar's class extends StandardPatterns, which has no constructor there, so this shadow has no
 * superclass; the static factories StandardPatterns offers are repeated here as plain delegates.
 */
public class PsiJavaPatterns {

  // --- members of the jar version ---

  public static PsiJavaElementPattern.Capture<PsiElement> psiElement() {
    return new PsiJavaElementPattern.Capture<>(PsiElement.class);
  }

  public static <T extends PsiElement> PsiJavaElementPattern.Capture<T> psiElement(Class<T> aClass) {
    return new PsiJavaElementPattern.Capture<>(aClass);
  }

  // --- inherited (StandardPatterns) statics, delegated ---

  public static StringPattern string() {
    return StandardPatterns.string();
  }

  public static <T> ObjectPattern.Capture<T> instanceOf(Class<T> aClass) {
    return StandardPatterns.instanceOf(aClass);
  }

  @SafeVarargs
  public static <E> ElementPattern<E> or(ElementPattern<? extends E>... patterns) {
    return StandardPatterns.or(patterns);
  }

  public static <E> ObjectPattern.Capture<E> not(ElementPattern<E> pattern) {
    return StandardPatterns.not(pattern);
  }

  // --- members the plugin uses ---

  public static PsiJavaElementPattern.Capture<PsiLiteral> psiLiteral() {
    return new PsiJavaElementPattern.Capture<>(PsiLiteral.class);
  }

  public static PsiJavaElementPattern.Capture<PsiLiteralExpression> literalExpression() {
    return new PsiJavaElementPattern.Capture<>(PsiLiteralExpression.class);
  }

  public static PsiExpressionPattern.Capture<PsiExpression> psiExpression() {
    return new PsiExpressionPattern.Capture<>(PsiExpression.class);
  }

  public static PsiClassPattern psiClass() {
    return new PsiClassPattern();
  }

  public static PsiMethodPattern psiMethod() {
    return new PsiMethodPattern();
  }

  public static PsiFieldPattern psiField() {
    return new PsiFieldPattern();
  }
}
