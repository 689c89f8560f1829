// Stand-in for IntelliJ IDEA: constructor helpers for Java PSI, written from the plugin's calls.
package com.intellij.util;

import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiKeyword;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.util.PsiUtil;

public final class JavaPsiConstructorUtil {

  private JavaPsiConstructorUtil() {
  }

  /** The {@code this(...)} or {@code super(...)} call among the constructor body's statements, or null. */
  public static PsiMethodCallExpression findThisOrSuperCallInConstructor(PsiMethod constructor) {
    if (!constructor.isConstructor()) return null;
    PsiCodeBlock body = constructor.getBody();
    if (body == null) return null;
    for (PsiStatement statement : body.getStatements()) {
      if (!(statement instanceof PsiExpressionStatement)) continue;
      PsiExpression expression = PsiUtil.skipParenthesizedExprDown(((PsiExpressionStatement) statement).getExpression());
      if (expression instanceof PsiMethodCallExpression) {
        PsiElement name = ((PsiMethodCallExpression) expression).getMethodExpression().getReferenceNameElement();
        if (name instanceof PsiKeyword
            && (PsiKeyword.THIS.equals(name.getText()) || PsiKeyword.SUPER.equals(name.getText()))) {
          return (PsiMethodCallExpression) expression;
        }
      }
    }
    return null;
  }
}
