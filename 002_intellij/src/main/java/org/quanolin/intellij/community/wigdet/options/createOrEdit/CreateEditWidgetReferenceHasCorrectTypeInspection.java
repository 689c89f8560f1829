/*
 * Warns when a create/edit widget reference under options in a .widget.json file names a widget
 * whose type does not end in "Form". checkFile accepts only JSON widget files inside a module and
 * collects descriptors through check. check takes the properties from
 * JWidget.getOptionsCreateEditWidgetProperties, skips those without a non-empty string value,
 * looks up the named widget with JWidget.getWidgetByName in a scope built by SearchScopeUtil, and
 * reports the value when no type comes back or the type lacks the suffix. The attached Fix clears
 * the value and asks for autocompletion.
 */
package org.quanolin.intellij.community.wigdet.options.createOrEdit;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import com.intellij.util.SmartList;

import java.util.List;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.QuickFixUtils;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateEditWidgetReferenceHasCorrectTypeInspection extends LocalInspectionTool {

	/**
	 * Only the end of the type is compared: a type such as "EditForm" passes, "FormEdit" does not.
	 */
	private static final String VALID_OPTIONS_CREATE_EDIT_WIDGET_TYPE_FAMILY = "Form";

	@Override
	public ProblemDescriptor @Nullable [] checkFile(
			@NotNull PsiFile file,
			@NotNull InspectionManager manager,
			boolean isOnTheFly
	) {
		if (!(file instanceof JsonFile)) {
			return ProblemDescriptor.EMPTY_ARRAY;
		}
		if (!file.getName().endsWith(".widget.json")) {
			return ProblemDescriptor.EMPTY_ARRAY;
		}

		final Project project = file.getProject();
		final Module module = ModuleUtil.findModuleForPsiElement(file);
		if (module == null) {
			return ProblemDescriptor.EMPTY_ARRAY;
		}

		// SmartList keeps the list small in the usual case of no or one problem.
		final List<ProblemDescriptor> descriptors = new SmartList<>();
		check(manager, descriptors, (JsonFile) file, module, project);

		return descriptors.toArray(ProblemDescriptor.EMPTY_ARRAY);
	}

	private void check(
			@NotNull InspectionManager manager,
			List<ProblemDescriptor> descriptors,
			@NotNull JsonFile jsonFile,
			@NotNull Module module,
			@NotNull Project project
	) {
		final List<JsonProperty> jsonProperties = JWidget.getOptionsCreateEditWidgetProperties(jsonFile);
		jsonProperties.stream()
				.filter(property -> !isPropertyValueEmpty(property))
				.filter(property -> {
					// All quote characters are stripped to get the name, so the literal "orders"
					// becomes orders.
					final String widgetName = property.getValue().getText().replaceAll("\"", "");
					// An unresolved widget passes null into getWidgetType; whenever the type comes
					// back null the property is reported.
					final String type = JWidget.getWidgetType(
							JWidget.getWidgetByName(
									widgetName,
									SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, project),
									project,
									module
							).orElse(null)
					);
					return type == null || !type.endsWith(VALID_OPTIONS_CREATE_EDIT_WIDGET_TYPE_FAMILY);
				})
				.forEach(property -> {
					final String widgetNameFromProperty = property.getValue().getText().replaceAll("\"", "");
					// The range is relative to the value literal: offset 1 skips the opening
					// quote, so "orders" (6 characters) gives 1 to 7, covering just the name.
					descriptors.add(manager.createProblemDescriptor(property.getValue(),
							new TextRange(1, widgetNameFromProperty.length() + 1),
							"Invalid widget type."
									+ " The type is expected to have family (e.g. postfix) \""
									+ VALID_OPTIONS_CREATE_EDIT_WIDGET_TYPE_FAMILY
									+ "\"",
							ProblemHighlightType.WARNING,
							true, new Fix())
					);
				});
	}

	private boolean isPropertyValueEmpty(@NotNull JsonProperty property) {
		// Missing and non-string values count as empty, so they are neither looked up nor
		// reported.
		if (property.getValue() == null || !(property.getValue() instanceof JsonStringLiteral)) {
			return true;
		}

		final String value = property.getValue().getText();

		// The text includes the quotes, so an empty JSON string reads as two quote characters.
		return value.isEmpty() || value.equals("\"\"");
	}

	private static final class Fix
			implements LocalQuickFix {

		@Override
		public boolean availableInBatchMode() {
			return false;
		}

		@NotNull
		@Override
		public String getName() {
			return "Select value with autocompletion";
		}

		@IntentionFamilyName
		@NotNull
		@Override
		public String getFamilyName() {
			return "Select value with autocompletion";
		}

		@Override
		public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
			// Works on the element the descriptor points at, which check sets to the property's
			// value literal.
			QuickFixUtils.clearJsonStringLiteralValueAndInvokeAutoCompliteIfPossible(project, descriptor.getPsiElement());
		}
	}
}
