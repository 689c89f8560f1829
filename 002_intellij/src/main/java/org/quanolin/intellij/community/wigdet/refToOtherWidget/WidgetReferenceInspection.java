/*
 * Flags string values in ".widget.json" files that match the widget reference pattern but resolve
 * to no known widget in the file's module, and offers a quick fix for each one. The visitor is
 * built only for JSON files with that suffix that belong to a module; any other file gets the
 * empty visitor, so nothing is checked. Matching and resolution use the same pattern and the same
 * JWidget lookup as the reference provider, so the inspection flags exactly the values that
 * provider leaves unresolved.
 */
package org.quanolin.intellij.community.wigdet.refToOtherWidget;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;

import java.util.Optional;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.QuickFixUtils;
import org.jetbrains.annotations.NotNull;

public class WidgetReferenceInspection extends LocalInspectionTool {

	@Override
	public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
		PsiFile file = holder.getFile();
		if (!(file instanceof JsonFile)) return PsiElementVisitor.EMPTY_VISITOR;
		if (!file.getName().endsWith(".widget.json")) return PsiElementVisitor.EMPTY_VISITOR;
		Project project = file.getProject();
		Module module = ModuleUtilCore.findModuleForPsiElement(file);
		// The widget lookup is scoped to a module, so files outside any module cannot be checked.
		if (module == null) return PsiElementVisitor.EMPTY_VISITOR;
		return new JsonElementVisitor() {
			@Override
			public void visitProperty(@NotNull JsonProperty property) {

				// Report widget references that do not resolve to any known widget
				if (property.getValue() != null
						&& WidgetReferenceContributor.Holder.WIDGET_REF_PATTERN.accepts(
						property.getValue())
						&& property.getValue().getText() != null
				) {
					// All quote characters are removed, so the literal "header" becomes header,
					// with length 6.
					String widgetNameFromProperty = property.getValue().getText().replace("\"", "");
					Optional<? extends PsiNamedElement> link = JWidget.getLinkAndAutocompletionByWidgetName(widgetNameFromProperty, project, module).getFirst();
					if (link.isEmpty()) {
						InspectionManager manager = InspectionManager.getInstance(project);
						// The range starts at 1 to skip the opening quote; for "header" it is 1 to
						// 7, covering only the six letters inside the literal.
						holder.registerProblem(manager.createProblemDescriptor(property.getValue(),
								new TextRange(1, widgetNameFromProperty.length() + 1),
								"Incorrect value. Use autocomplete to provide correct one",
								ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
								true, new Fix()));
					}
				}

				// Calling super keeps the default traversal of the property.
				super.visitProperty(property);
			}
		};
	}

	/**
	 * The quick fix registered for each unresolved reference; it acts on the string literal passed
	 * to the problem descriptor.
	 */
	private static final class Fix implements LocalQuickFix {

		@Override
		public boolean availableInBatchMode() {
			// Returning false offers the fix only interactively, never when the inspection runs in
			// batch mode.
			return false;
		}

		@Override
		public @NotNull String getName() {
			return "Select value with autocompletion";
		}

		@Override
		public @NotNull @IntentionFamilyName String getFamilyName() {
			return "Select value with autocompletion";
		}

		@Override
		public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
			// The descriptor's element is the property value registered above, which is the
			// literal that gets cleared.
			QuickFixUtils.clearJsonStringLiteralValueAndInvokeAutoCompliteIfPossible(project, descriptor.getPsiElement());
		}

	}

}
