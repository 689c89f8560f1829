/*
 * Attaches ActionKeyReferenceProvider to JSON values in .widget.json files that name an action.
 * ActionInspection reuses the same pattern, so links, completion and the missing-action warning
 * cover the same fields.
 */
package org.quanolin.intellij.community.wigdet.options.actionGroups.action;

import com.intellij.json.psi.JsonValue;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceRegistrar;

import java.util.List;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.Common;
import org.jetbrains.annotations.NotNull;

public class ActionKeyReferenceContributor extends PsiReferenceContributor {


	@Override
	public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
		registrar.registerReferenceProvider(Holder.ACTION_FIELD_REF_PATTERN, new ActionKeyReferenceProvider());
	}

	public static class Holder {

		/**
		 * Matches any of four cases: an element of the include array, a value under the exclude
		 * key located by its parent, the default save action value, and an actions value that also
		 * sits under the options buttons key.
		 */
		@SuppressWarnings("unchecked")
		public static final ElementPattern<JsonValue> ACTION_FIELD_REF_PATTERN =
				StandardPatterns.or(
						Common.createArrayPropertyValue(List.of(JWidget.INCLUDE_ACTION_OR_ACTION_GROUP_KEY.getName()), ".widget.json"),
						Common.createArrayPropertyValuePatternByParent(List.of(JWidget.EXCLUDE_ACTION_OR_ACTION_GROUP_KEY.getName()), ".widget.json"),
						Common.createPropertyValuePattern(List.of(JWidget.DEFAULT_SAVE_ACTION_FIELD_KEY.getName()), ".widget.json"),
						Common.createPropertyValuePattern(List.of(JWidget.ACTIONS_KEY.getName()), ".widget.json")
								.and(Common.createPropertyValuePatternByParent(List.of(JWidget.OPTIONS_BUTTONS.getName()), ".widget.json"))
				);
	}

}
