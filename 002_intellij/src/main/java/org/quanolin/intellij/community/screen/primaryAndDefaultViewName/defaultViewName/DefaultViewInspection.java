/*
 * Flags a default view name string whose text matches no view name value available to that
 * property. The visitor reacts to each JSON property whose value fits the shared default-view-name
 * pattern and reads the literal's text. It compares that text with the values of the view name
 * properties that JScreen returns. When none is equal, it reports the text as an unknown symbol
 * and attaches a quick fix named "Select correct value".
 */
package org.quanolin.intellij.community.screen.primaryAndDefaultViewName.defaultViewName;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElementVisitor;

import org.quanolin.intellij.community.common.conf.JScreen;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.common.util.QuickFixUtils;
import org.quanolin.intellij.community.screen.primaryAndDefaultViewName.PrimaryAndDefaultViewNameReferenceContributor;
import org.jetbrains.annotations.NotNull;

public final class DefaultViewInspection extends LocalInspectionTool {

  @Override
  public @NotNull String getShortName() {
    // The IDE uses the short name as the inspection's id, for example in suppression comments, so
    // renaming it breaks existing suppressions.
    return "DefaultViewInspection";
  }


  public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new JsonElementVisitor() {

      @Override
      public void visitProperty(@NotNull JsonProperty o) {
        JsonValue viewName = o.getValue();
        if (!PrimaryAndDefaultViewNameReferenceContributor.Holder.SCREEN_DEFAULT_VIEW_NAME_REF_PATTERN.accepts(viewName)) {
          return;
        }
        // Only string literals are checked; numbers, objects or arrays in this position are
        // ignored.
        if (! (viewName instanceof JsonStringLiteral literal)) {
          return;
        }
        InspectionManager manager = holder.getManager();
        String defaultViewName = JsonFacade.safeGetValueAsString(literal);
        // When the literal's value can't be read as a string, nothing is reported.
        if (defaultViewName == null) {
          return;
        }
        // One equal value is enough. For a default view name "home" and view name values "home"
        // and "details", the first match ends the search and no problem is reported. Non-string
        // view name values never match.
        JsonValue viewNameEquelsDefaultViewName = JScreen.getViewNamePropertiesForDefaultViewName(o)
            .stream()
            .map(JsonProperty::getValue)
            .filter(v -> {
              if (v instanceof JsonStringLiteral vLiteral) {
                return defaultViewName.equals(JsonFacade.getValue(vLiteral));
              }
              return false;
            })
            .findFirst()
            .orElse(null);
        // Given the text "\"home\"" of length 6, TextRange(1, 5) marks just home.
        if (viewNameEquelsDefaultViewName == null) {
          // highlight the literal without its surrounding quotes
          holder.registerProblem(
              manager.createProblemDescriptor(
                  o.getValue(),
                  new TextRange(1, o.getValue().getTextLength() - 1),
                  "Incorrect value - value must be declared in navigation/../viewName and must reference to existing .view.json. Use autocomplete to provide correct value",
                  ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
                  true,
                  new QuickFixUtils.ClearJsonPsiLiteralValueAndCallAutocompletionFix("Select correct value", o.getValue())
              )
          );
        }
      }
    };
  }
}
