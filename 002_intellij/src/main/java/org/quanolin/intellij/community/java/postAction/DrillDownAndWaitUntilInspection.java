/*
 * Reports drillDownAndWaitUntil calls whose meta-model argument points at a different DTO than the
 * one tied to the service named in the call, and offers a fix. For a matching call, the visitor
 * reads the service name from the enum constant at argument index 1 and finds that service's DTO
 * in the module's response-service data. It then resolves the DTO behind the meta-model argument
 * at index 2. When the two qualified names differ, the error goes on the meta-model argument, and
 * Fix rewrites that argument and opens completion.
 */
package org.quanolin.intellij.community.java.postAction;

import static com.intellij.openapi.module.ModuleUtilCore.findModuleForPsiElement;
import static com.intellij.patterns.PsiJavaPatterns.psiExpression;
import static com.intellij.patterns.PsiJavaPatterns.psiMethod;
import static com.intellij.patterns.StandardPatterns.or;
import static org.quanolin.intellij.community.common.util.JavaExpressionUtil.getArgumentByIndex;
import static org.quanolin.intellij.community.common.util.QuickFixUtils.safeInvokeAutocompleteAndDoPostponedOperations;
import static org.quanolin.intellij.community.common.util.ResponseServiceUtils.getAllResponseServiceData;

