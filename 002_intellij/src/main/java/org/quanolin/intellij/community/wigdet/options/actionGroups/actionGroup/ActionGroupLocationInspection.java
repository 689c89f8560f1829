/*
 * Flags an actionGroups property that sits anywhere but directly under options in a .widget.json
 * file, and offers a fix that moves it there. buildVisitor returns a visitor that checks JSON
 * objects whose nearest enclosing property is named actionGroups, and isInOptionals decides
 * whether that property's own nearest enclosing property is options. Each problem marks the key
 * name and carries a Fix record holding the file, the misplaced property and the message. applyFix
 * copies the property into options, creating options after the last top-level property when it is
 * missing, then deletes the original and reformats the file.
 */
package org.quanolin.intellij.community.wigdet.options.actionGroups.actionGroup;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.JsonElementGenerator;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.common.util.QuickFixUtils;
import org.jetbrains.annotations.NotNull;

/**
 * ActionGroups property must be located in Options property of your Widget
 */
public class ActionGroupLocationInspection extends LocalInspectionTool {
	/**
	 * Matched against sibling text to find the separator that must go with the deleted property.
	 */
	private static final String COMMA = ",";

	@Override
	@NotNull
	public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
		final PsiFile file = holder.getFile();
		if (file instanceof JsonFile) {
			final JsonFile jsonFile = (JsonFile) file;
			// Files not ending in .widget.json, or not inside any module, get the empty visitor,
			// so nothing in them is checked.
			if (!file.getName().endsWith(".widget.json")) {
				return PsiElementVisitor.EMPTY_VISITOR;
			}

			final Project project = file.getProject();
			final Module module = ModuleUtilCore.findModuleForPsiElement(file);
			if (module == null) {
				return PsiElementVisitor.EMPTY_VISITOR;
			}

			return new JsonElementVisitor() {
				@Override
				public void visitObject(@NotNull final JsonObject o) {
					// The object counts as the value of actionGroups when its nearest enclosing
					// property has that name; isInOptionals then looks one property further out.
					final JsonProperty actionGroups = JsonFacade.getParentOfType(o, JsonProperty.class, true);
					if (actionGroups != null
							&& JWidget.ACTION_GROUP_KEY.getName().equals(actionGroups.getName())) {
						if (!isInOptionals(o)) {
							final InspectionManager manager = InspectionManager.getInstance(project);
							final String errorMsg =
									"\"" +
											JWidget.ACTION_GROUP_KEY.getName() +
											"\" must be inside \"" +
											JWidget.OPTIONS.getName() +
											"\""
									;
							// The descriptor is anchored on the whole file, so the range is
							// file-absolute; taking the text offset as the key's opening quote, +1
							// skips it. Example: a key at offset 40 with the 12-character name
							// actionGroups gives 41 to 53, the name without quotes.
							holder.registerProblem(
									manager.createProblemDescriptor(
											jsonFile,
											new TextRange(
													actionGroups.getTextOffset() + 1,
													actionGroups.getTextOffset() + actionGroups.getName().length() + 1
											),
											errorMsg,
											ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
											true,
											new Fix(jsonFile, actionGroups, errorMsg)
									)
							);
						}
					}
					// Hands the object on to the base visitor's default handling after the check.
					super.visitObject(o);
				}
			};
		}
		return PsiElementVisitor.EMPTY_VISITOR;
	}

	/**
	 * @return true if actionGroups is inside any Widget's Options
	 */
	public static boolean isInOptionals(@NotNull JsonObject actionGroups) {
		// From the visitor, the parent is the actionGroups property itself, so the search finds
		// the next property outward; only that nearest one is compared with options.
		if (actionGroups.getParent() != null) {
			final JsonProperty parent = JsonFacade.getParentOfType(actionGroups.getParent(), JsonProperty.class, true);
			if (parent != null) {
				return JWidget.OPTIONS.getName().equals(parent.getName());
			}
		}
		// An object with no parent or no enclosing property counts as outside options.
		return false;
	}

	private record Fix(JsonFile jsonFile, JsonProperty actionGroups, String errorMsg) implements LocalQuickFix {

		@Override
		public boolean availableInBatchMode() {
			// The move is offered only from the editor, not in batch inspection runs.
			return false;
		}

		@Override
		@NotNull
		public String getName() {
			return errorMsg + ". Move actionGroups";
		}

		@Override
		@IntentionFamilyName
		@NotNull
		public String getFamilyName() {
			return errorMsg + ". Move actionGroups";
		}

		@Override
		public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
			final JsonObject topLevelObject = JsonFacade.getTopLevelObject(jsonFile);
			final JsonObject options = JsonFacade.safeGetPropertyValueOfType(topLevelObject, JWidget.OPTIONS);
			final JsonElementGenerator json = new JsonElementGenerator(project);
			// The replacement elements are built from the property's text before the write block:
			// a new object holding it, and an options property whose value is that object's text.
			final JsonObject actionGroupsObj = json.createObject(actionGroups.getText());
			final JsonProperty optionsProp = json.createProperty(JWidget.OPTIONS.getName(),
					actionGroupsObj.getText())
					;

			// Edits run with the formatter disabled; the whole file is reformatted once
			// afterwards.
			CodeStyleManager.getInstance(project).performActionWithFormatterDisabled((Runnable) () -> {
				if (topLevelObject != null) {
					if (options == null) {
						if (!topLevelObject.getPropertyList().isEmpty()) {
							// The new options goes after the last top-level property; the comma is
							// then added before what is now the last property, the new one, so it
							// separates it from the old last. With no top-level properties nothing
							// is inserted.
							topLevelObject.addAfter(
									optionsProp,
									topLevelObject.getPropertyList().get(topLevelObject.getPropertyList().size() - 1)
							);
							topLevelObject.addBefore(
									json.createComma(),
									topLevelObject.getPropertyList().get(topLevelObject.getPropertyList().size() - 1)
							);
						}
					}
					else {
						if (options.getPropertyList().isEmpty()) {
							// An empty options object is replaced as a whole by the new object
							// holding the copied property.
							options.replace(actionGroupsObj);
						}
						else {
							// Otherwise the copy goes in front of the first entry, and the comma
							// follows that copy, which is now the first property.
							options.addBefore(actionGroups, options.getPropertyList().get(0));
							options.addAfter(json.createComma(), options.getPropertyList().get(0));
						}
					}
					// The original is deleted only after it has been copied, because insertion
					// reads from it. A directly following comma is removed with it, else the comma
					// before it, when it was the last property.
					final PsiElement nextSibling = actionGroups.getNextSibling();
					final PsiElement previous = PsiTreeUtil.skipWhitespacesBackward(actionGroups);
					if (nextSibling != null && nextSibling.getText().equals(COMMA)) {
						nextSibling.delete();
					} else if (previous != null && previous.getText().equals(COMMA)) {
						previous.delete();
					}
					actionGroups.delete();
				}
			});

			CodeStyleManager.getInstance(project).reformat(this.jsonFile.getContainingFile());

			QuickFixUtils.safeDoPostponedOperationsIfPossible(project, actionGroupsObj);
		}
	}
}
