/*
 * Builds navigation gutter icons whose popup list of targets shows each element with the icon,
 * text and container text from PlatformWidgetPsiElementPresentation. JSON targets therefore appear
 * with a line-number prefix and their file name, and other elements use the standard symbol
 * presentation.
 */
package org.quanolin.intellij.community.wigdet.fields.field;

import com.intellij.codeInsight.navigation.NavigationGutterIconBuilder;
import com.intellij.codeInsight.navigation.impl.PsiTargetPresentationRenderer;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;

import lombok.experimental.UtilityClass;

@UtilityClass
public class PlatformWidgetGutterIconBuilder {

    /**
     * The constructor reference acts as a supplier, so the builder gets a renderer whenever it
     * needs one. Callers still set targets on the returned builder.
     */
    public NavigationGutterIconBuilder<PsiElement> create(Icon icon) {
        return NavigationGutterIconBuilder.create(icon)
                .setTargetRenderer(PlatformWidgetGutterIconBuilder.TargetRenderer::new);
    }

    /**
     * Routes the popup's icon, main text and container text to the shared presentation helper, so
     * gutter popups and other users of that helper render elements alike.
     */
    private static class TargetRenderer extends PsiTargetPresentationRenderer<PsiElement> {

        @Override
        protected Icon getIcon(PsiElement element) {
            return element.getIcon(PlatformWidgetPsiElementPresentation.ICON_FLAGS);
        }

        @Override
        public String getElementText(PsiElement element) {
            return PlatformWidgetPsiElementPresentation.getElementText(element);
        }

        @Override
        public String getContainerText(PsiElement element) {
            return PlatformWidgetPsiElementPresentation.getContainerText(element);
        }

    }

}