import com.intellij.codeInspection.AbstractBaseJavaLocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReferenceExpression;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.DtoMetaModelUtil;
import org.quanolin.intellij.community.common.util.ResponseServiceUtils.ResponseServiceData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DrillDownAndWaitUntilInspection extends AbstractBaseJavaLocalInspectionTool {

    private static final String METHOD_NAME = "drillDownAndWaitUntil";
    private static final String CLASS_QUALIFIED_NAME =
            ".core.dto.rowmeta.PostAction";

    /**
     * Matches calls to a four-parameter METHOD_NAME declared in PostAction under either package
     * prefix, for example org.quanolin.core.dto.rowmeta.PostAction; a call that fits either
     * pattern is accepted.
     */
    private static final ElementPattern<PsiMethodCallExpression> DRILL_DOWN_AND_WAIT_UTIL_PATTERN =
            or(
                    Stream.of(Cache.PLATFORM_1, "org.quanolin").map(prefix -> psiExpression().methodCall(
                            psiMethod().withName(METHOD_NAME).definedInClass(prefix + CLASS_QUALIFIED_NAME).withParameterCount(4)
                    )).toArray(ElementPattern[]::new)
            );

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly,
                                          @NotNull LocalInspectionToolSession session) {
        return new JavaElementVisitor() {
            @Override
            public void visitCallExpression(@NotNull PsiCallExpression callExpression) {
                // Calls outside any module are skipped, because the service data used to find the
                // DTO is looked up per module.
                Module module = findModuleForPsiElement(callExpression);
                if (module == null) return;
                if (DRILL_DOWN_AND_WAIT_UTIL_PATTERN.accepts(callExpression)) {

                    PsiClass dto = getDto(callExpression, module);
                    // No DTO means the service name could not be read, or no service class with
                    // that simple name exists in the module, so nothing is reported.
                    if (dto == null) {
                        return;
                    }
                    PsiClass dtoMetaModel = getDtoFromMetaModelArg(callExpression, dto);
                    // A null meta-model DTO counts as a mismatch, so an unresolvable meta-model
                    // argument, or a DTO whose file is not a Java file, is reported as well.
                    if (dtoMetaModel == null || !Objects.equals(dtoMetaModel.getQualifiedName(), dto.getQualifiedName())) {
                        PsiExpression metaModalDto = getArgumentByIndex(callExpression, 2);

                        if (metaModalDto != null) {
                            // Only a plain reference argument gets the fix, because Fix replaces a
                            // PsiReferenceExpression; any other expression is reported with no
                            // fix.
                            holder.registerProblem(
                                    holder.getManager()
                                            .createProblemDescriptor(
                                                    metaModalDto.getContainingFile(),
                                                    metaModalDto.getTextRange(),
                                                    getServiceName(callExpression) + " related to another DTO " + dto.getName(),
                                                    ProblemHighlightType.GENERIC_ERROR,
                                                    true,
                                                    metaModalDto instanceof PsiReferenceExpression refExpression
                                                            ? new LocalQuickFix[]{new Fix(refExpression, dto, callExpression)}
                                                            : new LocalQuickFix[0]
                                            ));
                        }
                    }
                }
            }
        };
    }

    /**
     * Returns the DTO of the first response service whose class simple name equals the call's
     * service name, or null. A null service name matches nothing, since equals(null) is false.
     */
    private PsiClass getDto(PsiCallExpression arg, Module module) {
        String serviceName = getServiceName(arg);
        List<ResponseServiceData> allResponseServiceData = getAllResponseServiceData(arg.getProject(), module);

        return allResponseServiceData.stream()
                .filter(Objects::nonNull)
                .filter(
                        (service) ->
                                service.responseServicePsiClass().getName() != null
                                        && service.responseServicePsiClass().getName().equals(serviceName)
                ).map(ResponseServiceData::responseServiceDtoPsiClass)
                .findFirst()
                .orElse(null);
    }

    /**
     * Takes the service name from the enum constant referenced by the argument at index 1, using
     * the text of the first child of the constant's first constructor argument. Returns null when
     * that argument does not resolve to an enum constant or the constant has no such argument.
     */
    private String getServiceName(PsiCallExpression arg) {
        PsiExpression secondArg = getArgumentByIndex(arg, 1);
        if (secondArg instanceof PsiReferenceExpression psiReferenceExpression) {
            PsiElement enumConst = psiReferenceExpression.resolve();
            if (enumConst != null && enumConst.getOriginalElement() instanceof PsiEnumConstant psiEnumConst) {
                if (psiEnumConst.getArgumentList() != null && psiEnumConst.getArgumentList().getExpressions().length > 0 && psiEnumConst.getArgumentList().getExpressions()[0].getOriginalElement().getChildren().length > 0) {
                    return psiEnumConst.getArgumentList().getExpressions()[0].getOriginalElement().getChildren()[0].getText();
                }
            }
        }
        return null;
    }

    @Nullable
    private PsiClass getDtoFromMetaModelArg(@NotNull PsiCallExpression callExpression, @NotNull PsiClass dto) {
        PsiExpression metaModelFromArgs = getArgumentByIndex(callExpression, 2);
        // Returns null without consulting the meta-model when the argument is absent or the DTO is
        // not in a Java file; dto is used only for this file check.
        if (metaModelFromArgs != null && dto.getContainingFile() != null && dto.getContainingFile() instanceof PsiJavaFile psiJavaFile) {
            return DtoMetaModelUtil.getDtoFromMetaModel(metaModelFromArgs);
        }
        return null;
    }

    public record Fix(PsiReferenceExpression field, PsiClass dto, PsiCallExpression pce) implements LocalQuickFix {
        @Override
        public boolean availableInBatchMode() {
            // Not offered in batch mode, because the fix moves a caret and opens completion in an
            // editor.
            return false;
        }

        @Override
        @NotNull
        public String getName() {
            return "Replacing DTO and calling autocompletion";
        }

        @IntentionFamilyName
        @NotNull
        public String getFamilyName() {
            return "Replacing DTO and calling autocompletion";
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            PsiElementFactory factory = PsiElementFactory.getInstance(project);
            if (field != null) {
                // Appends an underscore and a dot to the DTO's qualified name, for example
                // com.example.UserDto becomes com.example.UserDto_., so completion can fill in the
                // member after the dot.
                PsiExpression newExpression = factory.createExpressionFromText(dto.getQualifiedName() + "_.", null);
                PsiElement newField = field.getOriginalElement().replace(newExpression);
                VirtualFile virtualFile = pce.getContainingFile().getVirtualFile();
                // The replacement is already done at this point; without a virtual file, only the
                // caret move and completion are skipped.
                if (virtualFile == null) {
                    return;
                }
                FileEditor[] editors = FileEditorManager.getInstance(project).getEditors(virtualFile);
                // Only the file's first open editor is used; if it is not a text editor, the
                // rewrite stays without completion.
                if (editors.length > 0 && editors[0] instanceof TextEditor textEditor) {
                    Editor editor = textEditor.getEditor();
                    // Runs after applyFix returns, on the event thread. The caret lands at the end
                    // of the new expression, right after its dot; for example, an expression
                    // spanning offsets 100 to 121 puts the caret at 121.
                    ApplicationManager.getApplication().invokeLater(() -> {
                        var caretModel = editor.getCaretModel();
                        caretModel.moveToOffset(newField.getTextRange().getEndOffset());
                        safeInvokeAutocompleteAndDoPostponedOperations(project, newField);
                    });
                }
            }
        }
    }
}
