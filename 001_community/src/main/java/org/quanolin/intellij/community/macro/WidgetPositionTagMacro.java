/*
 * Computes a numeric widget position for a live template that inserts a widget object into a JSON
 * array of widgets. It takes the JSON object just after the caret as the new widget, reads the
 * position property of its previous and next sibling objects through JsonFacade, and places the
 * new one between them. Missing neighbours or positions count as null, and the method picks a rule
 * for each combination of present values.
 */
package org.quanolin.intellij.community.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.macro.MacroBase;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonNumberLiteral;
import com.intellij.json.psi.JsonObject;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.quanolin.intellij.community.common.conf.JView;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.liveTemplate.PlatformWidgetFieldsContext;

public class WidgetPositionTagMacro extends MacroBase {

    public WidgetPositionTagMacro() {
        super("widgetPositionTagMacro", "widgetPositionTagMacro()");
    }

    private WidgetPositionTagMacro(String name, String description) {
        super(name, description);
    }

    @Override
    protected Result calculateResult(Expression[] prms, ExpressionContext context, boolean quick) {

        // Guards against a null element at the caret before asking for its file.
        PsiFile containingFile = context.getPsiElementAtStartOffset() == null ? null
                : context.getPsiElementAtStartOffset().getContainingFile();

        if (!(containingFile instanceof JsonFile)) {
            return null;
        }

        PsiElement curPosition = context.getPsiElementAtStartOffset();

        // The template's own object is the next JSON object sibling after the caret element, and
        // its neighbours are found relative to that object.
        JsonObject currentTemplate = JsonFacade.getNextSiblingOfType(curPosition, JsonObject.class);
        JsonObject previousWidget = JsonFacade.getPrevSiblingOfType(currentTemplate, JsonObject.class);
        JsonObject nextWidget = JsonFacade.getNextSiblingOfType(currentTemplate, JsonObject.class);

        // Each safe lookup can yield null when the neighbour or its position property is absent,
        // and the double conversion passes that null on.
        JsonNumberLiteral previousWidgetPosition = JsonFacade
                .safeGetPropertyValueOfType(previousWidget, JView.WIDGETS_WIDGET_POSITION);
        JsonNumberLiteral nextWidgetPosition = JsonFacade
                .safeGetPropertyValueOfType(nextWidget, JView.WIDGETS_WIDGET_POSITION);

        Double prev = JsonFacade.safeGetValueAsDouble(previousWidgetPosition);
        Double next = JsonFacade.safeGetValueAsDouble(nextWidgetPosition);

        if (next != null && prev != null) {
            // Both neighbours exist, so the result is their rounded midpoint: positions 10 and 20
            // give 15, and 10 and 11 give round(10.5) = 11.
            double v = next + prev;
            return new TextResult(String.valueOf(Math.round(v / 2)));
        } else if (next == null && prev != null) {
            // Only a previous widget exists, so the result goes one past it: 7 gives 8.
            return new TextResult(String.valueOf(Math.round(prev + 1)));
        } else if (next != null && null == prev) {
            // Only a next widget exists, so the result goes one before it, clamped to zero: 5
            // gives 4, and 0.4 gives round(-0.6) = -1, clamped to 0.
            return new TextResult(String.valueOf(Math.max(Math.round(next - 1), 0)));
        } else if (next == null) {
            // Neither neighbour has a position, so the widget starts at 0.
            return new TextResult(String.valueOf(Math.round(0f)));
        }

        return new TextResult("0");
    }

    @Override
    public boolean isAcceptableInContext(TemplateContextType context) {
        return context instanceof PlatformWidgetFieldsContext;
    }
}
