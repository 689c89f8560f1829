/*
 * A live-template macro that returns the tag name "label" or "title" for a new field, chosen from
 * the widget type read from the surrounding JSON file. calculateResult takes the element at the
 * template's start offset, rejects files that are not JSON, and reads the type through
 * JWidget.getWidgetType. isAcceptableInContext limits the macro to PlatformWidgetFieldsContext.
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
import org.jetbrains.annotations.NotNull;

public class FieldLabelTagDependingOnWidgetTypeMacro extends MacroBase {

    public FieldLabelTagDependingOnWidgetTypeMacro() {
        super("fieldLabelTagDependingOnWidgetType", "fieldLabelTagDependingOnWidgetType()");
    }

    private FieldLabelTagDependingOnWidgetTypeMacro(String name, String description) {
        super(name, description);
    }

    @Override
    protected Result calculateResult(Expression @NotNull [] prms, ExpressionContext context,
            boolean quick) {
        PsiElement psiElementAtStartOffset = context.getPsiElementAtStartOffset();
        if (psiElementAtStartOffset != null) {
            PsiFile containingFile = psiElementAtStartOffset.getContainingFile();
            if (!(containingFile instanceof JsonFile)) {
                // A file that is not JSON yields no result at all, while a missing start element
                // falls through to "label".
                return null;
            }
            String widgetType = JWidget.getWidgetType((JsonFile) containingFile);
            if (widgetType != null) {
                // Matching is by substring, and the form-like list is tried before "List", so a
                // type that contains both a form-like entry and "List" gets "label".
                if (JWidget.getFormLikeWidgetTypes().stream().anyMatch(widgetType::contains)) {
                    return new TextResult("label");
                }
                if (Stream.of("List").anyMatch(widgetType::contains)) {
                    return new TextResult("title");
                }
            }
        }
        // An unknown or absent widget type also defaults to "label".
        return new TextResult("label");
    }

    @Override
    public boolean isAcceptableInContext(TemplateContextType context) {
        return context instanceof PlatformWidgetFieldsContext;
    }
}
