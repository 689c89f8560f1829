/*
 * Warns when a string literal passed as a widget name argument names a widget whose type does not
 * end with the type family declared on the receiving parameter. The visitor keeps only literals
 * matching a pattern from JavaWidgetNameReferenceContributor and finds the parameter the literal
 * is bound to. It then reads the typeFamily enum constant of that parameter's WidgetName
 * annotation and takes the constant's first string argument. The widget is looked up by name in a
 * scope covering the module, its parents, children and libraries, and a mismatch or unknown widget
 * gets a warning with a fix that clears the literal and opens completion.
 */
package org.quanolin.intellij.community.javaToMetaRefs.widgetName;

import com.intellij.codeInspection.AbstractBaseJavaLocalInspectionTool;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiReferenceExpression;
import com.siyeh.ig.psiutils.MethodCallUtils;

import java.util.Optional;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.common.util.QuickFixUtils;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.quanolin.intellij.community.javaToMetaRefs.widgetName.reference.JavaWidgetNameReferenceContributor;
import org.jetbrains.annotations.NotNull;

public class JavaWidgetTypeInspection extends AbstractBaseJavaLocalInspectionTool {

    @Override
    public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new JavaElementVisitor() {
            @Override
            public void visitLiteralExpression(@NotNull PsiLiteralExpression element) {
                // The default visiting is kept before the check runs.
                super.visitLiteralExpression(element);
                if (!JavaWidgetNameReferenceContributor.Holder.ANNOTATION_WIDGET_NAME_REF_PATTERN.accepts(element)) {
                    return;
                }
                Project project = element.getProject();
                Module module = ModuleUtilCore.findModuleForPsiElement(element);
                if (module == null) {
                    return;
                }
                // Removes every double quote, so the text "\"grid\"" becomes "grid".
                String value = element.getText().replace("\"", "");
                // Maps the literal to the parameter of the called method; a literal that is not a
                // call argument, or whose call does not resolve, is skipped.
                PsiParameter parameterForArgument = MethodCallUtils.getParameterForArgument(element);
                if (parameterForArgument == null) {
                    return;
                }
                // The annotation's qualified name is built from the platform root package that
                // Cache reports for this module, followed by ".meta.ui.field.WidgetName".
                String typeFamily = Optional.ofNullable(parameterForArgument.getAnnotation(
                                Cache.getPlatformRootPackageWithoutDot(project, module) + ".meta.ui.field.WidgetName"))
                        .map(psiAnnotation -> psiAnnotation.findAttributeValue("typeFamily"))
                        .map(memberValue -> {
                            // The type family is read only from a reference to an enum constant; a
                            // string literal or any other form gives null, and the inspection then
                            // stays silent.
                            if (memberValue instanceof PsiReferenceExpression psiReferenceExpression) {
                                PsiElement resolve = psiReferenceExpression.resolve();
                                if (resolve instanceof PsiEnumConstant psiEnumConstant) {
                                    return JavaUtil.safeGetEnumFirstStringArgument(psiEnumConstant);
                                } else {
                                    return null;
                                }
                            } else {
                                return null;
                            }
                        }).orElse(null);
                if (typeFamily == null) {
                    return;
                }
                String type = JWidget.getWidgetByName(value,
                        SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, project),
                                project,
                                module)
                        .map(JWidget::getWidgetType)
                        .orElse(null);
                // An unknown widget leaves type null and is reported as well. With typeFamily
                // "Popup", type "FormPopup" passes, while "Grid" is flagged.
                if (type == null || !type.endsWith(typeFamily)) {
                    // The range starts at 1 and covers value.length() characters, so only the text
                    // between the quotes is highlighted, for example 1 to 5 for "grid".
                    holder.registerProblem(
                            holder.getManager().createProblemDescriptor(element,
                                    new TextRange(1, value.length() + 1),
                                    "The widget has type '" + type + "', that is not from expected type family '"
                                            + typeFamily + "'. E.g. type.endsWith(typeFamily) != true",
                                    ProblemHighlightType.WARNING,
                                    true,
                                    new QuickFixUtils.ClearJavaPsiLiteralValueAndCallAutocompletionFix("Select correct value",
                                            element)));
                }
            }
        };
    }
}
