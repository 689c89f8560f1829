package org.quanolin.intellij.community.screen.view;

import com.intellij.json.psi.JsonValue;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;

import java.util.List;

import org.quanolin.intellij.community.common.conf.JScreen;
import org.quanolin.intellij.community.common.util.Common;
import org.jetbrains.annotations.NotNull;

/**
 * Links the viewName values of a screen's navigation menu to the view files of the same name.
 */
public class ViewNameReferenceContributor extends PsiReferenceContributor {

    @Override
    public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
        registrar.registerReferenceProvider(Holder.SCREEN_VIEW_NAME_PATTERN, new ViewNameReferenceProvider());
    }

    /**
     * Shared with JView, which collects the view names of a screen with it, and with the inlay
     * hints.
     */
    public static class Holder {

        /**
         * Matches the value of a viewName property anywhere under menu in .screen.json files, so
         * the entries of child groups at any depth are covered too.
         */
        public static final PsiElementPattern.Capture<JsonValue> SCREEN_VIEW_NAME_PATTERN =
                Common.createPropertyValuePattern(List.of(JScreen.VIEW_NAME.getName()), ".screen.json")
                        .and(Common.createPropertyValuePatternByNameParentAnyLevel(List.of(JScreen.MENU.getName()), ".screen.json"));
    }

}
