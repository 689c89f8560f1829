package org.quanolin.intellij.community.wigdet.options.layout;

import com.intellij.json.psi.JsonValue;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;

import java.util.List;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.Common;
import org.jetbrains.annotations.NotNull;

/**
 * Links the fieldKey values of a widget's layout to the widget's own fields.
 */
public class LayoutFieldKeyReferenceContributor extends PsiReferenceContributor {

    @Override
    public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
        registrar.registerReferenceProvider(Holder.LAYOUT_FIELD_REF_PATTERN, new LayoutFieldKeyReferenceProvider());
    }

    /**
     * Shared with the layout rename processor and the inlay hints.
     */
    public static class Holder {

        /**
         * Matches the value of fieldKey in the cols objects of options.layout.rows in .widget.json
         * files, the values FieldKeyReferenceContributor leaves out.
         */
        public static final PsiElementPattern.Capture<JsonValue> LAYOUT_FIELD_REF_PATTERN =
                Common.createPropertyValuePattern(List.of(JWidget.LAYOUT_ROWS_COLS_FIELD_KEY.getName()), ".widget.json")
                        .and(Common.createPropertyValuePatternByParent(List.of(JWidget.LAYOUT_ROWS_COLS.getName()), ".widget.json"));
    }

}
