package org.quanolin.intellij.community.wigdet.fields.field.type.time;

import com.intellij.json.psi.JsonValue;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;

import java.util.List;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.Common;
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType;
import org.jetbrains.annotations.NotNull;

/**
 * Offers the TimeFormatVariant formats for the format value of time fields.
 */
public class TimeFormatContributor extends PsiReferenceContributor {

    @Override
    public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
        registrar.registerReferenceProvider(Holder.TIME_FIELD_PATTERN, new TimeFormatReferenceProvider());
    }

    /**
     * Shared with the inlay hints, which show the example of the chosen format.
     */
    public static class Holder {

        /**
         * Matches the format value of a field object in .widget.json files whose type is time or
         * timeWithFormat.
         */
        public static final PsiElementPattern.Capture<JsonValue> TIME_FIELD_PATTERN =
                Common.createPropertyValuePattern(List.of(JWidget.FIELDS_FORMAT.getName()), ".widget.json")
                        .and(Common.createPropertyValuePatternBySibling(
                                JWidget.FIELDS_TYPE.getName(),
                                List.of(
                                        StandardFieldType.time.getJ2eeTemplateKeyPrefix(),
                                        StandardFieldType.timeWithFormat.getJ2eeTemplateKeyPrefix()
                                ),
                                ".widget.json"
                        ));
    }

}
