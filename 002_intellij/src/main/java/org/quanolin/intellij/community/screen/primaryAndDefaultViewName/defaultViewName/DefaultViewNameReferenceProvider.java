/*
 * Gives a default view name string a soft reference. The reference resolves to the first view name
 * value equal to the string and offers every string view name value as a completion variant. Both
 * the target and the variants are computed once, when the reference is created, and stored in
 * JsonValueToJsonValueReferenceLink.
 */
package org.quanolin.intellij.community.screen.primaryAndDefaultViewName.defaultViewName;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.quanolin.intellij.community.common.conf.JScreen;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultViewNameReferenceProvider extends PsiReferenceProvider {

  /**
   * The flag is accepted but not stored.
   */
  public DefaultViewNameReferenceProvider(boolean isSchemaProperty) {
  }

  @NotNull
  @Override
  public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
    // Non-string values get no reference.
    if (!(element instanceof JsonStringLiteral)) {
      return PsiReference.EMPTY_ARRAY;
    }
    List<PsiReference> refs = new ArrayList<>();

    if (element instanceof JsonStringLiteral) {
      JsonStringLiteral defaultViewNameLiteral = (JsonStringLiteral) element;

      List<JsonProperty> viewNames = JScreen.getViewNamePropertiesForDefaultViewName(element);
      // The value's length sets the reference range later: "home" has length 4, so TextRange(1, 5)
      // starts after the opening quote.
      String defaultViewNameValue = JsonFacade.getValue(defaultViewNameLiteral);

      // Completion variants come only from string view name values. For the values "home", 42 and
      // "details", the variants are "home" and "details".
      final List<LookupElement> viewNamesLookupElements = viewNames
          .stream()
          .map(JsonProperty::getValue)
          .map(x -> x instanceof JsonStringLiteral ? (JsonStringLiteral) x : null)
          .filter(Objects::nonNull)
          .map(JsonFacade::getValue)
          .<LookupElement>map(LookupElementBuilder::create)
          .toList();

      // The resolve target is the first equal value, or null, which leaves the reference
      // unresolved.
      final PsiElement viewNameEquelsDefaultViewName = viewNames
          .stream()
          .map(JsonProperty::getValue)
          .filter(v -> {
                if (v instanceof JsonStringLiteral) {
                  return defaultViewNameValue.equals(JsonFacade.getValue((JsonStringLiteral) v));
                }
                return false;
              }
          )
          .findFirst()
          .orElse(null);

      // range covers the value inside the quotes
      refs.add(
          new DefaultViewNameReferenceProvider.JsonValueToJsonValueReferenceLink(
              element, new TextRange(1, defaultViewNameValue.length() + 1), viewNameEquelsDefaultViewName, viewNamesLookupElements
          )
      );
    }
    return refs.size() == 0 ? PsiReference.EMPTY_ARRAY : ContainerUtil.toArray(refs, PsiReference[]::new);
  }


  /**
   * A reference that holds a precomputed target and precomputed variants. It is created as soft
   * (the third argument to super), so the platform does not flag it when it can't resolve;
   * DefaultViewInspection reports that case instead.
   */
  public static class JsonValueToJsonValueReferenceLink extends PsiReferenceBase<PsiElement> {

    final PsiElement resolve;
    final List<LookupElement> variants;

    public JsonValueToJsonValueReferenceLink(
        @NotNull PsiElement element,
        @NotNull TextRange rangeInElement,
        @Nullable PsiElement resolve,
        @NotNull List<LookupElement> variants) {
      super(element, rangeInElement, true);
      this.resolve = resolve;
      this.variants = variants;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
      // The target was fixed when the reference was created, so later edits to the view names
      // appear only once the reference is rebuilt.
      return resolve;
    }

    @Override
    public Object @NotNull [] getVariants() {
      // The LookupElements are returned as the completion variants.
      return variants.toArray();
    }

  }


}
