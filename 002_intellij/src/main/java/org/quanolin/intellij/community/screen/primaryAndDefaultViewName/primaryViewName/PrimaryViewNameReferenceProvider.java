package org.quanolin.intellij.community.screen.primaryAndDefaultViewName.primaryViewName;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.quanolin.intellij.community.common.conf.JScreen;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.screen.primaryAndDefaultViewName.defaultViewName.DefaultViewNameReferenceProvider;
import org.jetbrains.annotations.NotNull;

/**
 * Gives a primaryViewName literal one reference to the viewName value with the same text in the
 * navigation of its screen. Every string viewName value of the screen is offered for completion.
 */
public class PrimaryViewNameReferenceProvider extends PsiReferenceProvider {

  /**
   * The argument is unused, as in DefaultViewNameReferenceProvider.
   */
  public PrimaryViewNameReferenceProvider(boolean isSchemaProperty) {
  }

  @NotNull
  @Override
  public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
    if (!(element instanceof JsonStringLiteral primaryViewNameLiteral)) {
      return PsiReference.EMPTY_ARRAY;
    }
    List<PsiReference> refs = new ArrayList<>();

    // Unlike defaultView, which looks only at its own menu group, the primary view may be any view
    // of the screen's navigation.
    JsonFile screenFile = (JsonFile) element.getContainingFile();
    List<JsonProperty> viewNames = JScreen.getViewNamePropertiesForScreen(screenFile);
    String primaryViewNameValue = JsonFacade.getValue(primaryViewNameLiteral);

    // Non-string viewName values are dropped from the completion variants.
    final List<LookupElement> viewNamesLookupElements = viewNames
        .stream()
        .map(JsonProperty::getValue)
        .map(x -> x instanceof JsonStringLiteral ? (JsonStringLiteral) x : null)
        .filter(Objects::nonNull)
        .map(JsonFacade::getValue)
        .<LookupElement>map(LookupElementBuilder::create)
        .toList();

    // The first viewName with the same text wins. A null result leaves the reference unresolved.
    final JsonProperty viewNameProperty = JScreen.getViewNamePropertyFromScreenByName(screenFile, primaryViewNameValue);
    final PsiElement viewNameEqualsPrimaryViewName = viewNameProperty != null ? viewNameProperty.getValue() : null;

    // range covers the value inside the quotes
    refs.add(
        new DefaultViewNameReferenceProvider.JsonValueToJsonValueReferenceLink(
            element, new TextRange(1, primaryViewNameValue.length() + 1), viewNameEqualsPrimaryViewName, viewNamesLookupElements
        )
    );
    return refs.size() == 0 ? PsiReference.EMPTY_ARRAY : ContainerUtil.toArray(refs, PsiReference[]::new);
  }

}
