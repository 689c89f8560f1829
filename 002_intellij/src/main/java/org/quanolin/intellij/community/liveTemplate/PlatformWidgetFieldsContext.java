/*
 * Offers a live template in files ending with ".widget.json" when the caret is inside the array
 * held by the JWidget.FIELDS_FIELDS property. isInContext checks the suffix, then tests the
 * element at the end offset. It accepts that element if it is a direct child of the array, or if
 * it is a completion-marker leaf inside a value node of the array.
 * FieldLabelTagDependingOnWidgetTypeMacro and WidgetPositionTagMacro accept only this context, so
 * they run only in this position.
 */
package org.quanolin.intellij.community.liveTemplate;

import com.intellij.codeInsight.template.TemplateActionContext;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonProperty;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.jetbrains.annotations.NotNull;

public class PlatformWidgetFieldsContext extends TemplateContextType {

    protected PlatformWidgetFieldsContext() {
        super("PlatformWidgetFieldsContext", "PlatformWidgetFieldsContext");
    }

    /**
     * Passes when the element at the offset sits straight in the array and the array is the value
     * of the fields property; a null element fails at once.
     */
    private static boolean isInContextByCtrlJ(PsiFile file, int offset) {
        PsiElement psiElement = file.findElementAt(offset);
        if (psiElement == null) {
            return false;
        }
        PsiElement parent = psiElement.getParent();
        if (!(parent instanceof JsonArray)) {
            return false;
        }
        PsiElement grandParent = parent.getParent();
        if (!(grandParent instanceof JsonProperty)) {
            return false;
        }
        return JWidget.FIELDS_FIELDS.getName().equals(((JsonProperty) grandParent).getName());
    }

    /**
     * Applies while completion runs: the leaf text must end with the marker, and its value node
     * must sit in the fields array.
     */
    private static boolean isInContextByTyping(PsiFile file, int offset) {
        PsiElement psiElement = file.findElementAt(offset);
        if (psiElement instanceof LeafPsiElement) {
            LeafPsiElement leafPsiElement = (LeafPsiElement) psiElement;
            // completion inserts a dummy identifier ending with this marker while typing
            if (leafPsiElement.getText().endsWith("IntellijIdeaRulezzz")) {
                PsiElement leafParent = psiElement.getParent();
                if (leafParent == null) {
                    return false;
                }
                // The array is two levels above the leaf, one higher than in the direct-child
                // check.
                final PsiElement parent = leafParent.getParent();
                if (!(parent instanceof JsonArray)) {
                    return false;
                } else {
                    final PsiElement grandParent = parent.getParent();
                    if (!(grandParent instanceof JsonProperty)) {
                        return false;
                    } else {
                        return JWidget.FIELDS_FIELDS.getName().equals(((JsonProperty) grandParent).getName());
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isInContext(@NotNull TemplateActionContext templateActionContext) {
        PsiFile file = templateActionContext.getFile();
        // The same suffix test as the action-groups context; the property name below decides which
        // of the two applies.
        boolean isWidgetFile = file.getName().endsWith(".widget.json");
        if (!isWidgetFile) {
            return false;
        }
        int offset = templateActionContext.getEndOffset();
        // Returns true as soon as either tree shape matches.
        return isInContextByCtrlJ(file, offset) || isInContextByTyping(file, offset);
    }
}
