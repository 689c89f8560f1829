/*
 * Attaches a reference to JSON string literals that fit the widget-reference pattern. The
 * reference carries both the widget the text resolves to and the completion variants for the
 * field. Both come from a single JWidget lookup, done on the unquoted value within the element's
 * module. The lookup result is stored when the reference is built, and resolve and getVariants
 * return it without looking again.
 */
package org.quanolin.intellij.community.wigdet.refToOtherWidget;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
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
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WidgetReferenceProvider extends PsiReferenceProvider {
	@Override
	public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
		// Only string literals are handled, since the range and the quote stripping below assume a
		// quoted value.
		if (!(element instanceof JsonStringLiteral)) {
			return PsiReference.EMPTY_ARRAY;
		}
		if (!WidgetReferenceContributor.Holder.WIDGET_REF_PATTERN.accepts(element)) {
			return PsiReference.EMPTY_ARRAY;
		}
		List<PsiReference> refs = new ArrayList<>();
		String originalText = element.getText();
		// For the literal "header", removing the quotes gives header, which is then used as the
		// lookup key.
		String value = originalText.replaceAll("\"", "");
		Project project = element.getProject();
		final Module module = ModuleUtil.findModuleForPsiElement(element);
		// Without a module there is nothing to look up, so the element gets no navigation and no
		// completion.
		if (module == null) {
			return PsiReference.EMPTY_ARRAY;
		}
		final Pair<Optional<? extends PsiNamedElement>, List<JWidget.WidgetLookupItem>> autocomplite =
				JWidget.getLinkAndAutocompletionByWidgetName(value, project, module);

		// Items are dropped if they are null, have no type, or lack an element or element name.
		// The name is required because it becomes the main lookup string.
		List<LookupElement> collect = autocomplite.getSecond()
				.stream()
				.filter(Objects::nonNull)
				.filter(e -> Objects.nonNull(e.type))
				.filter(e -> e.injectedNamedElement.getElement() != null &&
						e.injectedNamedElement.getElement().getName() != null)
				.map(e -> {
					final List<String> lookupStrings = new ArrayList<>();
					lookupStrings.add(e.injectedNamedElement.getElement().getName());
					// Adding the title as a second lookup string lets typing the title also match
					// the item.
					if (e.title != null) {
						lookupStrings.add(e.title);
					}
					return LookupElementBuilder.create(e.injectedNamedElement.getElement())
							.withIcon(AllIcons.FileTypes.Json)
							.withTypeText(e.getLookupText())
							.withLookupStrings(lookupStrings);
				}).collect(Collectors.toList());
		// The range covers the text between the quotes, for example 1 to 7 for "header". When no
		// widget matched, null is passed as the target, so the reference stays unresolved.
		refs.add(
				new JsonValueToJsonValueReferenceLink(
						element,
						new TextRange(1, value.length() + 1),
						autocomplite.getFirst().orElse(null),
						collect
				));
		return refs.size() == 0 ? PsiReference.EMPTY_ARRAY : ContainerUtil.toArray(refs, PsiReference[]::new);
	}


	/**
	 * Holds a precomputed target and variant list rather than resolving on demand.
	 */
	public static class JsonValueToJsonValueReferenceLink extends PsiReferenceBase<PsiElement> {
		final PsiElement resolve;
		final List<LookupElement> variants;

		public JsonValueToJsonValueReferenceLink(
				@NotNull PsiElement element,
				@NotNull TextRange rangeInElement,
				@Nullable PsiElement resolve,
				@NotNull List<LookupElement> variants
		) {
			// The reference is soft, so an unresolved one is not flagged by the platform itself.
			// WidgetReferenceInspection reports that case instead.
			super(element, rangeInElement, true);
			this.resolve = resolve;
			this.variants = variants;
		}

		@Override
		public @Nullable PsiElement resolve() {
			return resolve;
		}

		@Override
		public Object[] getVariants() {
			return variants.toArray();
		}


	}
}
