/*
 * Flags action names in widget JSON files that resolve to neither an action nor an action group,
 * and offers a quick fix that generates the missing action. buildVisitor captures the manager,
 * project and module once. For each matching string literal it asks ActionKeyReferenceProvider and
 * ActionGroupKeyReferenceProvider for a target. A warning with a Fix attached is registered only
 * when both lookups come back empty, and the Fix runs AddCustomOrStandardActionGenerator on the
 * flagged literal.
 */
package org.quanolin.intellij.community.wigdet.options.actionGroups.action;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

import java.util.Optional;

import org.quanolin.intellij.community.common.util.JavaFacade;
import org.quanolin.intellij.community.wigdet.options.actionGroups.action.generator.AddCustomOrStandardActionGenerator;
import org.quanolin.intellij.community.wigdet.options.actionGroups.actionGroup.ActionGroupKeyReferenceProvider;
import org.jetbrains.annotations.NotNull;

public final class ActionInspection extends LocalInspectionTool {

	@Override
	public @NotNull String getShortName() {
		return "ActionInspection";
	}

	@Override
	public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
		InspectionManager manager = holder.getManager();
		Project project = holder.getProject();
		Module module = ModuleUtil.findModuleForPsiElement(holder.getFile());
		// Both lookups need a module, so a file outside any module gets a visitor that reports
		// nothing.
		if (module == null) {
			return PsiElementVisitor.EMPTY_VISITOR;
		}

		return new PsiElementVisitor() {
			@Override
			public void visitElement(@NotNull PsiElement leaf) {
				// The visitor acts on a leaf token and inspects its parent string literal. It does
				// so only when that literal sits in one of the fields matched by the pattern
				// shared with the reference contributor.
				if (leaf instanceof LeafPsiElement &&
						leaf.getParent() instanceof JsonStringLiteral element &&
						ActionKeyReferenceContributor.Holder.ACTION_FIELD_REF_PATTERN.accepts(element)) {
					Optional<? extends PsiElement> first = ActionKeyReferenceProvider.getLinkAndAutocompletionByActionName(
							element, project, module).getFirst();
					Optional<? extends PsiElement> second = ActionGroupKeyReferenceProvider.getLinkAndAutocompletionByActionGroupName(
							element, project, module).getFirst();

					boolean noSuchActionFound = first.isEmpty() && second.isEmpty();
					if (noSuchActionFound) {
						// The range starts at 1 to skip the opening quote. For the value save it
						// covers offsets 1 to 5, the text between the quotes.
						holder.registerProblem(
								manager.createProblemDescriptor(
										element,
										new TextRange(1, element.getValue().length() + 1),
										"Action/ActionGroup was not found. If the action exists, download the sources and documentation of the project",
										ProblemHighlightType.WARNING,
										true,
										new Fix()
								)
						);
					}
				}
			}
		};
	}

	/**
	 * Quick fix offered with the warning; it is excluded from batch runs and shows an empty
	 * preview.
	 */
	record Fix() implements LocalQuickFix {

		@Override
		public boolean availableInBatchMode() {
			return false;
		}

		@Override
		public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
			return IntentionPreviewInfo.EMPTY;
		}

		@Override
		public @NotNull String getName() {
			return "Add an action";
		}

		@Override
		public @IntentionFamilyName @NotNull String getFamilyName() {
			return "Undefined";
		}

		@Override
		public void applyFix(@NotNull Project prj, @NotNull ProblemDescriptor descriptor) {
			// The descriptor's element is the literal the problem was registered on, which is why
			// the cast to JsonStringLiteral holds. The generator runs inside
			// JavaFacade.withPrettyException with the project and a null second argument.
			JavaFacade.withPrettyException(
					prj,
					null,
					() -> new AddCustomOrStandardActionGenerator(prj, (JsonStringLiteral) descriptor.getPsiElement()).createAction()
			);
		}
	}

}
