package org.quanolin.intellij.community.wigdet.bc;

import com.intellij.json.psi.JsonValue;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;

import java.util.List;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.Common;
import org.jetbrains.annotations.NotNull;

/**
 * Links the business component names of widget files to their definitions.
 */
public class BCReferenceContributor extends PsiReferenceContributor {

    @Override
    public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
        registrar.registerReferenceProvider(Holder.WIDGET_BC_REF_PATTERN, new BcReferenceProvider());
    }

    /**
     * Shared with BCLineMarker, so the gutter icons sit on exactly the referencing values.
     */
    public static class Holder {

        /**
         * Matches string values in .widget.json files: the bc value, and the bcName value of a
         * showCondition object.
         */
        @SuppressWarnings("unchecked")
        public static final ElementPattern<JsonValue> WIDGET_BC_REF_PATTERN = StandardPatterns.or(
                Common.createPropertyValuePattern(List.of(JWidget.BC.getName()), ".widget.json"),
                Common.createPropertyValuePattern(List.of(JWidget.SHOW_CONDITION_BC_NAME.getName()), ".widget.json")
                        .and(Common.createPropertyValuePatternByParent(List.of(JWidget.SHOW_CONDITION.getName()), ".widget.json"))
        );
    }

}
