/*
 * Links a string literal that matches the contributor's widget-name pattern to the widget element
 * of that name, and offers the known widget names for completion. JWidget supplies both the
 * resolve target and the candidates. The candidates are turned into lookup elements and packed,
 * with the target, into a single soft reference spanning the literal's contents.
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
	public PsiReference @NotNull [] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {
		if (!(element instanceof PsiLiteral) || !JavaWidgetNameReferenceContributor.Holder.JAVA_WIDGET_NAME_REF_PATTERN.accepts(element)) {
			return PsiReference.EMPTY_ARRAY;
		}
		var originalText = element.getText();
		// Every double quote is removed, not just the surrounding pair. The range below assumes
		// the opening quote sits at offset 0: for "main" the value is main and the range is 1 to
		// 5.
		var value = originalText.replace("\"", "");
		var project = element.getProject();
		var module = ModuleUtilCore.findModuleForPsiElement(element);
		if (module == null) {
			return PsiReference.EMPTY_ARRAY;
		}

		var pair = JWidget.getLinkAndAutocompletionByWidgetName(value, project, module);
		// Candidates with no injected element, or with an element that has no name, are dropped.
		// Each remaining candidate can be matched by its name and, when one is present, by its
		// title.
		List<LookupElement> collect = pair.second.stream()
				.filter(Objects::nonNull)
				.filter(e -> e.injectedNamedElement.getElement() != null && e.injectedNamedElement.getElement().getName() != null)
				.map(e -> {
					List<String> lookupStrings = new ArrayList<>();
					lookupStrings.add(e.injectedNamedElement.getElement().getName());
					if (e.title != null) {
						lookupStrings.add(e.title);
					}
					return LookupElementBuilder
							.create(e.injectedNamedElement.getElement())
							.withIcon(AllIcons.FileTypes.Json)
							.withTypeText(e.getLookupText())
							.withLookupStrings(lookupStrings);
				})
				.collect(Collectors.toList());
		List<PsiReference> refs = new ArrayList<>();
		// Exactly one reference is returned; its target is null when no widget of that name is
		// found.
		refs.add(new ReferenceLink(element, new TextRange(1, value.length() + 1), pair.first.orElse(null), collect));
		return ContainerUtil.toArray(refs, PsiReference[]::new);
	}

	public static class ReferenceLink extends PsiReferenceBase<PsiElement> {
		final PsiElement resolve;
		final List<LookupElement> variants;

		public ReferenceLink(@NotNull PsiElement element, @NotNull TextRange rangeInElement, @Nullable PsiElement resolve, @NotNull List<LookupElement> variants) {
			// Passing true makes this a soft reference, so an unresolved name is not treated as an
			// error.
			super(element, rangeInElement, true);
			this.resolve = resolve;
			this.variants = variants;
		}

		@Nullable
		@Override
		public PsiElement resolve() {
			return resolve;
		}

		@Override
		public Object @NotNull [] getVariants() {
			return variants.toArray();
		}
	}
}
