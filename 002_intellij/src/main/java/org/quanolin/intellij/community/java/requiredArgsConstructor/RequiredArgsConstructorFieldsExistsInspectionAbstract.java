/*
 * Reports a missing constructor-injected field on a response service and offers a quick fix that
 * adds it. getProblemIfExists resolves the candidate's core field type in the module's scope. It
 * reports a problem only when that type resolves and the class has no field or getter with the
 * candidate's name. The Fix finds the service's DTO and collects inheritors of the field type that
 * are bound to that DTO. If exactly one inheritor matches, the fix inserts the field directly;
 * otherwise it starts a live template so the user can pick one. In both cases it then adds
 * suppress-warnings values to the service class.
 */
package org.quanolin.intellij.community.java.requiredArgsConstructor;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.Variable;
import com.intellij.codeInspection.AbstractBaseJavaLocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.quanolin.intellij.community.common.util.AnnotationUtil;
import org.quanolin.intellij.community.common.util.CoreUtil;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.TemplatesKt;
import org.jetbrains.annotations.NotNull;

public abstract class RequiredArgsConstructorFieldsExistsInspectionAbstract extends AbstractBaseJavaLocalInspectionTool {

  protected Optional<ProblemDescriptor> getProblemIfExists(@NotNull ReplaceCandidates replaceCandidates,
                                                           @NotNull PsiClass aClass,
                                                           @NotNull ProblemsHolder holder,
                                                           @NotNull Module module) {
    // The scope takes in parent and child modules and libraries, so a core class that comes from a
    // dependency still resolves.
    var scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, aClass.getProject());
    PsiClass ancestorClass = JavaUtil.getPsiClassByFqnPrefixWithoutPlatformRootPackage(aClass.getProject(),
        scp,
        replaceCandidates.clzForFieldTypeWithoutPrefix);
    // If the core type does not resolve in that scope, the platform is treated as absent and
    // nothing is reported.
    if (ancestorClass != null) {
      // A null result is treated as "no field or getter named fieldName for the ancestor type".
      boolean notContainFieldOrGetter = JavaUtil.getPsiClassFromFieldOrGetter(aClass, ancestorClass, replaceCandidates.fieldName) == null;
      if (notContainFieldOrGetter) {
        // Highlights only the class name; its range is relative to its parent, the class itself,
        // as the descriptor expects. requireNonNull throws for a class that has no name
        // identifier.
        return Optional.of(holder.getManager().createProblemDescriptor(aClass,
            Objects.requireNonNull(aClass.getNameIdentifier()).getTextRangeInParent(),
            "To work correctly using @RequiredArgsConstructor, you need to add " + replaceCandidates.fieldName + " field.",
            ProblemHighlightType.GENERIC_ERROR,
            true,
            new Fix(replaceCandidates, aClass, module)));
      }
    }
    return Optional.empty();
  }


  /**
   * Keeps the PsiClass from inspection time, so applyFix must check that it is still valid before
   * editing it.
   */
  public record Fix(ReplaceCandidates replaceCandidates, PsiClass enumBcService, Module module) implements LocalQuickFix {

    @Override
    public boolean availableInBatchMode() {
      // Batch runs are excluded because the ambiguous branch needs an editor and an interactive
      // template.
      return false;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return "Add " + replaceCandidates.fieldName + " field";
    }

    @Override
    public @NotNull String getName() {
      return "Add " + replaceCandidates.fieldName + " field";
    }

    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // All PSI edits run inside one write command, so they undo as a single step.
      WriteCommandAction.runWriteCommandAction(project, () -> {
        try {
          // The class may have been deleted or reparsed since the problem was reported.
          if (!enumBcService.isValid()) {
            throw new PlatformValidationException("Class is not valid <a href=\"1\">Class</a> = " + enumBcService.getQualifiedName(),
                enumBcService,
                project);
          }

          // The candidate pool is every inheritor of the candidate's core field type in the
          // module; null is passed when that core class cannot be found.
          var allChildFieldMetaBuilder = JavaUtil.getAllInheritorClasses(enumBcService.getProject(),
              module,
              CoreUtil.findCoreClass(replaceCandidates.clzForFieldTypeWithoutPrefix, enumBcService.getProject()).orElse(null));


          // META and ANY_SOURCE_META both use the META field name, so they take the DTO from the
          // response service. Only ANY_SOURCE_DAO reads a generic argument, at index 1 of
          // AnySourceVersionAwareResponseService.
          var dto = replaceCandidates.fieldName == RequiredArgsConstructorFieldsExistsConfig.META
              ? ResponseServiceUtils.getResponseServiceDto(enumBcService, project, module).orElse(null)
              : JavaUtil.getPriClassFromGenericByIndexFromAncestorClassFqnWithoutPackegPrefix(enumBcService,
                      replaceCandidates.ancestorClass,
                      replaceCandidates.indexInGeneric)
                  .orElse(null);


          if (dto == null) {
            throw new PlatformValidationException("cannot determine Dto of <a href=\"1\">Class</a> = " + enumBcService.getQualifiedName(),
                enumBcService,
                project);
          }
          // Narrows the pool to classes whose generic argument at index 0 of the core type is this
          // DTO.
          List<PsiClass> result = CoreUtil.getCoreClassesHasAncestorClassWithDto(allChildFieldMetaBuilder,
              replaceCandidates.clzForFieldTypeWithoutPrefix,
              dto, 0);
          // Zero or several matches both fall through to the interactive template branch.
          if (result.size() == 1) {
            String fieldText = TemplatesKt.getShortFieldForResponseServiceWithGetterFqn(result.get(0), replaceCandidates.fieldName);
            var elementFactory = PsiElementFactory.getInstance(project);
            var fieldFromText = elementFactory.createFieldFromText(fieldText, enumBcService);
            var addedField = enumBcService.add(fieldFromText);
            // Replaces the fully qualified names in the generated field with imports.
            JavaCodeStyleManager.getInstance(project).shortenClassReferences(addedField);
          }
          else {
            // ambiguous candidate: let the user choose it through a live template
            var editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (editor == null) {
              // no editor is selected (the fix runs from a tool window): the class is opened in one
              editor = FileEditorManager.getInstance(project).openTextEditor(
                  new OpenFileDescriptor(project, enumBcService.getContainingFile().getVirtualFile()), true);
            }
            if (editor != null) {
              // The caret moves to the newline after the class name, so the template text lands at
              // the start of the class body.
              int offset = JavaUtil.getNextNewLineAfterClassName(enumBcService);
              editor.getCaretModel().moveToOffset(offset);
              editor.getScrollingModel().scrollToCaret(ScrollType.CENTER);
            }
            var templateManage = TemplateManager.getInstance(project);

            templateManage.getActiveTemplate(editor);
            // The text comes from getTemplate with VARIABLE_NAME as the initializer placeholder.
            Template template = templateManage.createTemplate(RequiredArgsConstructorFieldsExistsConfig.META, "Platform Tools",
                getTemplate(replaceCandidates, dto, RequiredArgsConstructorFieldsExistsConfig.VARIABLE_NAME));
            template.setToReformat(true);
            // The arguments are name, expression, default value and alwaysStopAt; smart completion
            // offers the candidate classes at that stop.
            template.addVariable(new Variable("CLASS_OBJECT", "completeSmart()", "completeSmart()", true));

            templateManage.startTemplate(editor, template);
          }

          // Chosen by ancestor string, so both any-source candidates get the two-key list and META
          // gets the one-key list.
          if (replaceCandidates.ancestorClass.equals(".core.crudma.impl.AnySourceVersionAwareResponseService")) {
            AnnotationUtil.addSuppressWarningsAnnotationWithNewValue(project,
                enumBcService,
                RequiredArgsConstructorFieldsExistsConfig.ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_ATTRIBUTE_VALUE_NEW_VALUE_LIST_FOR_ANY_SOURCE);
          }
          else {
            AnnotationUtil.addSuppressWarningsAnnotationWithNewValue(project,
                enumBcService,
                RequiredArgsConstructorFieldsExistsConfig.ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_ATTRIBUTE_VALUE_NEW_VALUE_LIST_FOR_VERSION_AWARE);
          }

        }
        catch (PlatformValidationException e) {
          e.showPopupWithLinks();
          throw e;
        }
        catch (Exception e) {
          PlatformValidationException e1 = new PlatformValidationException(
              "Error during generation <a href=\"1\">Error message</a> = " + e.getMessage(),
              enumBcService,
              project);
          e1.showPopupWithLinks();
          throw e1;
        }
      });
    }

  }

  /**
   * Maps each candidate to its template text. The switch expression has no default, so a new
   * ReplaceCandidates constant will not compile until it gets a case here.
   */
  private static String getTemplate(@NotNull ReplaceCandidates replaceCandidates, @NotNull PsiClass dto, @NotNull String initParameter) {
    String scripts = switch (replaceCandidates) {
      case META -> TemplatesKt.getMetaFieldForFieldMetaBuilder(dto, initParameter);
      case ANY_SOURCE_META -> TemplatesKt.getMetaFieldForAnySourceFieldMetaBuilder(dto, initParameter);
      case ANY_SOURCE_DAO -> TemplatesKt.getDaoFieldForAnySourceBaseDao(dto, initParameter);
    };
    return scripts;
  }

  /**
   * Each constant gives: the relative core class of the field type, the relative ancestor service,
   * the index of the DTO in that ancestor's generics, the field name and a class pattern.
   */
  protected enum ReplaceCandidates {
    META(".core.service.rowmeta.FieldMetaBuilder",
        ".core.crudma.impl.VersionAwareResponseService",
        0,
        RequiredArgsConstructorFieldsExistsConfig.META,
        RequiredArgsConstructorFieldsExistsConfig.HAS_SUPER_VERSION_AWARE_RESPONSE_SERVICE),
    ANY_SOURCE_META(".core.service.rowmeta.AnySourceFieldMetaBuilder",
        ".core.crudma.impl.AnySourceVersionAwareResponseService",
        0,
        RequiredArgsConstructorFieldsExistsConfig.META,
        RequiredArgsConstructorFieldsExistsConfig.HAS_SUPER_ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE),
    ANY_SOURCE_DAO(RequiredArgsConstructorFieldsExistsConfig.ANY_SOURCE_BASE_DAO,
        ".core.crudma.impl.AnySourceVersionAwareResponseService",
        1,
        RequiredArgsConstructorFieldsExistsConfig.DAO,
        RequiredArgsConstructorFieldsExistsConfig.HAS_SUPER_ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE);

    public final String clzForFieldTypeWithoutPrefix;
    public final String ancestorClass;
    public final int indexInGeneric;
    public final String fieldName;

    @SuppressWarnings("checkstyle:VisibilityModifier")
    public final ElementPattern<PsiClass> pattern;

    ReplaceCandidates(String clzWithoutPrefix,
                      String ancestorClass,
                      int indexInGeneric,
                      String fieldName,
                      ElementPattern<PsiClass> pattern) {
      this.clzForFieldTypeWithoutPrefix = clzWithoutPrefix;
      this.ancestorClass = ancestorClass;
      this.indexInGeneric = indexInGeneric;
      this.fieldName = fieldName;
      this.pattern = pattern;
    }
  }

}
