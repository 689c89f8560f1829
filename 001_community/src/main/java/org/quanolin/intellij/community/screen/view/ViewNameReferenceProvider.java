/*
 * Attaches a single navigation-and-completion reference to each JSON string literal that belongs
 * to a module. The literal's text, with its quote characters removed, is passed to
 * JView.getLinkAndAutocompletionByViewName together with the project and module. That call returns
 * an optional target element and a list of lookup items. The nested reference class stores both so
 * that resolving and completion need no further lookup. Non-string elements and elements outside
 * any module get no references.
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

    /**
     * Reference whose target and completion variants are computed once when it is built, not when
     * it is resolved.
     */
    public static class JsonValueToJsonValueReferenceLink extends PsiReferenceBase<PsiElement> {

        final PsiElement resolve;
        final List<LookupElement> variants;

        public JsonValueToJsonValueReferenceLink(@NotNull PsiElement element,
                @NotNull TextRange rangeInElement,
                @Nullable PsiElement resolve,
                @NotNull List<LookupElement> variants) {
            // Passing true marks the reference as soft, so an unresolved view name is not shown as
            // an error.
            super(element, rangeInElement, true);
            this.resolve = resolve;
            this.variants = variants;
        }

        @Nullable
        public PsiElement resolve() {
            // Null when the view-name lookup found no matching element, so there is nowhere to
            // navigate.
            return resolve;
        }

        @NotNull
        public Object[] getVariants() {
            // Converts the stored lookup elements, unchanged and in their list order, into the
            // completion variants.
            return variants.toArray();
        }


    }

    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element,
            @NotNull ProcessingContext context) {

        if (!(element instanceof JsonStringLiteral)) {
            return PsiReference.EMPTY_ARRAY;
        }

        List<PsiReference> refs = new ArrayList<>();
        final String originalText = element.getText();
        // Every double-quote character is removed, not just the enclosing pair; the literal "main"
        // gives main.
        final String value = originalText.replaceAll("\"", "");
        final Project project = element.getProject();
        // A module is required because the view lookup is scoped to it; without one the literal
        // gets no references.
        final Module module = ModuleUtil.findModuleForPsiElement(element);
        if (module == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        final Pair<Optional<? extends PsiNamedElement>, List<JView.ViewLookupItem>> pair = JView.getLinkAndAutocompletionByViewName(value,
                project,
                module);

        // Each lookup item from the second half of the pair becomes an IDE lookup element.
        List<LookupElement> collect = pair.getSecond()
                .stream()
                .map(JView.ViewLookupItem::mapToLookupElement)
                .collect(Collectors.toList());
        refs.add(new JsonValueToJsonValueReferenceLink(
                element,
                new TextRange(1, value.length() + 1),
                pair.getFirst().orElse(null),
                collect
                ));

        if (refs.size() == 0) {
            return PsiReference.EMPTY_ARRAY;
        }
        return ContainerUtil.toArray(refs, PsiReference[]::new);
    }

}
