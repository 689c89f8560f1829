/*
 * A live-template macro that proposes a numeric position for a new widget, based on the position
 * values of the widget objects next to it. calculateResult finds the template's object as the next
 * JsonObject sibling of the start element. It reads the previous and next sibling objects and
 * takes each one's JView.WIDGETS_WIDGET_POSITION number. The result is the rounded midpoint, the
 * previous value plus one, the next value minus one (floored at 0), or 0.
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
import org.jetbrains.annotations.NotNull;

public class WidgetPositionTagMacro extends MacroBase {

    public WidgetPositionTagMacro() {
        super("widgetPositionTagMacro", "widgetPositionTagMacro()");
    }

    private WidgetPositionTagMacro(String name, String description) {
        super(name, description);
    }

    @Override
    protected Result calculateResult(Expression @NotNull [] prms, ExpressionContext context,
            boolean quick) {

        // The start element is null-checked before its file is read; a null element or a non-JSON
        // file yields no result.
        PsiFile containingFile = context.getPsiElementAtStartOffset() == null ? null : context.getPsiElementAtStartOffset().getContainingFile();
        if (!(containingFile instanceof JsonFile)) {
            return null;
        }
        PsiElement currentElement = context.getPsiElementAtStartOffset();
        // The neighbours are siblings of the template's object, not of the start element.
        final JsonObject currentTemplate = JsonFacade.getNextSiblingOfType(currentElement, JsonObject.class);
        JsonObject previousWidget = JsonFacade.getPrevSiblingOfType(currentTemplate, JsonObject.class);
        JsonObject nextWidget = JsonFacade.getNextSiblingOfType(currentTemplate, JsonObject.class);
        JsonNumberLiteral previousWidgetPosition =
                JsonFacade.safeGetPropertyValueOfType(previousWidget, JView.WIDGETS_WIDGET_POSITION);
        JsonNumberLiteral nextWidgetPosition =
                JsonFacade.safeGetPropertyValueOfType(nextWidget, JView.WIDGETS_WIDGET_POSITION);
        // Either value is null when its neighbour or its number is missing; the branches below
        // choose the case by which values are null.
        Double prev = JsonFacade.safeGetValue(previousWidgetPosition);
        Double next = JsonFacade.safeGetValue(nextWidgetPosition);
        // place the new widget between its neighbours, or right after/before the only one
        if (next != null && prev != null) {
            // Example: prev 10 and next 20 give 15; prev 10 and next 11 give 10.5, which
            // Math.round rounds up to 11, the same as next.
            double v = next + prev;
            return new TextResult(String.valueOf(Math.round(v / 2)));
        }
        if (next == null && prev != null) {
            // Math.round returns a long, so "8" is produced rather than "8.0"; for example, prev
            // 7.4 gives 8.
            return new TextResult(String.valueOf(Math.round(prev + 1)));
        }
        if (next != null && prev == null) {
            // Example: next 0 or 0.3 rounds to -1, which the max raises to 0, so the result never
            // goes negative.
            return new TextResult(String.valueOf(Math.max(Math.round(next - 1), 0)));
        }
        if (next == null && prev == null) {
            // Math.round of the int 0 yields "0"; this happens when the template has no widget
            // objects beside it.
            return new TextResult(String.valueOf(Math.round(0)));
        }
        return new TextResult("0");
    }

    @Override
    public boolean isAcceptableInContext(TemplateContextType context) {
        // The macro is offered only inside the fields array of widget files.
        return context instanceof PlatformWidgetFieldsContext;
    }
}
