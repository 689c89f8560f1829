/*
 * Supplies the text for a live-template macro that names the widget field tag, choosing "label" or
 * "title" from the widget type in the JSON file being edited. JWidget.getWidgetType reads that
 * type, and matching is done by substring containment. The macro is only offered in the platform
 * widget fields template context.
 */
package org.quanolin.intellij.community.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.macro.MacroBase;
import com.intellij.json.psi.JsonFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.stream.Stream;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.liveTemplate.PlatformWidgetFieldsContext;

public class FieldLabelTagDependingOnWidgetTypeMacro extends MacroBase {

    public FieldLabelTagDependingOnWidgetTypeMacro() {
        super("fieldLabelTagDependingOnWidgetType", "fieldLabelTagDependingOnWidgetType()");
    }

    private FieldLabelTagDependingOnWidgetTypeMacro(String name, String description) {
        super(name, description);
    }

    @Override
    protected Result calculateResult(Expression[] prms, ExpressionContext context, boolean quick) {

        PsiElement psiElementAtStartOffset = context.getPsiElementAtStartOffset();
        if (psiElementAtStartOffset != null) {
            PsiFile containingFile = psiElementAtStartOffset.getContainingFile();

            // Returns no result when the caret is not inside a JSON file.
            if (!(containingFile instanceof JsonFile file)) {
                return null;
            }

            String widgetType = JWidget.getWidgetType(file);
            if (widgetType != null) {
                // Form-like types are checked first, so a type containing both a form-like name
                // and "List" still gives "label".
                if (JWidget.getFormLikeWidgetTypes().stream().anyMatch(widgetType::contains)) {
                    return new TextResult("label");
                }
                // Matches by substring: a type containing "List" that matched no form-like name
                // gives "title".
                if (Stream.of("List").anyMatch(widgetType::contains)) {
                    return new TextResult("title");
                }
            }

        }
        // The fallback when there is no element at the caret, the widget type is null, or neither
        // check matched.
        return new TextResult("label");
    }

    @Override
    public boolean isAcceptableInContext(TemplateContextType context) {
        // Restricts the macro to templates used in the platform widget fields context.
        return context instanceof PlatformWidgetFieldsContext;
    }
}
