package org.quanolin.intellij.community.wigdet.refToOtherWidget;

import com.intellij.json.psi.JsonValue;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;

import java.util.List;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.Common;
import org.jetbrains.annotations.NotNull;

/**
 * Links the widgets named in a widget's create and edit options to their widget files.
 */
public class WidgetReferenceContributor extends PsiReferenceContributor {

    @Override
    public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
        registrar.registerReferenceProvider(Holder.WIDGET_REF_PATTERN, new WidgetReferenceProvider());
    }

    /**
     * Shared with WidgetReferenceProvider and WidgetReferenceInspection, so references and warnings
     * cover the same values.
     */
    public static class Holder {

        /**
         * Matches the widget value of options.create and options.edit in .widget.json files, the
         * properties JWidget.getOptionsCreateEditWidgetProperties collects.
         */
        public static final PsiElementPattern.Capture<JsonValue> WIDGET_REF_PATTERN =
                Common.createPropertyValuePattern(List.of(JWidget.WIDGET.getName()), ".widget.json")
                        .and(Common.createPropertyValuePatternByParent(
                                List.of(JWidget.OPTIONS_CREATE.getName(), JWidget.OPTIONS_EDIT.getName()),
                                ".widget.json"
                        ));
    }

}
