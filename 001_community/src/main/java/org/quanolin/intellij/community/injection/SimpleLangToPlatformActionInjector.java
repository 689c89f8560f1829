/*
 * Injects the simple language into the first string argument of two-argument action and add calls
 * made on the action builders. The literal passes through cheap structural and pattern checks, and
 * then the call is resolved. The call's return type must be under an action package of either
 * platform root, and the resolved method must equal one of four reference methods looked up for
 * the current module. A separate helper reads back the first named element inside an already
 * injected literal.
 */
package org.quanolin.intellij.community.injection;

import static com.intellij.openapi.diagnostic.Logger.getInstance;
import static com.intellij.patterns.PsiJavaPatterns.psiMethod;
import static com.intellij.patterns.StandardPatterns.or;
import static com.intellij.psi.util.PsiUtil.resolveClassInClassTypeOnly;
import static org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.getActionBuilderActionMethod;
import static org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.getActionBuilderAddMethod;
import static org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.getActionDescriptionBuilderActionMethod;
import static org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.getActionDescriptionBuilderAddMethod;
import static org.quanolin.intellij.community.common.util.JavaUtil.PsiJavaElementPatternFacade.psiLiteralString;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.injection.general.Injection;
import com.intellij.lang.injection.general.LanguageInjectionContributor;
import com.intellij.lang.injection.general.SimpleInjection;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.impl.compiled.ClsMethodImpl;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.language.SimpleLanguage;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SimpleLangToPlatformActionInjector implements LanguageInjectionContributor {
	public static final String ACTION_PKG_WITHOUT_PLATFORM_PREFIX = ".core.service.action";

	/**
	 * Either alternative may match: a string literal at argument 0 of any two-parameter method
	 * named action or add. Class membership is checked later by comparing resolved methods.
	 */
	@NotNull
	public static final ElementPattern<PsiLiteral> ACTION_KEY_PATTERN = or(
			psiLiteralString().methodCallParameter(0,
					psiMethod().withName("action").withParameterCount(2)),
			psiLiteralString().methodCallParameter(0,
					psiMethod().withName("add").withParameterCount(2))
	);

	private static final Logger LOG = getInstance(SimpleLangToPlatformActionInjector.class);

	/**
	 * The checks run from cheapest to most expensive. Structural tests and the pattern come first,
	 * then call resolution, then the per-module lookup of the reference methods.
	 */
	public static boolean isActionNamedElement(PsiElement context) {
		if (!(context instanceof PsiLiteralExpression)) {
			return false;
		}
		if (!(context.getContext() instanceof PsiExpressionList)) {
			return false;
		}
		if (!(context.getContext().getContext() instanceof PsiMethodCallExpression mCall)) {
			return false;
		}
		if (!ACTION_KEY_PATTERN.accepts(context)) {
			return false;
		}

		// An unresolved call, such as one that is ambiguous or refers to a missing method, is not
		// injected.
		PsiMethod psiMethod = mCall.resolveMethod();
		if (psiMethod == null) {
			return false;
		}

		PsiClass targetClass = resolveClassInClassTypeOnly(psiMethod.getReturnType());
		if (targetClass == null) {
			return false;
		}

		String returnTypeQN = targetClass.getQualifiedName();
		if (returnTypeQN == null) {
			return false;
		}

		// The comparison is by prefix, so builder classes in subpackages of the action package
		// pass as well.
		if (!((returnTypeQN.startsWith(Cache.PLATFORM_1 + ACTION_PKG_WITHOUT_PLATFORM_PREFIX))
				||(returnTypeQN.startsWith("org.quanolin" + ACTION_PKG_WITHOUT_PLATFORM_PREFIX)))) return false;

		Project project = context.getProject();
		Module module = ModuleUtil.findModuleForPsiElement(context);
		if (module == null) {
			return false;
		}

		// Each of the four lookups may return null independently, for example when a module's
		// platform version lacks one of the builders.
		PsiMethod actionBuilderAddMethod = getActionBuilderAddMethod(
				project, module
		);
		PsiMethod actionBuilderActionMethod = getActionBuilderActionMethod(
				project, module
		);
		PsiMethod actionDescriptionBuilderAddMethod = getActionDescriptionBuilderAddMethod(
				project, module
		);
		PsiMethod actionDescriptionBuilderActionMethod = getActionDescriptionBuilderActionMethod(
				project, module
		);

		// The check stops early only when none of the reference methods was found. A null
		// reference method can still never match below, because equals with null returns false.
		if (actionBuilderActionMethod == null
				&& actionBuilderAddMethod == null
				&& actionDescriptionBuilderActionMethod == null
				&& actionDescriptionBuilderAddMethod == null
		) {
			return false;
		}

		// a method resolved from a library class is compared via its source mirror
		try {
			// Without this step a method from a compiled library class would never equal the
			// reference method.
			if (psiMethod instanceof ClsMethodImpl orig) {
				PsiMethod decompiled = orig.getSourceMirrorMethod();
				psiMethod = (decompiled != null) ? decompiled : psiMethod;
			}
		} catch (Exception e) {
			// On failure the original resolved method is kept and still compared.
			LOG.warn("Ups", e);
		}

		// The literal is accepted when the resolved method is any one of the four builder methods.
		return psiMethod.equals(actionBuilderAddMethod)
				|| psiMethod.equals(actionBuilderActionMethod)
				|| psiMethod.equals(actionDescriptionBuilderAddMethod)
				|| psiMethod.equals(actionDescriptionBuilderActionMethod);
	}

	@Nullable
	public static SimpleNamedElement getInjectedNameIdentifierOwner(
			@NotNull Project project,
			@NotNull Module module,
			@Nullable PsiElement name
	) {
		SimpleNamedElement injectedName = null;
		// Only injection hosts, such as string literals, can carry injected files; any other
		// element gives null.
		if (name instanceof PsiLanguageInjectionHost) {
			List<Pair<PsiElement, TextRange>> injectedPsiFiles = InjectedLanguageManager.getInstance(project)
					.getInjectedPsiFiles(name);
			// The manager may return null or an empty list when nothing has been injected yet, so
			// both cases are handled before the first entry is read.
			if (injectedPsiFiles != null && !injectedPsiFiles.isEmpty()) {
				// Only the first injected file is searched, and findChildOfType returns its first
				// matching descendant, so a literal holding several names yields only the first
				// one.
				injectedName = PsiTreeUtil.findChildOfType(
						injectedPsiFiles.get(0).getFirst(), SimpleNamedElement.class);
			}
		}
		return injectedName;
	}

	@Override
	public Injection getInjection(@NotNull PsiElement context) {
		// Empty prefix and suffix make the literal's whole content the injected text, the same as
		// in the group and enum injectors.
		if (isActionNamedElement(context)) {
			return new SimpleInjection(SimpleLanguage.INSTANCE, "", "", null);
		}
		return null;
	}
}
