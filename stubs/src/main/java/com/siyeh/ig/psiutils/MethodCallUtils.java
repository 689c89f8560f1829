// Stand-in for IntelliJ IDEA: method call helpers of InspectionGadgets, written from the plugin's calls.
package com.siyeh.ig.psiutils;

import com.intellij.psi.PsiCall;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;

public final class MethodCallUtils {

  private MethodCallUtils() {
  }

  /**
   * The parameter of the called method that receives this call argument (for a varargs method the
   * last parameter receives all trailing arguments), or null when the call does not resolve.
   */
  public static PsiParameter getParameterForArgument(PsiExpression argument) {
    PsiElement list = argument.getParent();
    if (!(list instanceof PsiExpressionList) || !(list.getParent() instanceof PsiCall)) return null;
    PsiExpression[] arguments = ((PsiExpressionList) list).getExpressions();
    int index = -1;
    for (int i = 0; i < arguments.length; i++) {
      if (arguments[i] == argument) index = i;
    }
    if (index < 0) return null;
    PsiMethod method = ((PsiCall) list.getParent()).resolveMethod();
    if (method == null) return null;
    PsiParameter[] parameters = method.getParameterList().getParameters();
    if (index < parameters.length) return parameters[index];
    return method.isVarArgs() && parameters.length > 0 ? parameters[parameters.length - 1] : null;
  }
}
