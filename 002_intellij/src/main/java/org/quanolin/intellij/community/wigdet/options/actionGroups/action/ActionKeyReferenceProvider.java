/*
 * Resolves an action name written in a widget JSON string to the Java element that defines it, and
 * collects completion variants for it. getLinkAndAutocompletionByActionName walks from the literal
 * to its nearest bc value, then to that bc's service class, then to the action method calls there,
 * and tries four ways of matching the key. getRefIfKeyIsStandardAction covers the fixed ActionType
 * keys. getReferencesByElement wraps the result in a SoftReferenceLink, and ActionInspection calls
 * the same static method to decide whether to warn.
 */
package org.quanolin.intellij.community.wigdet.options.actionGroups.action;

import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.compiled.ClsClassImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.BcUtil;
import org.quanolin.intellij.community.common.util.EnumBcUtil;
import org.quanolin.intellij.community.common.util.JavaExpressionUtil;
import org.quanolin.intellij.community.common.util.JavaFacade;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionKeyReferenceProvider extends PsiReferenceProvider {

	public static @NotNull Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> getLinkAndAutocompletionByActionName(
			@NotNull JsonStringLiteral element,
			@NotNull Project project,
			@NotNull Module module
	) {
		JsonStringLiteral bcJsonStringLiteral = BcUtil.getNearestBc(element);
		String bc = JsonFacade.safeGetValue(bcJsonStringLiteral);

		// The bc string is resolved to its element first, and the service class is then looked up
		// from that element rather than from the raw string.
		var bcPsiElement = EnumBcUtil.getLinkAndAutocompletionByBc(bc, project, module).getFirst();

		PsiClass bcEnumServiceClass = EnumBcUtil.getBcServiceClass(bcPsiElement, project, module);
		List<PsiReference> actionMethodsRefs = BcUtil.getActionMethodsRefs(bcEnumServiceClass);
		List<PsiElement> actionMethods = actionMethodsRefs.stream().map(PsiReference::getElement).toList();
		// Calls without an argument list are dropped here and empty lists in the next step, so
		// each remaining call has at least a first argument.
		List<PsiExpressionList> actionCallArgs = actionMethods.stream()
				.map(JavaExpressionUtil::getCallArgumentList)
				.filter(Objects::nonNull).toList();

		// Each action call becomes a pair of its first argument, the key expression, and its
		// second argument computed to a string.
		List<Pair<PsiExpression, String>> actionKeyExpressionsToActionName = actionCallArgs.stream()
				.filter(e -> !e.isEmpty())
				.map(e -> new Pair<>(
						JavaExpressionUtil.getFirstCallArg(e),
						JavaExpressionUtil.computeSecondCallArgToString(e, project)
				))
				.toList();

		// The same key and pair list are tried as a string literal, as a constant and as an enum
		// name call, then as a standard action. Each attempt yields its own optional target and
		// its own completion list.
		Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> actionStringRef =
				JavaExpressionUtil.getRefIfKeyIsString(element.getValue(), project, module, actionKeyExpressionsToActionName);

		Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> actionConstRef =
				JavaExpressionUtil.getRefIfKeyIsConstant(element.getValue(), project, actionKeyExpressionsToActionName);

		Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> actionEnumConstRef =
				JavaExpressionUtil.getRefIfKeyIsEnumNameCall(element.getValue(), actionKeyExpressionsToActionName);

		Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> actionStandardRef =
				ActionKeyReferenceProvider.getRefIfKeyIsStandardAction(element, project, module);


		// The order sets priority. If a key matches both a string key and a standard action, the
		// string key wins because it is checked first.
		PsiElement ref = JavaFacade.firstNonNull(
				actionStringRef.getFirst().orElse(null),
				actionConstRef.getFirst().orElse(null),
				actionEnumConstRef.getFirst().orElse(null),
				actionStandardRef.getFirst().orElse(null)
		);

		// Variants from all four attempts are merged without removing duplicates, so completion
		// offers every candidate even when no target resolved.
		List<Pair<String, LookupElement>> vars = Stream.of(
						actionStringRef.getSecond(),
						actionConstRef.getSecond(),
						actionEnumConstRef.getSecond(),
						actionStandardRef.getSecond()
				).flatMap(Collection::stream)
				.toList();

		return new Pair<>(Optional.ofNullable(ref), vars);
	}

	private static @NotNull Pair<Optional<? extends PsiElement>, @NotNull List<Pair<String, LookupElement>>> getRefIfKeyIsStandardAction(
			@NotNull JsonStringLiteral element,
			@NotNull Project project,
			@NotNull Module module
	) {
		JavaPsiFacade instance = JavaPsiFacade.getInstance(project);
		// The ActionType enum is searched in the module, its parents and children, and libraries,
		// under the package prefix that Cache gives for this project and module.
		GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
		PsiClass actionEnum =
				instance.findClass(Cache.getPlatformRootPackageWithoutDot(project, module) + ".core.dto.rowmeta.ActionType", scp);


		// For a compiled library class, the source mirror is used when one exists so the link
		// points at source; otherwise the compiled class is kept.
		if (actionEnum instanceof ClsClassImpl compiledElement) {
			PsiClass decompiled = compiledElement.getSourceMirrorClass();
			actionEnum = decompiled != null ? decompiled : actionEnum;
		}


		if (actionEnum != null) {
			List<PsiEnumConstant> enumConstants = Arrays.stream(actionEnum.getFields())
					.filter(PsiEnumConstant.class::isInstance)
					.map(PsiEnumConstant.class::cast)
					.toList();

			// Completion lists every key of the nested ActionType enum at the lowest priority, so
			// these standard keys sort after the other variants.
			final List<Pair<String, LookupElement>> moreVariants = Arrays.stream(ActionType.values()).map(e -> e.key)
					.map(e -> new Pair<>(e, PrioritizedLookupElement.withPriority(LookupElementBuilder.create(e).withIcon(PlatformIcons.ENUM_ICON).withTypeText("Standard action"), Integer.MIN_VALUE)))
					.toList();

			// The JSON value is mapped to a nested constant name by its key and then matched by
			// name in the found enum. For example, cancel-create maps to CANCEL_CREATE and links
			// to the field of that name, while an unknown key gives null and matches no constant.
			String actionEnumName = Arrays.stream(ActionType.values()).filter(e -> e.key.equals(element.getValue())).map(Enum::name).findFirst().orElse(null);
			Optional<PsiEnumConstant> enumActionLinkCandidate = enumConstants
					.stream()
					.filter(e -> Objects.equals(e.getName(), actionEnumName))
					.findFirst().map(e -> e);

			return new Pair<>(enumActionLinkCandidate, moreVariants);
		}

		// Without the enum class, the result has neither a target nor any standard variants.
		return new Pair<>(Optional.empty(), new ArrayList<>());
	}

	/**
	 * Keys accepted as standard actions. Each is tied by constant name to the field of the same
	 * name in the ActionType enum found through the search scope.
	 */
	public enum ActionType {
		CREATE("create"),
		CANCEL_CREATE("cancel-create"),
		SAVE("save"),
		COPY("copy"),
		ASSOCIATE("associate"),
		DELETE("delete");

		final String key;

		ActionType(String key) {
			this.key = key;
		}
	}

	@Override
	public PsiReference @NotNull [] getReferencesByElement(
			@NotNull PsiElement element,
			@NotNull ProcessingContext context) {

		if (element instanceof JsonStringLiteral liElement) {
			List<PsiReference> refs = new ArrayList<>();
			String originalText = element.getText();
			// Quotes are stripped so the reference range can run from 1 to the value length plus
			// 1, the inside of the literal; for save that is 1 to 5.
			String value = originalText.replaceAll("\"", "");

			Project project = element.getProject();
			Module module = ModuleUtil.findModuleForPsiElement(element);

			if (module == null) {
				return PsiReference.EMPTY_ARRAY;
			}

			Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> pair =
					getLinkAndAutocompletionByActionName(liElement, project, module);

			List<LookupElement> collect = pair.getSecond().stream().map(Pair::getSecond).toList();
			// A link is added even when nothing resolved, so completion still gets its variants.
			// The soft flag passed to the base class keeps an unresolved link from being flagged
			// as an error on its own.
			refs.add(new SoftReferenceLink(
					element,
					new TextRange(1, value.length() + 1),
					pair.getFirst().orElse(null),
					collect
			));

			return refs.isEmpty()
					? PsiReference.EMPTY_ARRAY
					: ContainerUtil.toArray(refs, PsiReference[]::new);
		}

		return PsiReference.EMPTY_ARRAY;
	}


	/**
	 * Reference whose target and variants are computed up front by the provider. resolve and
	 * getVariants return them unchanged, so a null target means the name did not resolve.
	 */
	public static class SoftReferenceLink extends PsiReferenceBase<PsiElement> {

		final PsiElement resolve;
		final List<LookupElement> variants;

		public SoftReferenceLink(@NotNull PsiElement element, @NotNull TextRange rangeInElement, @Nullable PsiElement resolve, @NotNull List<LookupElement> variants) {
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
