/*
 * Creates the single reference attached to a widget-name literal. The reference resolves to the
 * element JWidget finds for the literal's text and offers JWidget's candidates as completion
 * variants. Both the target and the variants are computed eagerly whenever references are
 * requested and stored in ReferenceLink, which only hands them back. Elements that are not
 * matching literals, or that belong to no module, get no references.
 */
package org.quanolin.intellij.community.javaToMetaRefs.widgetName.reference;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaWidgetNameReferenceProvider extends PsiReferenceProvider {



    @Override
    public PsiReference @NotNull[] getReferencesByElement(
            @NotNull final PsiElement element, @NotNull final ProcessingContext context) {
        if (!(element instanceof PsiLiteral)) {
            return PsiReference.EMPTY_ARRAY;
        }

        // The pattern is rechecked here so that the provider also stays correct when it is
        // registered or called without the contributor's filter.
        if (!JavaWidgetNameReferenceContributor.Holder.JAVA_WIDGET_NAME_REF_PATTERN.accepts(element)) {
            return PsiReference.EMPTY_ARRAY;
        }


        String originalText = element.getText();
        // All double quotes are dropped, so the value and the range below both assume that the
        // literal's text is the value wrapped in one pair of quotes.
        String valueWithoutQuotes = originalText.replace("\"", "");

        final var project = element.getProject();
        final var module = ModuleUtilCore.findModuleForPsiElement(element);
        if (module == null) {
            return PsiReference.EMPTY_ARRAY;
        }

        final var linkAndAutocompletion = JWidget.getLinkAndAutocompletionByWidgetName(valueWithoutQuotes, project, module);
        final var referenceLink = linkAndAutocompletion.getFirst();
        // Candidates are dropped if they are null, if their injected element is gone, or if the
        // element has no name. Without this filter the getName and create calls below could
        // receive null.
        final List<LookupElement> lookupElements = linkAndAutocompletion
                .getSecond()
                .stream()
                .filter(Objects::nonNull)
                .filter(e -> e.injectedNamedElement.getElement() != null
                        && e.injectedNamedElement.getElement().getName() != null)
                .map(e -> {
                    // The name and, when present, the title are both registered as lookup strings,
                    // so typing either one matches the candidate.
                    List<String> lookupStrings = new ArrayList<>();
                    lookupStrings.add(e.injectedNamedElement.getElement().getName());
                    if (e.title != null) {
                        lookupStrings.add(e.title);
                    }

                    // Building from the element itself makes completion insert its name, and the
                    // element is also the navigation target of the variant.
                    return LookupElementBuilder.create(e.injectedNamedElement.getElement())
                            .withIcon(AllIcons.FileTypes.Json)
                            .withTypeText(e.getLookupText())
                            .withLookupStrings(lookupStrings);
                })
                .collect(Collectors.toList());

        var refs = new ArrayList<PsiReference>();
        // The range covers the text between the quotes. An empty Optional becomes a null target,
        // which leaves the reference unresolved; the inspection reports that case.
        refs.add(new ReferenceLink(element, new TextRange(1, valueWithoutQuotes.length() + 1), referenceLink.orElse(null),
                lookupElements));
        return ContainerUtil.toArray(refs, PsiReference[]::new);
    }

    public static class ReferenceLink extends PsiReferenceBase<PsiElement> {

        /**
         * Both fields are fixed at construction and never recomputed, so they reflect the moment
         * the references were requested.
         */
        final PsiElement resolve;
        final List<LookupElement> variants;

        public ReferenceLink(
                @NotNull final PsiElement element,
                @NotNull final TextRange rangeInElement, @Nullable final PsiElement resolve,
                @NotNull final List<LookupElement> variants) {
            // The true flag makes the reference soft, so the platform does not flag it as an
            // unresolved error; that reporting is left to the inspection.
            super(element, rangeInElement, true);
            this.resolve = resolve;
            this.variants = variants;
        }

        @Override
        public @Nullable PsiElement resolve() {
            return resolve;
        }

        @Override
        public Object @NotNull [] getVariants() {
            // The variants are the LookupElements built by the provider, which carry icons, type
            // text and the extra lookup strings.
            return variants.toArray();
        }
    }


}
