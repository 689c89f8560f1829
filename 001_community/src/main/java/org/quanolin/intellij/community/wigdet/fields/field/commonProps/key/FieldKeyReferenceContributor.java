/*
 * Marks which JSON string values in files matched with the ".widget.json" suffix get field-key
 * references, and hands them to FieldKeyReferenceProvider. The contributor registers one provider
 * against one combined pattern built in the nested Holder class, and the pattern is assembled once
 * from Common helper factories fed with JWidget names.
 */
package org.quanolin.intellij.community.wigdet.fields.field.commonProps.key;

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
 * Registered contributor whose only job is binding the shared pattern to a fresh
 * FieldKeyReferenceProvider.
 */
public class FieldKeyReferenceContributor extends PsiReferenceContributor {

    @Override
    public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
        // Only string literals are given references by the provider, so other JsonValue kinds the
        // pattern admits end up with an empty reference array.
        registrar.registerReferenceProvider(Holder.WIDGET_DTO_FIELD_REF_PATTERN, new FieldKeyReferenceProvider());
    }

    /**
     * Keeps the pattern in a static field so it is built once and can be reused by other code
     * through Holder.
     */
    public static class Holder {
        /**
         * Three alternatives are joined with or: values of the listed JWidget field-key
         * properties, values of properties selected by the "FieldKey" postfix helper, and values
         * under the OPTIONS parent helper. The first two each subtract the same four contexts with
         * andNot: a FIELDS sibling, a LAYOUT_ROWS_COLS parent, a SHOW_CONDITION parent and OPTIONS
         * at any level. Because of the or, a value accepted by the third alternative matches even
         * where the OPTIONS exclusion rejects it in the first two.
         */
        public static final ElementPattern<JsonValue> WIDGET_DTO_FIELD_REF_PATTERN = StandardPatterns.or(
            Common
                .createPropertyValuePattern(
                    List.of(
                        JWidget.FIELDS_KEY.getName(),

                        JWidget.FIELDS_BG_COLOR_KEY.getName(),
                        JWidget.FIELDS_DISPLAYED_KEY.getName(),

                        JWidget.FIELDS_ASSOCIATE_FIELD_KEY.getName(),

                        JWidget.FIELDS_FILE_ID_KEY.getName(),

                        JWidget.CUSTOM_FIELDS_KEY.getName()
                    ),
                    ".widget.json"
                )
                .andNot(
                    Common
                        .createPropertyValuePatternBySibling(

                            JWidget.FIELDS.getName(),
                            ".widget.json"
                        )
                )
                .andNot(
                    Common
                        .createPropertyValuePatternByParent(

                            List.of(JWidget.LAYOUT_ROWS_COLS.getName()),
                            ".widget.json"
                        )
                )
                .andNot(
                    Common
                        .createPropertyValuePatternByParent(
                            List.of(JWidget.SHOW_CONDITION.getName()),
                            ".widget.json"
                        )
                )
                .andNot(
                    Common.createPropertyValuePatternByNameParentAnyLevel(

                        List.of(JWidget.OPTIONS.getName()),
                        ".widget.json"
                    )
                ),

            Common.createPropertyValuePatternWithPostfix(
                    List.of("FieldKey"),
                    ".widget.json"
                )
                .andNot(
                    Common
                        .createPropertyValuePatternByParent(
                            List.of(JWidget.LAYOUT_ROWS_COLS.getName()),
                            ".widget.json"
                        )
                )
                .andNot(
                    Common
                        .createPropertyValuePatternByParent(
                            List.of(JWidget.SHOW_CONDITION.getName()),
                            ".widget.json"
                        )
                )
                .andNot(
                    Common
                        .createPropertyValuePatternBySibling(
                            JWidget.FIELDS.getName(),
                            ".widget.json"
                        )
                )
                .andNot(
                    Common.createPropertyValuePatternByNameParentAnyLevel(
                        List.of(JWidget.OPTIONS.getName()),
                        ".widget.json"
                    )
                ),

            Common.createPropertyValuePatternByParent(
                List.of(JWidget.OPTIONS.getName()),
                ".widget.json"
            )
        );
    }


}
