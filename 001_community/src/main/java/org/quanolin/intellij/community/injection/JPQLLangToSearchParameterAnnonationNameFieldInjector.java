/*
 * Injects the language registered under ID "EQL" into the name attribute of a SearchParameter
 * annotation, so the attribute is checked as a property path. The annotation's qualified name is
 * built from the module's platform root package. The entity comes from the first parameter of the
 * first constructor of the enclosing top-level class, and it must carry the persistence Entity
 * annotation. The literal is then wrapped so that, for an entity Client and the literal
 * "address.city", the checked text is "select Client.address.city as queryParam from Client".
 */
package org.quanolin.intellij.community.injection;

import static com.intellij.psi.util.PsiUtil.resolveClassInClassTypeOnly;
import static org.quanolin.intellij.community.common.Cache.getPersistenceVersionWithoutDot;
import static org.quanolin.intellij.community.common.Cache.getPlatformRootPackageWithoutDot;

import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.lang.Language;
import com.intellij.lang.injection.general.Injection;
import com.intellij.lang.injection.general.LanguageInjectionContributor;
import com.intellij.lang.injection.general.SimpleInjection;
import com.intellij.openapi.module.Module;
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

import org.jetbrains.annotations.NotNull;

final public class JPQLLangToSearchParameterAnnonationNameFieldInjector implements LanguageInjectionContributor {
	/**
	 * Returns false without a module because the annotation's package prefix is resolved per
	 * module. Otherwise the literal's parent must be a pair named "name", and that pair's
	 * grandparent must be the annotation.
	 */
	public static boolean isSearchParameterAnnotationNameField(PsiElement context) {
		Module module = ModuleUtil.findModuleForPsiElement(context);
		if (module == null) {
			return false;
		} else {
			// The pair's direct parent is the annotation's parameter list, which is why the
			// annotation is three parents up from the literal.
			return context instanceof PsiLiteralExpression
					&& context.getParent() instanceof PsiNameValuePair
					&& "name".equals(((PsiNameValuePair) context.getParent()).getName())
					&& context.getParent().getParent() != null
					&& context.getParent().getParent().getParent() instanceof PsiAnnotation
					&& (getPlatformRootPackageWithoutDot(context.getProject(), module) + ".core.util.filter.SearchParameter")
					.equals(((PsiAnnotation) context.getParent().getParent().getParent()).getQualifiedName());
		}
	}

	@Override
	public Injection getInjection(@NotNull PsiElement context) {
		if (isSearchParameterAnnotationNameField(context)) {
			// The language is looked up by ID at each call, so the injection depends on another
			// plugin having registered it.
			Language jpql = Language.findLanguageByID("EQL");
			Module module = ModuleUtil.findModuleForPsiElement(context);
			if (jpql == null && module != null) {
				return null;
			}
			// An empty result means the top-level class has no constructor, no first parameter, or
			// a first parameter whose type is not a class; in all of these cases nothing is
			// injected.
			Optional<PsiClass> entityClass = getClassConstructorFirstArgClassOrNull(context);
			if (!entityClass.isEmpty() && AnnotationUtil.isAnnotated(
					entityClass.get(),
					getPersistenceVersionWithoutDot(context.getProject(), module) + ".Entity",
					0
			)) {
				// The simple name is used both as the query alias and as the entity name in the
				// from clause.
				String entityName = entityClass.get().getName();
				// wrap the literal into a query so it is checked as a path of the entity
				return new SimpleInjection(jpql,
						"select " + entityName + ".",
						" as queryParam from " + entityName,
						null);
			}
		}
		return null;
	}

	@NotNull
	private Optional<PsiClass> getClassConstructorFirstArgClassOrNull(@NotNull PsiElement context) {
		PsiClass dtoClass = PsiUtil.getTopLevelClass(context);
		if (dtoClass == null) {
			return Optional.empty();
		}
		PsiMethod[] constructors = dtoClass.getConstructors();
		if (constructors.length == 0) {
			return Optional.empty();
		}
		PsiMethod constructor = constructors[0];
		PsiParameterList parameterList = constructor.getParameterList();
		if (parameterList.isEmpty()) {
			return Optional.empty();
		}
		PsiParameter parameter = parameterList.getParameter(0);
		if (parameter == null) {
			return Optional.empty();
		}
		PsiType type = parameter.getType();
		return Optional.ofNullable(resolveClassInClassTypeOnly(type));
	}
}
