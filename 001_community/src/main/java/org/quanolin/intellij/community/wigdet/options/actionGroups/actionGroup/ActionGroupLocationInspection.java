/*
 * Flags, in files named *.widget.json, an action-group property that is not nested directly under
 * the options property, and offers a quick fix that moves it there. buildVisitor filters by file
 * type, name and module, then checks each JSON object whose enclosing property has the
 * action-group key. isInOptionals decides placement by looking one property level above that
 * property. The Fix record captures the file, the misplaced property and the message. applyFix
 * edits the PSI with the formatter disabled, deletes the original property, then reformats the
 * file and flushes postponed operations.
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

public class ActionGroupLocationInspection extends LocalInspectionTool {
    private static final String COMMA = ",";


    /**
     * Only the property found above the object's own property counts, so an action group nested
     * deeper inside options (options > x > actionGroups) still returns false; an object with no
     * parent also returns false.
     */
    public static boolean isInOptionals(@NotNull JsonObject actionGroups) {
        if (actionGroups.getParent() != null) {
            JsonProperty parent = JsonFacade.getParentOfType(actionGroups.getParent(), JsonProperty.class, true);
            if (parent != null) {
                return JWidget.OPTIONS.getName().equals(parent.getName());
            }
        }
        return false;
    }


    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        PsiFile file = holder.getFile();

        if (file instanceof JsonFile) {
            JsonFile jsonFile = (JsonFile) file;

            // Only widget files are checked; any other JSON file gets the empty visitor.
            if (!file.getName().endsWith(".widget.json")) {
                return PsiElementVisitor.EMPTY_VISITOR;
            }

            Project project = file.getProject();
            Module module = ModuleUtilCore.findModuleForPsiElement(file);
            if (module == null) {
                return PsiElementVisitor.EMPTY_VISITOR;
            }

            return new JsonElementVisitor() {
                @Override
                public void visitObject(@NotNull JsonObject o) {
                    // The nearest enclosing property of the visited object; when its name is the
                    // action-group key, the object is that group's value.
                    JsonProperty actionGroups = JsonFacade.getParentOfType(o, JsonProperty.class, true);
                    if (actionGroups != null
                            && JWidget.ACTION_GROUP_KEY.getName().equals(actionGroups.getName())
                            && !ActionGroupLocationInspection.isInOptionals(o)) {

                        InspectionManager manager = InspectionManager.getInstance(project);

                        String errorMsg =
                                "\"" + JWidget.ACTION_GROUP_KEY.getName() + "\"" + " must be inside "
                                        + "\"" + JWidget.OPTIONS.getName() + "\"";

                        // Offsets are file-absolute because the descriptor is built on jsonFile;
                        // +1 skips the key's opening quote, so a 12-character key at offset 10 is
                        // highlighted over 11..23.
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
                    super.visitObject(o);
                }
            };
        }
        return PsiElementVisitor.EMPTY_VISITOR;
    }


    /**
     * Holds PSI captured when the problem was registered; applyFix edits these elements directly.
     */
    private record Fix(JsonFile jsonFile, JsonProperty actionGroups, String errorMsg) implements LocalQuickFix {

        @Override
        public boolean availableInBatchMode() {
            // Offered only from the editor, never in batch runs.
            return false;
        }

        @Override
        public @NotNull
        String getName() {
            return errorMsg + ". Move actionGroups";
        }

        @Override
        public @IntentionFamilyName
        @NotNull
        String getFamilyName() {
            return errorMsg + ". Move actionGroups";
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // The top-level object and any existing options value are looked up again when the fix
            // runs, not at registration time.
            JsonObject topLevelObject = JsonFacade.getTopLevelObject(jsonFile);
            JsonObject options = JsonFacade.safeGetPropertyValueOfType(topLevelObject, JWidget.OPTIONS);

            JsonElementGenerator json = new JsonElementGenerator(project);
            // The property's text is parsed into an object, and that object's text becomes the
            // value of a new options property.
            JsonObject actionGroupsObj = json.createObject(actionGroups.getText());
            JsonProperty optionsProp = json.createProperty(JWidget.OPTIONS.getName(), actionGroupsObj.getText());

            CodeStyleManager.getInstance(project).performActionWithFormatterDisabled(() -> {
                if (topLevelObject != null) {
                    // With no options present, the new property goes after the last member, and
                    // then a comma is added before the new last member, separating it from the
                    // previous one.
                    if (options == null) {
                        if (!topLevelObject.getPropertyList().isEmpty()) {
                            topLevelObject.addAfter(optionsProp, topLevelObject.getPropertyList()
                                    .get(topLevelObject.getPropertyList().size() - 1));
                            topLevelObject.addBefore(json.createComma(), topLevelObject.getPropertyList()
                                    .get(topLevelObject.getPropertyList().size() - 1));
                        }
                    } else {
                        if (options.getPropertyList().isEmpty()) {
                            // An empty options object is replaced wholesale by the generated
                            // object.
                            options.replace(actionGroupsObj);
                        } else {
                            // A copy of the original property becomes the first member, and the
                            // comma is then placed after it, since get(0) now returns the copy.
                            options.addBefore(actionGroups, options.getPropertyList().get(0));
                            options.addAfter(json.createComma(),
                                    options.getPropertyList().get(0));
                        }
                    }

                    // The copies are inserted before the original is deleted. Its trailing comma,
                    // or its leading comma when it is the last member, goes first so no comma is
                    // left behind in that position.
                    PsiElement nextSibling = actionGroups.getNextSibling();
                    if (nextSibling != null && nextSibling.getText().equals(COMMA)) {
                        nextSibling.delete();
                    } else {
                        PsiElement prevSibling = PsiTreeUtil.skipWhitespacesAndCommentsBackward(actionGroups);
                        if (prevSibling != null && prevSibling.getText().equals(COMMA)) {
                            prevSibling.delete();
                        }
                    }

                    // The original is deleted only after its copy is in place and its adjoining
                    // comma has been removed.
                    actionGroups.delete();
                }
            });

            // Formatting was disabled during the edits, so the whole file is reformatted once
            // afterwards.
            CodeStyleManager.getInstance(project).reformat(jsonFile.getContainingFile());
            QuickFixUtils.safeDoPostponedOperationsIfPossible(project, actionGroupsObj);
        }
    }

}
