/*
 * Adds a typed field to an entity class, annotated with the given annotation texts and a column
 * annotation, unless a field of that name already exists in the class or its supertypes. Both
 * annotation kinds are inserted at the start of the modifier list. Class references are then
 * shortened and the whole file is reformatted.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiType;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;

import java.util.List;

import org.quanolin.intellij.community.common.Cache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseEntityUtil {


  public static void addFieldWithAnnotaionToEntity(
      @NotNull Project project,
      @NotNull Module module,
      PsiClass entityPsiClass,
      @Nullable String fieldName,
      @Nullable PsiType entityFieldTypeByName,
      @Nullable String columnAnnotation,
      @NotNull List<String> entityAnnotationTextList) {
    // A null name or type leaves the class untouched.
    if (fieldName == null) {
      return;
    }
    if (entityFieldTypeByName == null) {
      return;
    }
    Module newModule = ModuleUtil.findModuleForPsiElement(entityPsiClass);

    JavaCodeStyleManager javaCodeStyleManager = JavaCodeStyleManager.getInstance(
        entityPsiClass.getProject());
    PsiElementFactory entityElementFactory = JavaPsiFacade.getElementFactory(project);

    PsiField entityField = entityElementFactory.createField(fieldName, entityFieldTypeByName);
    // Without explicit text, the column annotation is "@" plus
    // Cache.getPersistenceVersionWithoutDot(...) plus ".Column", resolved in the module that holds
    // the entity class.
    PsiAnnotation annotationFromText = entityElementFactory.createAnnotationFromText(
        columnAnnotation == null
            ? "@" + Cache.getPersistenceVersionWithoutDot(project, newModule) + ".Column"
            : columnAnnotation, entityPsiClass);
    // The search includes supertypes, so an inherited field of the same name also blocks the
    // insertion.
    PsiField alreadyExistingEntityField = entityPsiClass.findFieldByName(fieldName, true);

    if (alreadyExistingEntityField == null) {
      PsiField entityPsiClassField = (PsiField) entityPsiClass.add(entityField);
      PsiModifierList modifierList = entityPsiClassField.getModifierList();
      if (modifierList != null && !entityAnnotationTextList.isEmpty()) {
        for (String entityAnnotationText : entityAnnotationTextList) {
          PsiAnnotation entityAnnotationTextFromText = entityElementFactory
              .createAnnotationFromText(
                  entityAnnotationText, entityPsiClass);
          // A null anchor inserts at the front, so later annotations land before earlier ones: for
          // the list [A, B], the order becomes B, A.
          PsiElement annotationPsiElement = modifierList.addAfter(entityAnnotationTextFromText,
              null);
          javaCodeStyleManager.shortenClassReferences(annotationPsiElement);
        }
      }
      if (modifierList != null) {
        // Added last and at the front, so the column annotation ends up first; with [A, B] the
        // result is Column, B, A.
        PsiElement newAnnotation = modifierList.addAfter(annotationFromText, null);
        javaCodeStyleManager.shortenClassReferences(newAnnotation);
      }
      javaCodeStyleManager.shortenClassReferences(entityPsiClassField);
      // The whole containing file is reformatted, not only the new field.
      CodeStyleManager
          .getInstance(project)
          .reformat(entityPsiClass.getContainingFile());
    }
  }

}
