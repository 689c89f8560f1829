/*
 * Attaches one soft reference to each JSON string literal that matches the widget reference
 * pattern, so the value can resolve to a widget and offer completion. getReferencesByElement
 * strips the quotes and asks JWidget for both the resolved target and the candidate list in a
 * single call. It then turns the candidates into lookup elements and wraps both results in
 * JsonValueToJsonValueReferenceLink. That class computes nothing itself: it only returns what it
 * was given. Because the reference is soft, an unresolved value is not marked as an error here;
 * WidgetReferenceInspection reports it instead.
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
	public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
		if (!(element instanceof JsonStringLiteral)) return PsiReference.EMPTY_ARRAY;
		// The shared pattern limits references to the string positions where widget names belong.
		if (!WidgetReferenceContributor.Holder.WIDGET_REF_PATTERN.accepts(element)) {
			return PsiReference.EMPTY_ARRAY;
		}
		List<PsiReference> refs = new ArrayList<>();
		String originalText = element.getText();
		String value = originalText.replaceAll("\"", "");
		Project project = element.getProject();
		Module module = ModuleUtil.findModuleForPsiElement(element);
		// Without a module there is no scope to search for widgets, so no reference is created.
		if (module == null) return PsiReference.EMPTY_ARRAY;
		Pair<Optional<? extends PsiNamedElement>, List<JWidget.WidgetLookupItem>> pair = JWidget.getLinkAndAutocompletionByWidgetName(value, project, module);
		// Candidates whose type is null, or that have no element or no element name, are dropped.
		// Each remaining one becomes a lookup element that inserts the widget element's name.
		List<LookupElement> collect = pair.getSecond().stream()
				.filter(Objects::nonNull)
				.filter(e -> Objects.nonNull(e.type))
				.filter(e -> e.injectedNamedElement.getElement() != null && e.injectedNamedElement.getElement().getName() != null)
				.map(e -> {
					// The element name and the optional title are both added as lookup strings, so
					// typing either one matches the item.
					List<String> lookupStrings = new ArrayList<>();
					lookupStrings.add(e.injectedNamedElement.getElement().getName());
					if (e.title != null) {
						lookupStrings.add(e.title);
					}
					return LookupElementBuilder.create(e.injectedNamedElement.getElement())
							.withIcon(AllIcons.FileTypes.Json)
							.withTypeText(e.getLookupText())
							.withLookupStrings(lookupStrings);
				})
				.collect(Collectors.toList());

		// The range 1 to length + 1 covers only the text inside the quotes. If the lookup found
		// nothing, the target is null and the reference stays unresolved while still offering
		// completion variants.
		refs.add(new JsonValueToJsonValueReferenceLink(element, new TextRange(1, value.length() + 1), pair.getFirst().orElse(null), collect));
		return refs.size() == 0 ? PsiReference.EMPTY_ARRAY : ContainerUtil.toArray(refs, PsiReference[]::new);
	}


	/**
	 * Holds a target and variants that are computed when it is built, so resolve and getVariants
	 * do no lookups of their own.
	 */
	public static class JsonValueToJsonValueReferenceLink extends PsiReferenceBase<PsiElement> {
		final PsiElement resolve;
		final List<LookupElement> variants;

		public JsonValueToJsonValueReferenceLink(@NotNull PsiElement element,
												 @NotNull TextRange rangeInElement,
												 @Nullable PsiElement resolve,
												 @NotNull List<LookupElement> variants) {
			// Passing true makes the reference soft, so the platform does not highlight it as an
			// error when it fails to resolve.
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
			return variants.toArray();
		}

	}

}
