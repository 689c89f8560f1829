/*
 * Injects SimpleLanguage into the first string argument of the platform action builder's add and
 * action methods, so action keys become named SimpleLanguage elements.
 * getInjectedNameIdentifierOwner, also used by the meta-files injector, reads the injected element
 * back out of a host. isActionNamedElement runs a chain of checks: a literal inside the argument
 * list of a call, ACTION_KEY_PATTERN, a resolved method whose return type is in the action
 * package, then equality with one of four builder methods that FieldMetaBuilderUtil finds for the
 * module. getInjection wraps each passing element with an empty prefix and suffix.
 */
package org.quanolin.intellij.community.injection;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.injection.general.Injection;
import com.intellij.lang.injection.general.LanguageInjectionContributor;
import com.intellij.lang.injection.general.SimpleInjection;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.patterns.StandardPatterns;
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
import com.intellij.psi.util.PsiUtil;

import java.util.List;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.language.SimpleLanguage;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SimpleLangToPlatformActionInjector implements LanguageInjectionContributor { // NOPMD
    public static final String ACTION_PKG_WITHOUT_PLATFORM_PREFIX = ".core.service.action";
    private static final Logger LOG = Logger.getInstance(SimpleLangToPlatformActionInjector.class);

    /**
     * Each check is cheaper than the next. Shape and pattern tests come before method resolution
     * and the per-module lookups, so most literals are rejected early.
     */
    public static boolean isActionNamedElement(final PsiElement context) {
        if (!(context instanceof PsiLiteralExpression)) {
            return false;
        }

        if (!(context.getContext() instanceof PsiExpressionList)) {
            return false;
        }
        if (!(context.getContext().getContext() instanceof PsiMethodCallExpression mCall)) {
            return false;
        }
        // Only two-parameter methods named action or add pass. A call with the same name but a
        // different number of parameters stops here.
        if (!ACTION_KEY_PATTERN.accepts(context)) {
            return false;
        }
        PsiMethod psiMethod = mCall.resolveMethod();
        if (psiMethod == null) {
            return false;
        }

        PsiClass targetClass = PsiUtil.resolveClassInClassTypeOnly(psiMethod.getReturnType());
        if (targetClass == null) {
            return false;
        }
        String returnTypeQN = targetClass.getQualifiedName();
        // Accepts a return type in ".core.service.action", or any subpackage of it, under either
        // Cache.PLATFORM_1 or "org.quanolin".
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
        // Each of the four lookups may return null. The check goes on as long as at least one of
        // them is found.
        final PsiMethod actionBuilderAddMethod = FieldMetaBuilderUtil.getActionBuilderAddMethod(project, module);
        final PsiMethod actionBuilderActionMethod = FieldMetaBuilderUtil.getActionBuilderActionMethod(project, module);
        final PsiMethod actionDescriptionBuilderAddMethod = FieldMetaBuilderUtil.getActionDescriptionBuilderAddMethod(project, module);
        final PsiMethod actionDescriptionBuilderActionMethod = FieldMetaBuilderUtil.getActionDescriptionBuilderActionMethod(project, module);

        // When all four are missing, no builder method exists in the module, so nothing could
        // match.
        if (actionBuilderActionMethod == null
            && actionBuilderAddMethod == null
            && actionDescriptionBuilderActionMethod == null
            && actionDescriptionBuilderAddMethod == null) {
            return false;
        }
        try {
            // Swaps a method from a compiled class for its source mirror, when present, so that it
            // can equal the looked-up source method. A failure is logged and the compiled method
            // is kept.
            if (psiMethod instanceof ClsMethodImpl) {
                PsiMethod decompiled = ((ClsMethodImpl) psiMethod).getSourceMirrorMethod();
                psiMethod = decompiled != null ? decompiled : psiMethod;
            }
        }
        catch (Exception e) {
            LOG.warn("Ups", e);
        }
        // psiMethod is non-null here, so comparing it with a null lookup result just gives false
        // for that branch. For example, add("save", handler) resolved on the action builder
        // matches actionBuilderAddMethod.
        return psiMethod.equals(actionBuilderAddMethod)
               || psiMethod.equals(actionBuilderActionMethod)
               || psiMethod.equals(actionDescriptionBuilderAddMethod)
               || psiMethod.equals(actionDescriptionBuilderActionMethod);
    }

    /**
     * Two alternatives: a string literal at index 0 of a two-parameter method named action, or of
     * a two-parameter method named add.
     */
    @NotNull
    public static final ElementPattern<PsiLiteral> ACTION_KEY_PATTERN = StandardPatterns.or(
            JavaUtil.PsiJavaElementPatternFacade.psiLiteralString().methodCallParameter(
                    0,
                    PsiJavaPatterns.psiMethod().withName("action")
                            .withParameterCount(2)
            ),
            JavaUtil.PsiJavaElementPatternFacade.psiLiteralString().methodCallParameter(
                    0,
                    PsiJavaPatterns.psiMethod().withName("add")
                            .withParameterCount(2)
            )
    );

    @Nullable
    public static SimpleNamedElement getInjectedNameIdentifierOwner(@NotNull final Project project, @NotNull final com.intellij.openapi.module.Module module, @Nullable final PsiElement name) { // NOPMD
        // Stays null unless name is an injection host with at least one injected file. Only the
        // first injected file is searched, and findChildOfType returns its first
        // SimpleNamedElement descendant.
        SimpleNamedElement injectedName = null;
        if (name instanceof PsiLanguageInjectionHost) {
            final List<Pair<PsiElement, TextRange>> injectedPsiFiles = InjectedLanguageManager.getInstance(project).getInjectedPsiFiles(name);
            // The list is checked for null and for emptiness, because get(0) on an empty list
            // would throw.
            if (injectedPsiFiles != null && !injectedPsiFiles.isEmpty()) {
                injectedName = PsiTreeUtil.findChildOfType(injectedPsiFiles.get(0).getFirst(), SimpleNamedElement.class);
            }
        }
        return injectedName;
    }

    public Injection getInjection(@NotNull final PsiElement context) { // NOPMD
        if (isActionNamedElement(context)) {
            return new SimpleInjection(SimpleLanguage.INSTANCE, "", "", null);
        }
        return null;
    }

}
