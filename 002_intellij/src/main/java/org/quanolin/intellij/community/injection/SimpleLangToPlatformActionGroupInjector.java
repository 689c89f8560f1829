/*
 * Injects SimpleLanguage into the first string argument of a four-parameter addGroup call on the
 * platform's action builder, so group keys become named SimpleLanguage elements.
 * isActionGroupNamedElement narrows the candidate step by step: element shape, then pattern,
 * resolved method, return-type package, and finally identity with the addGroup method that
 * FieldMetaBuilderUtil looks up for the module. getInjection wraps only elements that pass every
 * check, with an empty prefix and suffix.
 */
package org.quanolin.intellij.community.injection;

import com.intellij.lang.injection.general.Injection;
import com.intellij.lang.injection.general.LanguageInjectionContributor;
import com.intellij.lang.injection.general.SimpleInjection;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.impl.compiled.ClsMethodImpl;
import com.intellij.psi.util.PsiUtil;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.common.util.PsiMethodPatternExt;
import org.quanolin.intellij.community.language.SimpleLanguage;
import org.jetbrains.annotations.NotNull;

public final class SimpleLangToPlatformActionGroupInjector implements LanguageInjectionContributor { // NOPMD
    public static final String ACTION_PKG_WITHOUT_PLATFORM_PREFIX = ".core.service.action";
    private static final Logger LOG = Logger.getInstance(SimpleLangToPlatformActionGroupInjector.class);
    /**
     * Matches a string literal at argument index 0 of a method named addGroup with exactly four
     * parameters. The or has a single branch.
     */
    @NotNull
    public static final ElementPattern<PsiLiteral> ACTION_GROUP_KEY_PATTERN = StandardPatterns.or(
            JavaUtil.PsiJavaElementPatternFacade.psiLiteralString().methodCallParameter(
                    0,
                    PsiMethodPatternExt.psiMethod().withName("addGroup").withParameterCount(4)
            )
    );

    public static boolean isActionGroupNamedElement(final PsiElement context) {
        if (!(context instanceof PsiLiteralExpression)) {
            return false;
        }

        // The literal's context must be an argument list whose own context is a method call.
        // Literals elsewhere, for example in a new expression, are rejected before the pattern
        // runs.
        if (!(context.getContext() instanceof PsiExpressionList)) {
            return false;
        }
        if (!(context.getContext().getContext() instanceof PsiMethodCallExpression mCall)) {
            return false;
        }
        if (!ACTION_GROUP_KEY_PATTERN.accepts(context)) {
            return false;
        }
        // resolveMethod gives null for an unresolved or ambiguous call, which ends the check.
        PsiMethod psiMethod = mCall.resolveMethod();
        if (psiMethod == null) {
            return false;
        }

        PsiClass targetClass = PsiUtil.resolveClassInClassTypeOnly(psiMethod.getReturnType());
        if (targetClass == null) {
            return false;
        }
        String returnTypeQN = targetClass.getQualifiedName();
        // The return type must lie in the action package under either root. For example, a class
        // in org.quanolin.core.service.action passes, and because the check is a prefix test,
        // subpackages pass too.
        if (returnTypeQN == null
            || !(returnTypeQN.startsWith(Cache.PLATFORM_1 + ACTION_PKG_WITHOUT_PLATFORM_PREFIX)
                 || returnTypeQN.startsWith("org.quanolin" + ACTION_PKG_WITHOUT_PLATFORM_PREFIX))
        ) {
            return false;
        }
        Project project = context.getProject();
        com.intellij.openapi.module.Module module = ModuleUtil.findModuleForPsiElement(context);
        if (module == null) {
            return false;
        }
        // Looked up per module. When it is null, the builder is not available and no injection
        // happens.
        PsiMethod addGroupBuilderMethod = FieldMetaBuilderUtil.getActionBuilderAddGroupMethod(project, module);
        if (addGroupBuilderMethod == null) {
            return false;
        }
        try {
            // A method resolved from a compiled library class is replaced by its source mirror
            // when one exists, because equals compares it with the method returned by the lookup.
            // If getting the mirror throws, a warning is logged and the compiled method is
            // compared as it is.
            if (psiMethod instanceof ClsMethodImpl) {
                PsiMethod decompiled = ((ClsMethodImpl) psiMethod).getSourceMirrorMethod();
                psiMethod = decompiled != null ? decompiled : psiMethod;
            }
        }
        catch (Exception e) {
            LOG.warn("Decompiling unavailale");
        }
        return psiMethod.equals(addGroupBuilderMethod);
    }

    public Injection getInjection(@NotNull final PsiElement context) { // NOPMD
        if (isActionGroupNamedElement(context)) {
            return new SimpleInjection(SimpleLanguage.INSTANCE, "", "", null);
        }
        return null;
    }
}
