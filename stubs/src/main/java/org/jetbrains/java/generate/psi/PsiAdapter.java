// Stand-in for IntelliJ IDEA: PSI helpers of the toString() generator, written from the plugin's calls.
package org.jetbrains.java.generate.psi;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiType;

public class PsiAdapter {

  protected PsiAdapter() {
  }

  /** Whether the field's type is an enum class. */
  public static boolean isEnumField(PsiField field) {
    PsiType type = field.getType();
    if (!(type instanceof PsiClassType)) return false;
    PsiClass aClass = ((PsiClassType) type).resolve();
    return aClass != null && aClass.isEnum();
  }
}
