/*
 * Reports widget-name string literals that resolve to no widget. For each visited literal
 * expression it applies the contributor's shared pattern, strips the quotes, finds the containing
 * module and asks JWidget for a link target. If the link is empty, it registers an unknown-symbol
 * problem whose quick fix clears the literal and starts completion. Literals that do not match the
 * pattern, and literals with no module, produce nothing.
 */
package org.quanolin.intellij.community.javaToMetaRefs.widgetName.reference;

import com.intellij.codeInspection.AbstractBaseJavaLocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLiteralExpression;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.QuickFixUtils;
import org.jetbrains.annotations.NotNull;

public final class JavaWidgetNameReferenceInspection extends AbstractBaseJavaLocalInspectionTool {
    @Override
    public @NotNull PsiElementVisitor buildVisitor(
            @NotNull final ProblemsHolder holder,
            final boolean isOnTheFly) {

        return new JavaElementVisitor() {

            @Override
            public void visitLiteralExpression(@NotNull final PsiLiteralExpression element) {
                super.visitLiteralExpression(element);
                if (!JavaWidgetNameReferenceContributor.Holder.JAVA_WIDGET_NAME_REF_PATTERN.accepts(element)) {
                    return;
                }

                String originalText = element.getText();
                // Every double quote is removed, not only the outer pair. For example, the source
                // text "abc" yields abc, which has length 3.
                String value = originalText.replace("\"", "");

                final var project = element.getProject();
                final var module = ModuleUtilCore.findModuleForPsiElement(element);
                if (module == null) {
                    return;
                }

                // The lookup needs the module as well as the project, so the module check above
                // must run first.
                final var linkAndAutocompletion = JWidget.getLinkAndAutocompletionByWidgetName(value, project, module);
                final var linkElement = linkAndAutocompletion.getFirst();

                if (linkElement.isEmpty()) {
                    holder.registerProblem(
                            holder
                                    .getManager()
                                    .createProblemDescriptor(
                                            element,
                                            new TextRange(1, value.length() + 1),
                                            "Incorrect value. Use autocomplete to provide correct one",
                                            ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
                                            true,
                                            new LocalQuickFix[]{new QuickFixUtils.ClearJavaPsiLiteralValueAndCallAutocompletionFix(
                                                    "Select value with autocompletion",
                                                    element)}));
                }
            }
        };
    }
}
