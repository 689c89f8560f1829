/*
 * Generator contract over context T: check applicability, fill template properties, create or
 * update a PSI element, and read or store it in the context.
 */
package org.quanolin.intellij.community.wigdet.bc.service.generator;

import com.intellij.psi.PsiElement;

public interface ServicePsiElementGenerator<T> {

    PsiElement generateElement(T context);

    PsiElement updateElement(T context);

    void setCustomProperties(T context);

    void updateCommonPropertyContext(T context);

    boolean isApplicable(T context);

    PsiElement getterElement(T context);

    void setterElement(T context, PsiElement element);

}
