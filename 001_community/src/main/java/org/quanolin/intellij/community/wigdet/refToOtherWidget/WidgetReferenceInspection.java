/*
 * Links widget-name values in files ending in ".widget.json" to the widgets they name, and flags
 * values that match no widget. The visitor is built once per file; it needs both a JSON file of
 * that name and a module, or it does nothing. For each property whose value fits the shared
 * widget-reference pattern, it strips the quotes and asks JWidget for a match. If none is found,
 * it registers a problem over the text between the quotes. The attached Fix clears the value and
 * offers autocompletion in its place.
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
	public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
		final PsiFile psiFile = holder.getFile();
		// Any other file gets the empty visitor, so this inspection never reports anything there.
		if (!(psiFile instanceof JsonFile) || !psiFile.getName().endsWith(".widget.json")) {
			return PsiElementVisitor.EMPTY_VISITOR;
		}
		Project project = psiFile.getProject();
		Module module = ModuleUtilCore.findModuleForPsiElement(psiFile);
		// Widget lookup is done per module, so a file outside any module cannot be checked and is
		// skipped.
		if (module == null) {
			return PsiElementVisitor.EMPTY_VISITOR;
		}

		return new JsonElementVisitor() {
			@Override
			public void visitProperty(@NotNull JsonProperty property) {
				// Only values accepted by the pattern in WidgetReferenceContributor.Holder count
				// as widget references, the same test the reference provider uses.
				if (property.getValue() != null
						&& WidgetReferenceContributor.Holder.WIDGET_REF_PATTERN.accepts(property.getValue())
						&& property.getValue().getText() != null) {
					// Every double quote is removed, so the JSON literal "header" becomes the name
					// header.
					String widgetNameFromProperty = property.getValue().getText().replace("\"", "");
					final Optional<? extends PsiNamedElement> link =
							JWidget.getLinkAndAutocompletionByWidgetName(widgetNameFromProperty, project, module).getFirst();
					// Only the resolved link in the pair is used here; the completion list is
					// ignored, and an empty link means no widget has this name.
					if (link.isEmpty()) {
						InspectionManager manager = InspectionManager.getInstance(project);
						// The range skips the opening quote: for "header" (8 characters with
						// quotes) the name has length 6, giving range 1 to 7 and underlining just
						// header.
						holder.registerProblem(manager.createProblemDescriptor(
								property.getValue(),
								new TextRange(1, widgetNameFromProperty.length() + 1),
								"Incorrect value. Use autocomplete to provide correct one",
								ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
								true,
								new Fix()
						));
					}
				}
				// Calling super keeps the visitor's default handling after this check.
				super.visitProperty(property);
			}
		};
	}

	private static final class Fix implements LocalQuickFix {
		@Override
		public boolean availableInBatchMode() {
			// The fix empties the value and leaves the choice of a new one to autocompletion, so
			// it is kept out of batch runs.
			return false;
		}

		@Override
		public @NotNull String getName() {
			return "Select value with autocompletion";
		}

		@Override
		public @NotNull
		@IntentionFamilyName String getFamilyName() {
			return "Select value with autocompletion";
		}

		@Override
		public void applyFix(@NotNull Project project, @NotNull final ProblemDescriptor descriptor) {
			// The descriptor's element is the property value registered above, so it is this
			// literal that gets cleared.
			QuickFixUtils.clearJsonStringLiteralValueAndInvokeAutoCompliteIfPossible(project, descriptor.getPsiElement());
		}
	}
}
