/*
 * Offers a live template in files ending with ".widget.json" when the caret is inside the array
 * held by the JWidget.ACTION_GROUPS_INCLUDE property. isInContext checks the suffix, then tests
 * the element at the end offset in two ways. It passes if that element sits directly in the array,
 * or if it is a completion-marker leaf nested one node deeper. PlatformWidgetFieldsContext accepts
 * the same file suffix, so within one widget file the two contexts are told apart only by the
 * property that owns the array.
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

public class PlatformWidgetActionContext extends TemplateContextType {

    protected PlatformWidgetActionContext() {
        super("PlatformWidgetActionContext", "PlatformWidgetActionContext");
    }

    /**
     * Requires this chain: element, then array as its parent, then a property named
     * ACTION_GROUPS_INCLUDE as the array's parent.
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
        return JWidget.ACTION_GROUPS_INCLUDE.getName().equals(((JsonProperty) grandParent).getName());
    }

    /**
     * Handles the tree shape present during completion, where the element at the offset is the
     * dummy leaf; any other element falls through to the closing false.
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
                // The leaf's parent is a value node, so the array has to be that node's parent.
                final PsiElement parent = leafParent.getParent();
                if (!(parent instanceof JsonArray)) {
                    return false;
                } else {
                    final PsiElement grandParent = parent.getParent();
                    if (!(grandParent instanceof JsonProperty)) {
                        return false;
                    } else {
                        return JWidget.ACTION_GROUPS_INCLUDE.getName().equals(((JsonProperty) grandParent).getName());
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isInContext(@NotNull TemplateActionContext templateActionContext) {
        PsiFile file = templateActionContext.getFile();
        // An exact, case-sensitive suffix match; this also lets a file named only ".widget.json"
        // through.
        boolean isWidgetFile = file.getName().endsWith(".widget.json");
        if (!isWidgetFile) {
            return false;
        }
        int offset = templateActionContext.getEndOffset();
        // Both shape checks read the element at the same end offset.
        return isInContextByCtrlJ(file, offset) || isInContextByTyping(file, offset);
    }
}
