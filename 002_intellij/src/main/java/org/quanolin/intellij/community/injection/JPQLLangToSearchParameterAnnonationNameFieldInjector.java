/*
 * Injects the JPQL language, looked up by the ID "EQL", into the string value of the name
 * attribute of the platform's SearchParameter annotation, so that value is edited as a property
 * path of an entity. getInjection first checks the element's position with
 * isSearchParameterAnnotationNameField. It then takes the entity from the first parameter of the
 * first constructor of the enclosing top-level class, and requires that class to carry the Entity
 * annotation from the module's persistence package. The literal is wrapped in a prefix and suffix
 * that turn it into a complete select query over that entity.
 */
package org.quanolin.intellij.community.injection;

import com.intellij.lang.Language;
import com.intellij.lang.injection.general.Injection;
import com.intellij.lang.injection.general.LanguageInjectionContributor;
import com.intellij.lang.injection.general.SimpleInjection;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiUtil;

import java.util.Optional;

import org.quanolin.intellij.community.common.Cache;
import org.jetbrains.annotations.NotNull;

public final class JPQLLangToSearchParameterAnnonationNameFieldInjector implements LanguageInjectionContributor { // NOPMD
    public Injection getInjection(@NotNull final PsiElement context) {
        if (isSearchParameterAnnotationNameField(context)) {
            final Language jpql = Language.findLanguageByID("EQL");
            final com.intellij.openapi.module.Module module = ModuleUtil.findModuleForPsiElement(context);

            if (jpql == null && !(module == null)) {
                //FIXME: warn about absent plugin
                return null;
            }
            // The enclosing top-level class is read as a DTO whose first constructor parameter
            // type names the entity it filters.
            final Optional<PsiClass> entityClass = getClassConstructorFirstArgClassOrNull(context);
            // Only classes annotated with the Entity annotation from the module's persistence
            // package qualify.
            if (entityClass.isEmpty() || !entityClass.get().hasAnnotation(Cache.getPersistenceVersionWithoutDot(
                    context.getProject(),
                    module
            ) + ".Entity")) {
                return null;
            }

            final String entityName = entityClass.get().getName();
            // Example: for entity class Client and the literal "address.city", the injected text
            // reads "select Client.address.city as queryParam from Client", so the value is parsed
            // as a path starting at the entity.
            return new SimpleInjection(jpql, "select " + entityName + ".", " as queryParam from " + entityName, null);
        }
        return null;
    }

    /**
     * Returns empty at each missing step: no top-level class, no constructors, no parameters, or a
     * parameter type that does not resolve to a class, such as a primitive. Only constructors[0]
     * is inspected, so with several constructors their order in the source decides the entity.
     */
    @NotNull private Optional<PsiClass> getClassConstructorFirstArgClassOrNull(@NotNull final PsiElement context) {
        final PsiClass dtoClass = PsiUtil.getTopLevelClass(context);
        if (dtoClass == null) {
            return Optional.empty();
        }
        final PsiMethod[] constructors = dtoClass.getConstructors();
        if (constructors.length == 0) {
            return Optional.empty();
        }
        final PsiMethod constructor = constructors[0];
        final PsiParameterList parameterList = constructor.getParameterList();
        if (parameterList.isEmpty()) {
            return Optional.empty();
        }
        final PsiParameter parameter = parameterList.getParameter(0);
        if (parameter == null) {
            return Optional.empty();
        }
        final PsiType type = parameter.getType();
        return Optional.ofNullable(PsiUtil.resolveClassInClassTypeOnly(type));
    }

    /**
     * Matches only a literal that is the value of a name= pair inside an annotation whose
     * qualified name is the module's platform root package plus
     * ".core.util.filter.SearchParameter". The pair's parent is the parameter list, whose parent
     * must be the annotation. Returns false outside any module, because the root package is
     * resolved per module.
     */
    public static boolean isSearchParameterAnnotationNameField(final PsiElement context) {
        final com.intellij.openapi.module.Module module = ModuleUtil.findModuleForPsiElement(context);
        if (module == null) {
            return false;
        }
        return context instanceof PsiLiteralExpression
               && context.getParent() instanceof final PsiNameValuePair psiNameValuePair
               && "name".equals(psiNameValuePair.getName())
               && context.getParent().getParent() != null
               && context.getParent().getParent().getParent() instanceof final PsiAnnotation psiAnnotation
               && (Cache.getPlatformRootPackageWithoutDot(context.getProject(), module) + ".core.util.filter.SearchParameter")
                   .equals(psiAnnotation.getQualifiedName());
    }
}
