package org.quanolin.intellij.community.wigdet.options.actionGroups.actionGroup;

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
 * Links action group keys of widget files to their addGroup(..) calls in the Java service of the
 * widget's bc.
 */
public class ActionGroupKeyReferenceContributor extends PsiReferenceContributor {

    @Override
    public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
        registrar.registerReferenceProvider(Holder.ACTION_GROUP_REF_PATTERN, new ActionGroupKeyReferenceProvider());
    }

    public static class Holder {

        /**
         * Matches the string items of the include and exclude arrays in .widget.json files. These
         * hold action keys and action group keys alike, so the same values also get the action
         * references.
         */
        @SuppressWarnings("unchecked")
        public static final ElementPattern<JsonValue> ACTION_GROUP_REF_PATTERN =
                StandardPatterns.or(
                        Common.createArrayPropertyValue(List.of(JWidget.ACTION_GROUPS_INCLUDE.getName()), ".widget.json"),
                        Common.createArrayPropertyValuePatternByParent(List.of(JWidget.EXCLUDE_ACTION_OR_ACTION_GROUP_KEY.getName()), ".widget.json")
                );
    }

}
