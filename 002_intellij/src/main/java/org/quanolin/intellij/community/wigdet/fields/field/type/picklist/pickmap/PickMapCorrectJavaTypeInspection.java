/*
 * Flags pick-map entries in .widget.json files whose key and value resolve to Java fields of
 * different types. The visitor acts only on JSON objects held by a FIELDS_PICK_MAP property inside
 * an array that itself sits under a property. Each entry is kept unless its name or value is blank
 * or either side is "id". Both sides are then resolved through their first reference and compared
 * by canonical type. Each mismatch is reported as an error on the enclosing object, with a quick
 * fix that clears the value and reopens autocompletion.
 */
package org.quanolin.intellij.community.wigdet.fields.field.type.picklist.pickmap;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.jgoodies.common.base.Strings;

import java.util.Arrays;
import java.util.Objects;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.JavaFacade;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.common.util.QuickFixUtils;
import org.jetbrains.annotations.NotNull;

public class PickMapCorrectJavaTypeInspection extends LocalInspectionTool {

    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        PsiFile file = holder.getFile();
        // Any other file gets the empty visitor, so the inspection does no work there.
        if (!(file instanceof JsonFile) || !file.getName().endsWith(".widget.json")) {
            return PsiElementVisitor.EMPTY_VISITOR;
        }
        Project project = file.getProject();
        // Files that belong to no module are skipped entirely.
        Module currentModule = ModuleUtilCore.findModuleForPsiElement(file);
        if (currentModule == null) {
            return PsiElementVisitor.EMPTY_VISITOR;
        }

        return new JsonElementVisitor() {
            @Override
            public void visitObject(@NotNull JsonObject o) {
                JsonProperty parent = JsonFacade.getParentOfType(o, JsonProperty.class);
                // super.visitObject keeps normal traversal going, so objects nested deeper are
                // still visited.
                if (parent == null || !JWidget.FIELDS_PICK_MAP.getName().equals(parent.getName())) {
                    super.visitObject(o);
                    return;
                }
                JsonArray fieldsPickMap = JsonFacade.getParentOfType(parent, JsonArray.class);
                // Objects not held in an array under some property are skipped, the same as
                // unrelated objects.
                JsonProperty widget = JsonFacade.getParentOfType(fieldsPickMap, JsonProperty.class);
                if (widget == null) {
                    super.visitObject(o);
                    return;
                }
                final InspectionManager manager = InspectionManager.getInstance(project);
                // Children are narrowed to properties by mapping everything else to null and then
                // dropping the nulls.
                Arrays.stream(o.getChildren())
                        .map(child -> {
                            if (child instanceof JsonProperty property) {
                                return property;
                            }
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .filter(property -> {
                            // Skips blank names, null or blank values, and any pair where either
                            // side is "id" ignoring case, so both "id": "name" and "name": "ID"
                            // are never checked.
                            final String value = JsonFacade.getValueAsString(property);
                            return !property.getName().isBlank()
                                   && value != null
                                   && Strings.isNotBlank(JsonFacade.getValueAsString(property))
                                   && !"id".equalsIgnoreCase(property.getName())
                                   && !"id".equalsIgnoreCase(value);
                        })
                        .filter(property -> !equalsJavaTypesNameAndValueTypes(property))
                        .forEach(property -> holder.registerProblem(
                                manager.createProblemDescriptor(
                                        property.getParent(),
                                        property.getTextRangeInParent(),
                                        "Java key type and values type do not match",
                                        ProblemHighlightType.GENERIC_ERROR,
                                        true,
                                        new QuickFixUtils.ClearJsonPsiLiteralValueAndCallAutocompletionFix(
                                                "Change the value", property.getValue()
                                        )
                                )
                        ));

                // Called after the problems are registered so nested objects are still inspected.
                super.visitObject(o);
            }
        };
    }

    /**
     * Returns true only when both the key and the value resolve, through their first reference, to
     * PsiFields whose types match after normalisation. A missing reference or a target that is not
     * a field returns false, so such an entry is reported as a mismatch.
     */
    private Boolean equalsJavaTypesNameAndValueTypes(JsonProperty nameType) {
        PsiReference[] nameReferences = nameType.getNameElement().getReferences();
        if (nameReferences.length > 0) {
            // Only the first reference of the key is resolved; any further references are ignored.
            PsiElement nameResolve = nameReferences[0].resolve();
            if (nameType.getValue() != null && nameType.getValue().getReferences().length > 0
                && nameResolve instanceof PsiField nameField) {
                PsiElement valueResolve = nameType.getValue().getReferences()[0].resolve();
                if (valueResolve instanceof PsiField valueField) {

                    String keyFieldType = getTypeFromObjectOrPrimitive(nameField.getType());
                    String valueFieldType = getTypeFromObjectOrPrimitive(valueField.getType());

                    return Objects.equals(keyFieldType, valueFieldType);
                }
            }
        }
        return false;
    }

    /**
     * Primitive canonical texts go through JavaFacade.castPrimitiveToObject before comparison.
     * Other types, such as "java.lang.String", are compared by their canonical text unchanged.
     */
    private String getTypeFromObjectOrPrimitive(PsiType type) {
        return JavaFacade.isPrimitiveType(type.getCanonicalText()) ?
                JavaFacade.castPrimitiveToObject(type.getCanonicalText()) : type.getCanonicalText();
    }

}
