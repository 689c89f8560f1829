/*
 * Lets a live template be offered only in files whose name ends with ".screen.json", and only when
 * the caret sits inside the JSON array held by the property named JScreen.NAVIGATION_MENU.
 * isInContext checks the file name first, then tests the element at the context's end offset
 * against two tree shapes. In the first, that element sits directly in the array. In the second,
 * it is a completion leaf one level deeper. Either shape is enough.
 */
package org.quanolin.intellij.community.liveTemplate;

import com.intellij.codeInsight.template.TemplateActionContext;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonProperty;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

import org.quanolin.intellij.community.common.conf.JScreen;
import org.jetbrains.annotations.NotNull;

public class PlatformScreenViewsContext extends TemplateContextType {

    protected PlatformScreenViewsContext() {
        super("PlatformScreenViewsContext", "PlatformScreenViewsContext");
    }

    /**
     * Passes when the element at the offset is a direct child of the array, such as the whitespace
     * or closing bracket between "[" and "]", and the array is the value of the menu property.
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
        if (!(grandParent instanceof JsonProperty jsonGrandParent)) {
            return false;
        }
        return JScreen.NAVIGATION_MENU.getName().equals(jsonGrandParent.getName());
    }

    /**
     * Needs a leaf whose text ends with the completion marker; that leaf sits inside a value node,
     * so the array is two levels up rather than one.
     */
    private static boolean isInContextByTyping(PsiFile file, int offset) {
        PsiElement psiElement = file.findElementAt(offset);
        if (!(psiElement instanceof LeafPsiElement)) {
            return false;
        }
        LeafPsiElement leafPsiElement = (LeafPsiElement) psiElement;
        // completion inserts a dummy identifier ending with this marker while typing
        if (!leafPsiElement.getText().endsWith("IntellijIdeaRulezzz")) {
            return false;
        }
        PsiElement leafParent = psiElement.getParent();
        if (leafParent == null) {
            return false;
        }
        PsiElement parent = leafParent.getParent();
        if (!(parent instanceof JsonArray)) {
            return false;
        }
        PsiElement grandParent = parent.getParent();
        if (!(grandParent instanceof JsonProperty jsonGrandParent)) {
            return false;
        }
        return JScreen.NAVIGATION_MENU.getName().equals(jsonGrandParent.getName());
    }

    @Override
    public boolean isInContext(@NotNull TemplateActionContext templateActionContext) {
        PsiFile file = templateActionContext.getFile();
        // The name test is case-sensitive, and it runs before any tree walk, so files of other
        // kinds are rejected cheaply.
        boolean isScreenFile = file.getName().endsWith(".screen.json");
        if (!isScreenFile) {
            return false;
        }
        int offset = templateActionContext.getEndOffset();
        // The typing check runs only if the direct-child check fails.
        return isInContextByCtrlJ(file, offset) || isInContextByTyping(file, offset);
    }
}
