/*
 * Gives a matching JSON string literal one reference whose target and completion variants are both
 * computed up front by BcUtil.getLinkAndAutocompletionByBc from the literal's unquoted text.
 * BcReferenceLink only stores those two results and hands them back from resolve and getVariants.
 */
package org.quanolin.intellij.community.wigdet.bc;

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

import org.quanolin.intellij.community.common.util.BcUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BcReferenceProvider extends PsiReferenceProvider {


    @Override
    public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element,
                                                           @NotNull ProcessingContext context) {
        // Anything other than a JSON string literal, or a literal outside any module, gets no
        // references.
        if (!(element instanceof JsonStringLiteral)) {
            return PsiReference.EMPTY_ARRAY;
        }
        final List<PsiReference> refs = new ArrayList<>();
        String textOriginal = element.getText();
        String value = textOriginal.replaceAll("\"", "");

        @NotNull Project project = element.getProject();
        Module module = ModuleUtil.findModuleForPsiElement(element);
        if (module == null) {
            return PsiReference.EMPTY_ARRAY;
        }
        Pair<Optional<PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> pair =
                BcUtil.getLinkAndAutocompletionByBc(value, project, module);
        // Keeps just the lookup element from each pair in the completion half; the string key of
        // each pair is dropped.
        List<LookupElement> collect = pair.getSecond().stream().map(e -> (LookupElement) e.getSecond()).collect(Collectors.toList());
        // The range skips the opening quote: for the text "ab" the value is ab with length 2, so
        // the range runs from 1 to 3 and covers exactly the two characters between the quotes.
        refs.add(new BcReferenceLink(element, new TextRange(1, value.length() +1), pair.getFirst().orElse(null), collect));
        return refs.size() == 0 ? PsiReference.EMPTY_ARRAY : ContainerUtil.toArray(refs, PsiReference[]::new);
    }

    public static class BcReferenceLink extends PsiReferenceBase<PsiElement> {

        final PsiElement resolve;
        final List<LookupElement> variants;

        public BcReferenceLink(@NotNull PsiElement element, @NotNull TextRange rangeInElement,
                               @Nullable PsiElement resolve,
                               @NotNull List<LookupElement> variants) {
            // Passing false makes the reference non-soft, which lets the platform treat it as
            // unresolved when resolve returns null.
            super(element, rangeInElement, false);
            this.resolve = resolve;
            this.variants = variants;
        }

        @Override
        public @Nullable PsiElement resolve() {
            // Returns the element found when the reference was built, or null when the lookup
            // found none; nothing is looked up again here.
            return resolve;
        }

        @Override
        public Object @NotNull [] getVariants() {
            return variants.toArray();
        }

    }

}
