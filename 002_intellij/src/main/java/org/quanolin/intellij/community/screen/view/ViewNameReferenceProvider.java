/*
 * Attaches exactly one reference to each JSON string literal it is given, so the IDE can navigate
 * from a view name to its target and offer completions. The literal's text, with quotes stripped,
 * goes with the project and module to JView, which returns an optional target element and a list
 * of lookup items. The items become completion entries, and both parts are stored in a
 * JsonValueToJsonValueReferenceLink. Non-string elements and elements with no module get no
 * references.
 */
package org.quanolin.intellij.community.screen.view;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.conf.JView;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewNameReferenceProvider extends PsiReferenceProvider {

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
        // Other JSON values, such as numbers, booleans or objects, get no reference.
        if (!(element instanceof JsonStringLiteral)) return PsiReference.EMPTY_ARRAY;
        List<PsiReference> refs = new ArrayList<>();
        String originalText = element.getText();
        // Every double quote is removed, not only the outer pair; for example the literal
        // "mainView" becomes mainView, of length 8.
        String value = originalText.replaceAll("\"", "");

        Project project = element.getProject();
        Module module = ModuleUtil.findModuleForPsiElement(element);
        // A module is needed for the view lookup, so elements outside any module get no reference.
        if (module == null) {
            return PsiReference.EMPTY_ARRAY;
        }
        // The first part is the element the name resolves to, possibly empty; the second is the
        // list of completion items for this name.
        Pair<Optional<? extends PsiNamedElement>, List<JView.ViewLookupItem>> pair =
                JView.getLinkAndAutocompletionByViewName(value, project, module);
        // The items are converted once, here, and later returned as they are by getVariants. The
        // range added below, (1, value.length() + 1), covers just the unquoted text; for
        // "mainView" it runs from 1 to 9.
        List<LookupElement> collect = pair
                .getSecond()
                .stream()
                .map(JView.ViewLookupItem::mapToLookupElement)
                .collect(Collectors.toList());
        // range starts after the opening quote of the literal
        refs.add(
                new JsonValueToJsonValueReferenceLink(element,
                        new TextRange(1, value.length() + 1),
                        pair.getFirst().orElse(null),
                        collect));
        return refs.size() == 0
                ? PsiReference.EMPTY_ARRAY
                : ContainerUtil.toArray(refs, PsiReference[]::new);
    }

    /**
     * The third super argument marks the reference as soft, so a name that does not resolve is not
     * flagged as an error.
     */
    public static class JsonValueToJsonValueReferenceLink extends PsiReferenceBase<PsiElement> {

        /**
         * The target is fixed when the reference is built; null leaves the reference unresolved.
         */
        final PsiElement resolve;

        final List<LookupElement> variants;

        public JsonValueToJsonValueReferenceLink(
                @NotNull PsiElement element,
                @NotNull TextRange rangeInElement,
                @Nullable PsiElement resolve,
                @NotNull List<LookupElement> variants
        ) {
            super(element, rangeInElement, true);
            this.resolve = resolve;
            this.variants = variants;
        }

        @Override
        public @Nullable PsiElement resolve() {
            // No lookup happens here, so the result reflects the views as they were when the
            // references were created.
            return resolve;
        }

        @Override
        public Object @NotNull [] getVariants() {
            return variants.toArray();
        }

    }

}
