/*
 * Builds a soft reference and completion variants for a JSON string literal that holds an action
 * key. getReferencesByElement finds the element's module and calls
 * getLinkAndAutocompletionByActionName. That method starts from the nearest bc literal and
 * resolves its enum constant and service class. It then pairs each action call's first argument
 * with its second argument rendered as a string, and runs four lookups against the literal's
 * value: plain string key, constant, enum name() call and standard action. The lookups' targets go
 * to JavaFacade.firstNonNull in that order, and all their variants are merged. SoftReferenceLink
 * only hands back these precomputed values.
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
			@NotNull Module module) {
		JsonStringLiteral bcJsonStringLiteral = BcUtil.getNearestBc(element);
		// The bc value read from the nearest literal drives every later lookup, so a literal with
		// no usable bc yields whatever the helpers return for that value.
		String bc = JsonFacade.safeGetValueAsString(bcJsonStringLiteral);

		PsiEnumConstant bcPsiElement = EnumBcUtil.getLinkAndAutocompletionByBc(
				bc,
				project,
				module
		).getFirst();
		PsiClass bcEnumServiceClass = EnumBcUtil.getBcServiceClass(bcPsiElement, project, module);
		List<PsiReference> actionMethodsRefs = BcUtil.getActionMethodsRefs(bcEnumServiceClass);
		// Each reference's element is the place where an action method is used, and its call
		// arguments are read in the next step.
		List<PsiElement> actionMethods = actionMethodsRefs.stream().map(PsiReference::getElement).toList();

		// References whose element has no call argument list are dropped here rather than failing
		// later.
		List<PsiExpressionList> actionCallArgs = actionMethods.stream()
				.map(JavaExpressionUtil::getCallArgumentList)
				.filter(Objects::nonNull)
				.toList();

		// Empty argument lists are skipped so a first argument exists. Each pair maps a key
		// expression to its action name, and the three key lookups below read this same list.
		List<Pair<PsiExpression, String>> actionKeyExpressionsToActionName = actionCallArgs.stream()
				.filter(e -> !e.isEmpty())
				.map(e -> new Pair<>(
						JavaExpressionUtil.getFirstCallArg(e),
						JavaExpressionUtil.computeSecondCallArgToString(e, project)))
				.toList();

		Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> actionStringRef = JavaExpressionUtil.getRefIfKeyIsString(
				element.getValue(),
				project,
				module,
				actionKeyExpressionsToActionName
		);

		Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> actionConstRef = JavaExpressionUtil.getRefIfKeyIsConstant(
				element.getValue(),
				project,
				actionKeyExpressionsToActionName
		);

		Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> actionEnumConstRef = JavaExpressionUtil.getRefIfKeyIsEnumNameCall(
				element.getValue(),
				actionKeyExpressionsToActionName
		);

		Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> actionStandardRef = getRefIfKeyIsStandardAction(
				element,
				project,
				module,
				bcEnumServiceClass);

		// Order sets precedence: a string key match wins over a constant, then an enum name()
		// call, then a standard action.
		PsiElement ref = JavaFacade.firstNonNull(
				actionStringRef.getFirst().orElse(null),
				actionConstRef.getFirst().orElse(null),
				actionEnumConstRef.getFirst().orElse(null),
				actionStandardRef.getFirst().orElse(null)
		);

		// Variants from all four sources are concatenated in the same order, with no removal of
		// duplicates.
		List<Pair<String, LookupElement>> vars = Stream.of(
						actionStringRef.getSecond(),
						actionConstRef.getSecond(),
						actionEnumConstRef.getSecond(),
						actionStandardRef.getSecond()
				).flatMap(Collection::stream)
				.toList();

		return new Pair<>(Optional.ofNullable(ref), vars);
	}

	@NotNull
	private static Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> getRefIfKeyIsStandardAction(
			@NotNull JsonStringLiteral element,
			@NotNull Project project,
			@NotNull Module module,
			PsiClass bcEnumServiceClass) {
		JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);

		// ActionType is searched for in the module, its parents, its children and libraries, under
		// the platform root package read from Cache.
		GlobalSearchScope scope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
		PsiClass actionEnum = javaPsiFacade.findClass(Cache.getPlatformRootPackageWithoutDot(project, module) +
				".core.dto.rowmeta.ActionType", scope);
		// For a class from compiled code, its source mirror is used when one exists, so the link
		// can point into source; otherwise the compiled class is kept.
		if (actionEnum instanceof ClsClassImpl) {
			ClsClassImpl compiledElement = (ClsClassImpl) actionEnum;
			PsiClass decompiled = compiledElement.getSourceMirrorClass();
			actionEnum = decompiled != null ? decompiled : actionEnum;
		}

		if (actionEnum != null) {
			List<PsiEnumConstant> enumConstants = Arrays.stream(actionEnum.getFields())
					.filter(PsiEnumConstant.class::isInstance)
					.map(PsiEnumConstant.class::cast)
					.toList();

			// Every standard key is offered whether or not the service implements it; priority
			// Integer.MIN_VALUE ranks these below the other variants.
			List<Pair<String, LookupElement>> moreVariants = Arrays.stream(StandardActionType.values())
					.map(e -> e.key)
					.map(e -> new Pair<>(
							e,
							PrioritizedLookupElement.withPriority(
									LookupElementBuilder.create(e)
											.withIcon(PlatformIcons.ENUM_ICON)
											.withTypeText("Standard action"),
									Integer.MIN_VALUE)
					))
					.toList();

			// fromKey gives null for a value that is not a standard key, which leads to variants
			// without a link.
			StandardActionType standardAction = StandardActionType.fromKey(element.getValue());

			// A link needs a standard key, a known service class and an implementation in that
			// class. Even then the result is empty if no ActionType constant has the standard
			// action's enum name.
			if (standardAction != null && bcEnumServiceClass != null) {
				if (existsStandardActionImplementation(bcEnumServiceClass, standardAction)) {
					String actionEnumName = Optional.of(standardAction).map(Enum::name).orElse(null);
					Optional<PsiEnumConstant> enumActionLinkCandidate = enumConstants
							.stream()
							.filter(e -> Objects.equals(e.getName(), actionEnumName))
							.findFirst();
					return new Pair<>(enumActionLinkCandidate, moreVariants);
				} else {
					return new Pair<>(Optional.empty(), moreVariants);
				}
			} else {
				return new Pair<>(Optional.empty(), moreVariants);
			}
		} else {
			// Without the ActionType class neither a link nor standard variants can be produced.
			return new Pair<>(Optional.empty(), new ArrayList<>());
		}
	}

	private static boolean existsStandardActionImplementation(
			@NotNull
			PsiClass bcEnumServiceClass,
			@NotNull
			StandardActionType standardAction) {
		// Either a lambda-style reference or a builder reference to the standard action counts as
		// an implementation.
		return !BcUtil.getActionBuilderStandardActionLambdaStyleRefs(bcEnumServiceClass, standardAction).isEmpty()
				|| !BcUtil.getActionBuilderStandardActionRefs(bcEnumServiceClass, standardAction).isEmpty();
	}

	@Override
	public PsiReference [] getReferencesByElement(
			@NotNull PsiElement element,
			@NotNull ProcessingContext context) {
		// Non-JSON-string elements get no references.
		if (!(element instanceof JsonStringLiteral)) {
			return PsiReference.EMPTY_ARRAY;
		}
		List<PsiReference> refs = new ArrayList<>();

		String originalText = element.getText();
		// Every quote character is removed, and the remaining length sizes the range. For example,
		// the text "save" with its quotes gives value save of length 4, so the range is (1, 5),
		// just inside the quotes.
		String value = originalText.replaceAll("\"", "");

		Project project = element.getProject();
		Module module = ModuleUtil.findModuleForPsiElement(element);
		// Without a module no search scope can be built, so nothing is resolved.
		if (module == null) {
			return PsiReference.EMPTY_ARRAY;
		}

		JsonStringLiteral literal = JsonStringLiteral.class.cast(element);

		Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> pair = getLinkAndAutocompletionByActionName(
				literal,
				project,
				module
		);

		List<LookupElement> collect = pair.getSecond().stream().map(p -> p.getSecond()).toList();

		// One reference is added even when the target is null, so completion variants stay
		// available for keys that do not resolve yet.
		refs.add(new SoftReferenceLink(
				element,
				new TextRange(1, value.length() + 1),
				pair.getFirst().orElse(null),
				collect
		));

		return refs.isEmpty() ? PsiReference.EMPTY_ARRAY : ContainerUtil.toArray(refs, PsiReference[]::new);
	}

	/**
	 * Soft reference that resolves to a precomputed element and offers precomputed completion variants.
	 */
	public static class SoftReferenceLink extends PsiReferenceBase<PsiElement> {


		/**
		 * May be null when no lookup found a target; resolve() then returns null.
		 */
		final PsiElement resolve;
		final List<LookupElement> variants;

		public SoftReferenceLink(@NotNull PsiElement element,
				@NotNull TextRange rangeInElement,
				@Nullable PsiElement resolve,
				@NotNull List<LookupElement> variants) {
			// Passing true marks the reference as soft, so an unresolved key is not highlighted as
			// an error.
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
		public Object[] getVariants() {
			// Variants come back as the LookupElement objects in the merged order built above.
			return variants.toArray();
		}
	}

}
