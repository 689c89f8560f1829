/*
 * Reports pick maps in widget JSON files whose first key matches no field of the widget.
 * buildVisitor returns an empty visitor for files that are not JSON, whose name lacks the
 * ".widget.json" suffix, or that belong to no module. Otherwise its visitor checks each JSON
 * object that is the value of a pick-map property nested under a fields property, asking JWidget
 * to resolve the object's first key against the widget's fields. An unresolved key is reported as
 * an error on the key name, with a quick fix that clears it and opens autocompletion.
 */
package org.quanolin.intellij.community.wigdet.fields.field.type.picklist.pickmap;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.Optional;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.common.util.QuickFixUtils;
import org.jetbrains.annotations.NotNull;

public class PickMapHasValueOnWidgetInspection extends LocalInspectionTool {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PsiFile file = holder.getFile();
    if (!(file instanceof JsonFile)) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }
    JsonFile jsonFile = (JsonFile) file;
    if (!file.getName().endsWith(".widget.json")) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }
    Project project = file.getProject();
    // The field lookup below takes the module, so a file outside any module gets no checks.
    Module module = ModuleUtilCore.findModuleForPsiElement(file);
    if (module == null) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }
    return new JsonElementVisitor() {
      @Override
      public void visitObject(@NotNull JsonObject o) {
        // These are the nearest enclosing property of the object and the property enclosing that
        // one; for a pick map under fields, they are the pick-map and fields properties.
        JsonProperty parent = JsonFacade.getParentOfType(o, JsonProperty.class);
        JsonProperty parentOfParent = JsonFacade.getParentOfType(parent, JsonProperty.class);
        // only objects that are the pickMap of a field entry
        if (parent != null
            && JWidget.PICK_MAP.getName().equals(parent.getName())
            && parentOfParent != null
            && JWidget.FIELDS.getName().equals(parentOfParent.getName())) {
          JsonProperty[] children = JsonFacade.getChildrenOfType(o, JsonProperty.class);
          if (children != null && children.length > 0) {
            // Only the first property is checked, and a blank key is skipped, so an empty key
            // raises no error.
            if (!children[0].getName().isBlank()) {
              Pair<Optional<? extends PsiElement>, List<Pair<String, ? extends LookupElement>>> linkAndAutocompletionByWidgetFieldName = JWidget.getLinkAndAutocompletionByWidgetFieldName(
                  jsonFile,
                  children[0].getName(),
                  project,
                  module);
              // An empty first element means no field was found for the key; the completion list
              // in the second element is not used here.
              if (linkAndAutocompletionByWidgetFieldName.getFirst().isEmpty()) {
                InspectionManager manager = InspectionManager.getInstance(project);
                holder.registerProblem(
                    manager.createProblemDescriptor(
                        children[0],
                        children[0].getNameElement().getTextRangeInParent(),
                        "Widget does not contain a field with the \"" + children[0].getName() + "\" key",
                        ProblemHighlightType.GENERIC_ERROR,
                        true,
                        new LocalQuickFix[]{
                            new QuickFixUtils.ClearJsonPsiLiteralValueAndCallAutocompletionFix(
                                "Change the value",
                                children[0].getNameElement())
                        }));
              }
            }
          }
        }
        super.visitObject(o);
      }
    };
  }
}
