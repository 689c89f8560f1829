package org.quanolin.intellij.community.wigdet.fields.field.type.picklist.pickmap;

import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;

import java.util.List;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.BcUtil;
import org.quanolin.intellij.community.common.util.Common;
import org.jetbrains.annotations.NotNull;

/**
 * Links the entries of a field's pickMap in widget JSON files: each entry's name to a field of the
 * widget's bc, and its value to a field of the pick-list's popup bc.
 */
public class PickMapReferenceContributor extends PsiReferenceContributor {

    @Override
    public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
        registrar.registerReferenceProvider(Holder.PICK_MAP_NAME_REF_PATTERN, new PickMapReferenceProvider(BcUtil::getNearestBc));
        registrar.registerReferenceProvider(Holder.PICK_MAP_VALUE_REF_PATTERN, new PickMapReferenceProvider(BcUtil::getNearestPopupBc));
    }

    public static class Holder {

        /**
         * Values of the properties directly inside a pickMap object of a .widget.json file.
         */
        public static final PsiElementPattern.Capture<JsonValue> PICK_MAP_VALUE_REF_PATTERN =
                Common.createPropertyValuePatternByParent(List.of(JWidget.PICK_MAP.getName()), ".widget.json");

        /**
         * Names of the same properties. A value with the same text as its name is left to the value
         * pattern.
         */
        public static final PsiElementPattern.Capture<JsonStringLiteral> PICK_MAP_NAME_REF_PATTERN =
                Common.createPropertyNamePatternByParent(List.of(JWidget.PICK_MAP.getName()), ".widget.json")
                        .andNot(PICK_MAP_VALUE_REF_PATTERN);
    }

}
