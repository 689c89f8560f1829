/*
 * Reports whether the class has at least one constructor with an empty parameter list.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.psi.PsiClass;

import java.util.Arrays;

public class ConstructorUtils {
    private ConstructorUtils() {
    }

    public static boolean isHaveConstructorWithoutParameters(PsiClass aClass) {
        return Arrays.stream(aClass.getConstructors()).anyMatch(psm -> psm.getParameterList().isEmpty());
    }
}
