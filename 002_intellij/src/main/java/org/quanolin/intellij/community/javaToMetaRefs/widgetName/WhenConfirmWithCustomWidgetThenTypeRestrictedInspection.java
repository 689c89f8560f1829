/*
 * Warns when a literal matching the confirm-with-custom-widget pattern from
 * JavaWidgetNameReferenceContributor names a widget whose type does not end with "FormPopup". The
 * quotes are stripped from the literal, the widget is looked up by that name, and its type is
 * compared with the fixed suffix. An unknown widget or a wrong type gets a warning with a fix that
 * clears the literal and opens completion.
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
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.search.GlobalSearchScope;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.QuickFixUtils;
import org.quanolin.intellij.community.javaToMetaRefs.widgetName.reference.JavaWidgetNameReferenceContributor;
import org.jetbrains.annotations.NotNull;

public final class WhenConfirmWithCustomWidgetThenTypeRestrictedInspection extends AbstractBaseJavaLocalInspectionTool {

    /**
     * Required suffix of the widget type; this check uses it in place of a typeFamily read from an
     * annotation.
     */
    private static final String VALID_WIDGET_FAMILY = "FormPopup";

    @Override
    public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new JavaElementVisitor() {
            @Override
            public void visitLiteralExpression(@NotNull PsiLiteralExpression element) {
                super.visitLiteralExpression(element);

                if (! JavaWidgetNameReferenceContributor.Holder.CONFIRM_WITH_CUSTOM_WIDGET_JAVA_WIDGET_NAME_REF_PATTERN.accepts(element)) {
                    return;
                }

                var originalText = element.getText();
                // Removes every double quote so the bare widget name is used for the lookup.
                var value = originalText.replace("\"", "");

                if (element == null) {
                    return;
                }
                Project project = element.getProject();
                Module module = ModuleUtilCore.findModuleForPsiElement(element);
                if (module == null) {
                    return;
                }

                // GlobalSearchScope.moduleScope covers only the module's own files, without its
                // dependencies or libraries, so widgets defined outside the module are not found
                // here.
                String type = JWidget.getWidgetType(JWidget.getWidgetByName(value, GlobalSearchScope.moduleScope(module), project, module).orElse(null));
                // A null type, meaning no widget was found, is reported too. "OrderFormPopup"
                // passes, while "OrderGrid" is flagged.
                if (type == null || !type.endsWith(VALID_WIDGET_FAMILY)) {
                    // The highlighted range covers only the characters between the quotes.
                    holder.registerProblem(
                            holder.getManager().createProblemDescriptor(element,
                                    new TextRange(1, value.length() + 1),
                                    "The widget has type '" + type + "', that is not from expected type family '" + VALID_WIDGET_FAMILY + "'. E.g. type.endsWith(typeFamily) != true",
                                    ProblemHighlightType.WARNING,
                                    true,
                                    new QuickFixUtils.ClearJavaPsiLiteralValueAndCallAutocompletionFix("Select value with autocompletion: " + VALID_WIDGET_FAMILY, element)));
                }
            }
        };
    }
}
