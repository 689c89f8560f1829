/*
 * Adds Java source fragments, given as text, to an existing class: enum constants through
 * addEnumConstant, and fields with their annotations through addFieldWithAnnotaions. Both methods
 * parse each entry with the project's PsiElementFactory and skip any entry whose name already
 * exists as a field. They insert the new element into dtoPsiClass and then shorten fully qualified
 * class references. Entries with null text are ignored, so a partly filled list still adds the
 * rest.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ClassCommon {

  public static void addEnumConstant(@NotNull Project project,
                                     PsiClass dtoPsiClass,
                                     @NotNull List<EnumConstant> fieldAndAnnotationsList) {

    for (EnumConstant field : fieldAndAnnotationsList) {
      String fieldString = field.getText();
      if (fieldString != null) {
        JavaCodeStyleManager instance = JavaCodeStyleManager.getInstance(dtoPsiClass.getProject());
        PsiElementFactory dtoElementFactory = JavaPsiFacade.getElementFactory(project);
        // The constant is parsed outside any context, so it is only used for its name and as a
        // template for the copy inserted below.
        PsiEnumConstant dtoField = dtoElementFactory.createEnumConstantFromText(fieldString, null);
        // Passing true also searches base classes, so a constant whose name matches an inherited
        // field is skipped as well.
        PsiField alreadyExistingDtoField = dtoPsiClass.findFieldByName(dtoField.getName(), true);
        if (alreadyExistingDtoField == null) {
          final PsiEnumConstant newPsiField;
          if (field.getAfter() != null) {
            // With an anchor, the constant goes right after it, which keeps list order, for
            // example after an earlier constant; without one it is appended at the end of the
            // class body.
            newPsiField = (PsiEnumConstant) dtoPsiClass.addAfter(dtoField, field.getAfter());
          } else {
            newPsiField = (PsiEnumConstant) dtoPsiClass.add(dtoField);
          }
          // The inserted copy, not the parsed template, is shortened, because only the copy is
          // part of the class file whose imports can be updated.
          instance.shortenClassReferences(newPsiField);
        }
      }
    }
  }

  public static void addFieldWithAnnotaions(@NotNull Project project,
                                            PsiClass dtoPsiClass,
                                            @NotNull List<FieldWithAnnotation> fieldAndAnnotationsList) {

    for (FieldWithAnnotation field : fieldAndAnnotationsList) {
      String fieldString = field.getField();
      List<String> annotations = field.getAnnotations();
      if (fieldString != null) {
        JavaCodeStyleManager instance = JavaCodeStyleManager.getInstance(dtoPsiClass.getProject());
        PsiElementFactory dtoElementFactory = JavaPsiFacade.getElementFactory(project);
        PsiField dtoField = dtoElementFactory.createFieldFromText(fieldString, null);
        PsiField alreadyExistingDtoField = dtoPsiClass.findFieldByName(dtoField.getName(), true);
        if (alreadyExistingDtoField == null) {
          // Unlike enum constants, fields are always appended at the end of the class.
          PsiField newPsiField = (PsiField) dtoPsiClass.add(dtoField);
          PsiModifierList modifierList = newPsiField.getModifierList();

          // The annotations list must be non-null here. Each annotation is added with a null
          // anchor, which puts it at the start of the modifier list, so ["@A", "@B"] ends up as @B
          // @A.
          annotations.forEach(annotationText -> {
            if (modifierList != null && annotationText != null) {
              // dtoPsiClass is the context, so annotation names are resolved against the target
              // class.
              PsiAnnotation annotationFromText = dtoElementFactory.createAnnotationFromText(annotationText, dtoPsiClass);
              PsiElement annotationPsiElement = modifierList.addAfter(annotationFromText, null);
              instance.shortenClassReferences(annotationPsiElement);
            }
          });

          instance.shortenClassReferences(newPsiField);
          // The whole containing file is reformatted after each added field, not once at the end.
          CodeStyleManager.getInstance(project).reformat(dtoPsiClass.getContainingFile());
        }
      }
    }
  }
}
