package org.quanolin.intellij.community.view.widgets.widgetname;

import com.intellij.json.psi.JsonValue;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;

import java.util.List;

import org.quanolin.intellij.community.common.conf.JView;
import org.quanolin.intellij.community.common.util.Common;
import org.jetbrains.annotations.NotNull;

/**
 * Links the widgetName values of a view to the widget files of the same name.
 */
public class ViewWidgetNameReferenceContributor extends PsiReferenceContributor {

    @Override
    public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
        registrar.registerReferenceProvider(Holder.VIEW_WIDGET_NAME_REF_PATTERN, new ViewWidgetNameReferenceProvider());
    }

    public static class Holder {

        /**
         * Matches the value of widgetName in the objects of the widgets array of .view.json files.
         */
        public static final PsiElementPattern.Capture<JsonValue> VIEW_WIDGET_NAME_REF_PATTERN =
                Common.createPropertyValuePattern(List.of(JView.WIDGETS_WIDGET_NAME.getName()), ".view.json")
                        .and(Common.createPropertyValuePatternByParent(List.of(JView.WIDGETS.getName()), ".view.json"));
    }

}
