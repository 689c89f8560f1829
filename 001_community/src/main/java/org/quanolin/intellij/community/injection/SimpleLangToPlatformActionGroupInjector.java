/*
 * Injects the simple language into the first string argument of four-argument addGroup calls, but
 * only when the call resolves to the action builder's addGroup method for the current module. The
 * literal passes through cheap structural and pattern checks first. The call is then resolved and
 * its return type must lie under an action package of either platform root. Only after that is the
 * module's reference method looked up and compared with the resolved method.
 */
package org.quanolin.intellij.community.injection;

import static com.intellij.openapi.diagnostic.Logger.getInstance;
import static com.intellij.patterns.StandardPatterns.or;
import static com.intellij.psi.util.PsiUtil.resolveClassInClassTypeOnly;
import static org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.getActionBuilderAddGroupMethod;
import static org.quanolin.intellij.community.common.util.JavaUtil.PsiJavaElementPatternFacade.psiLiteralString;
import static org.quanolin.intellij.community.common.util.PsiMethodPatternExt.psiMethod;

import com.intellij.lang.injection.general.Injection;
import com.intellij.lang.injection.general.LanguageInjectionContributor;
import com.intellij.lang.injection.general.SimpleInjection;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.impl.compiled.ClsMethodImpl;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.language.SimpleLanguage;
import org.jetbrains.annotations.NotNull;

public final class SimpleLangToPlatformActionGroupInjector implements LanguageInjectionContributor {
	/**
	 * This path is appended to both platform roots and compared as a prefix, so return types in
	 * subpackages of the action package also qualify.
	 */
	public static final String ACTION_PKG_WITHOUT_PLATFORM_PREFIX = ".core.service.action";

	@NotNull
	public static final ElementPattern<PsiLiteral> ACTION_GROUP_KEY_PATTERN = or(
			psiLiteralString().methodCallParameter(0,
					psiMethod().withName("addGroup")
							.withParameterCount(4)
			)
	);

	private static final Logger LOG = getInstance(SimpleLangToPlatformActionGroupInjector.class);

	public static boolean isActionGroupNamedElement(PsiElement context) {
		if (!(context instanceof PsiLiteralExpression)) {
			return false;
		}
		// getContext is used instead of getParent, so the literal must sit directly in the call's
		// argument list.
		if (!(context.getContext() instanceof PsiExpressionList)) {
			return false;
		}
		if (!(context.getContext().getContext() instanceof PsiMethodCallExpression mCall)) {
			return false;
		}
		if (!ACTION_GROUP_KEY_PATTERN.accepts(context)) {
			return false;
		}

		// An unresolved call, such as one with a type error or an ambiguous overload, is not
		// injected.
		PsiMethod psiMethod = mCall.resolveMethod();
		if (psiMethod == null) {
			return false;
		}

		// The return type must be a class type; a void, primitive or array return yields no class
		// and rejects the call.
		PsiClass targetClass = resolveClassInClassTypeOnly(psiMethod.getReturnType());
		if (targetClass == null) {
			return false;
		}

		String returnTypeQN = targetClass.getQualifiedName();
		if (returnTypeQN == null) {
			return false;
		}

		if (!((returnTypeQN.startsWith(Cache.PLATFORM_1 + ACTION_PKG_WITHOUT_PLATFORM_PREFIX))
					||(returnTypeQN.startsWith("org.quanolin" + ACTION_PKG_WITHOUT_PLATFORM_PREFIX)))) {
			return false;
		}

		Project project = context.getProject();
		// A literal outside any module, such as one in a library source, is rejected because the
		// reference method is resolved per module.
		Module module = ModuleUtil.findModuleForPsiElement(context);
		if (module == null) {
			return false;
		}

		PsiMethod actionBuilderAddGroupMethod = getActionBuilderAddGroupMethod(
				project, module
		);
		if (actionBuilderAddGroupMethod == null) {
			return false;
		}
		// a method resolved from a library class is compared via its source mirror
		try {
			// Without this step a method resolved from a compiled library class would be a
			// different PSI object from the reference method, and the equality check below would
			// fail.
			if (psiMethod instanceof ClsMethodImpl orig) {
				PsiMethod decompiled = orig.getSourceMirrorMethod();
				psiMethod = (decompiled != null) ? decompiled : psiMethod;
			}
		} catch (Exception e) {
			// If the mirror lookup throws, the warning is logged and the original resolved method
			// is still compared.
			LOG.warn("Decompiling unavailale");
		}

		// Only an exact match with the reference addGroup method is accepted; a same-named method
		// on another class in the action package is rejected.
		return psiMethod.equals(actionBuilderAddGroupMethod);
	}

	@Override
	public Injection getInjection(@NotNull PsiElement context) {
		if (isActionGroupNamedElement(context)) {
			return new SimpleInjection(SimpleLanguage.INSTANCE, "", "", null);
		}
		return null;
	}
}
