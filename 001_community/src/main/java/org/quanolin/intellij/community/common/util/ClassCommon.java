/*
 * Inserts generated enum constants and annotated fields into a PSI class from source text. It
 * skips any name the class already has, including inherited fields, since findFieldByName is
 * called with checkBases true. Each entry is parsed with the project's element factory, added, and
 * has qualified references shortened into imports. PSI edits like these need an IntelliJ write
 * action.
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
import com.intellij.psi.PsiParserFacade;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ClassCommon {
  /**
   * Entries with null text are skipped.
   */
  public static void addEnumConstant(
    @NotNull Project project,
    PsiClass dtoPsiClass,
    @NotNull List<EnumConstant> fieldAndAnnotationsList
  ) {
    for (EnumConstant field : fieldAndAnnotationsList) {
      String fieldString = field.getText();
      if (fieldString != null) {
        JavaCodeStyleManager styleManager = JavaCodeStyleManager.getInstance(dtoPsiClass.getProject());
        PsiElementFactory dtoElementFactory = JavaPsiFacade.getElementFactory(project);
        PsiEnumConstant dtoField = dtoElementFactory.createEnumConstantFromText(fieldString, null);
        // Each constant added updates the class, so a later entry with the same name in the list
        // is skipped.
        PsiField alreadyExistingDtoField = dtoPsiClass.findFieldByName (dtoField.getName(),  true);

        if (alreadyExistingDtoField == null) {
          PsiEnumConstant newPsiField;
          // An anchor puts the constant right after that element, otherwise add appends it at the
          // class end.
          if (field.getAfter() != null) {
            newPsiField = (PsiEnumConstant)dtoPsiClass.addAfter(dtoField, field.getAfter());
          } else {
            newPsiField = (PsiEnumConstant)dtoPsiClass.add(dtoField);
          }

          styleManager.shortenClassReferences(newPsiField);
        }
      }
    }
  }

  public static void addFieldWithAnnotaions(
    @NotNull Project project,
    PsiClass dtoPsiClass,
    @NotNull List<FieldWithAnnotation> fieldAndAnnotationsList
  ) {
    for (FieldWithAnnotation field : fieldAndAnnotationsList) {
      String fieldString = field.getField();
      List<String> annotations = field.getAnnotations();
      if (fieldString != null) {
        JavaCodeStyleManager styleManager = JavaCodeStyleManager.getInstance(dtoPsiClass.getProject());
        PsiElementFactory dtoElementFactory = JavaPsiFacade.getElementFactory(project);
        PsiField dtoField = dtoElementFactory.createFieldFromText(fieldString, null);
        PsiField alreadyExistingDtoField = dtoPsiClass.findFieldByName (dtoField.getName(),  true);

        if (alreadyExistingDtoField == null) {
          PsiField newPsiField = (PsiField)dtoPsiClass.add(dtoField);
          PsiParserFacade parserFacade = PsiParserFacade.getInstance(project);
          // The blank line is inserted before the new field so that it is set apart from the
          // preceding member.
          PsiElement blankLine = parserFacade.createWhiteSpaceFromText("\n\n");
          dtoPsiClass.addBefore(blankLine, newPsiField);
          PsiModifierList modifierList = newPsiField.getModifierList();
          annotations.forEach(annotationText -> {
            if (modifierList != null && annotationText != null) {
              PsiAnnotation annotationFromText = dtoElementFactory.createAnnotationFromText(annotationText, dtoPsiClass);
              // A null anchor puts each annotation at the start of the modifier list, which
              // reverses the order: ["@A", "@B"] ends up as @B @A.
              PsiElement annotationPsiElement = modifierList.addAfter(annotationFromText, null);
              styleManager.shortenClassReferences(annotationPsiElement);
            }

          });
          styleManager.shortenClassReferences(newPsiField);
          // The whole file is reformatted after each field added, so n new fields cause n
          // reformats.
          CodeStyleManager.getInstance(project).reformat(dtoPsiClass.getContainingFile());

        }
      }
    }
  }
}
