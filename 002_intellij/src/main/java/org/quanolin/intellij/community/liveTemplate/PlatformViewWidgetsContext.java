/*
 * Offers a live template only inside the array held by the JView.WIDGETS property of a file whose
 * name ends with ".view.json". isInContext checks the suffix, then reads the element at the end
 * offset of the template context. It accepts that element if it sits straight in the array, or if
 * it is a completion leaf inside a value node of that array. The array must be the value of a
 * property whose name matches exactly.
 */
package org.quanolin.intellij.community.liveTemplate;

import com.intellij.codeInsight.template.TemplateActionContext;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonProperty;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

import org.quanolin.intellij.community.common.conf.JView;
import org.jetbrains.annotations.NotNull;

public class PlatformViewWidgetsContext extends TemplateContextType {

    protected PlatformViewWidgetsContext() {
        super("PlatformViewWidgetsContext", "PlatformViewWidgetsContext");
    }

    /**
     * The element's own parent must be the array, and the array's parent the widgets property; for
     * example, whitespace inside an empty "[ ]" satisfies this.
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
        return JView.WIDGETS.getName().equals(((JsonProperty) grandParent).getName());
    }

    /**
     * The checks are nested ifs: a non-leaf element, or a leaf without the marker, skips every
     * branch and reaches the final false.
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
                // The marker leaf is wrapped in a value node, so the array is looked for one level
                // higher than in the direct-child check.
                final PsiElement parent = leafParent.getParent();
                if (!(parent instanceof JsonArray)) {
                    return false;
                } else {
                    final PsiElement grandParent = parent.getParent();
                    if (!(grandParent instanceof JsonProperty)) {
                        return false;
                    } else {
                        return JView.WIDGETS.getName().equals(((JsonProperty) grandParent).getName());
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isInContext(@NotNull TemplateActionContext templateActionContext) {
        PsiFile file = templateActionContext.getFile();
        // The suffix check uses String.endsWith, so case must match; a file named "a.View.json" is
        // rejected.
        boolean isViewFile = file.getName().endsWith(".view.json");
        if (!isViewFile) {
            return false;
        }
        int offset = templateActionContext.getEndOffset();
        // The end offset is the caret position when nothing is selected.
        return isInContextByCtrlJ(file, offset) || isInContextByTyping(file, offset);
    }
}
