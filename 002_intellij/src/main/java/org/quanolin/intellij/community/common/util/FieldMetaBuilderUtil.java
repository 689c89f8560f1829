/*
 * Finds builder methods and field-meta classes in the user's project through PSI, and inserts
 * generated statements into meta-building methods. Each public lookup that takes a project and
 * module caches its result on the module and recomputes it when project roots change. Each one
 * delegates to a private method that resolves a class under the platform root package, then picks
 * one method by name and either arity or exact parameter types. getFieldMetaImplClass leads to the
 * class whose build methods the getBuild...MetaMethod lookups find. The addField and producer
 * methods then insert statements into those methods.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.impl.compiled.ClsClassImpl;
import com.intellij.psi.impl.source.PsiClassImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.cache.PlatformToolsJavaLibraryModificationTracker;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldMetaBuilderUtil {

	@Nullable
	public static PsiMethod getActionDescriptionBuilderAddMethod(@NotNull final Project project, @NotNull final Module module) {
		// The project only selects the cache manager. The value is stored on the module and
		// depends on ProjectRootManager, so root or library changes make it recompute on the next
		// call.
		final CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
		return valuesManager.getCachedValue(module, () -> new CachedValueProvider.Result<>(getActionDescriptionBuilderAddMethodInner(module),
				ProjectRootManager.getInstance(module.getProject())));
	}

	@Nullable
	private static PsiMethod getActionDescriptionBuilderAddMethodInner(final Module module) {
		final JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
		final GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
		// The class name is the root package plus a fixed suffix, so a root of "com.x" gives
		// "com.x.core.service.action.ActionDescriptionBuilder". Arity 2 selects the two-parameter
		// "add" overload.
		return getClassMethod(instance, Cache.getPlatformRootPackageWithoutDot(module.getProject(), module) + ".core.service.action.ActionDescriptionBuilder",
				scp, "add", 2);
	}

	@Nullable
	public static PsiMethod getActionDescriptionBuilderActionMethod(@NotNull final Project project, @NotNull final Module module) {

		final CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
		return valuesManager.getCachedValue(module, () -> new CachedValueProvider.Result<>(getActionDescriptionBuilderActionMethodInner(module),
				ProjectRootManager.getInstance(module.getProject())));

	}

	@Nullable
	private static PsiMethod getActionDescriptionBuilderActionMethodInner(final Module module) {
		final JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
		final GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
		// Same class as the "add" lookup above, but this selects the two-parameter "action"
		// method.
		return getClassMethod(instance, Cache.getPlatformRootPackageWithoutDot(module.getProject(), module) + ".core.service.action.ActionDescriptionBuilder",
				scp, "action", 2);
	}

	@Nullable
	public static PsiMethod getActionBuilderActionMethod(@NotNull final Project project, @NotNull final Module module) {
		final CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
		return valuesManager.getCachedValue(module, () -> new CachedValueProvider.Result<>(getActionBuilderActionMethodInner(module),
				ProjectRootManager.getInstance(module.getProject())));
	}

	@Nullable
	public static PsiMethod getActionBuilderAddGroupMethod(@NotNull final Project project, @NotNull final Module module) {
		final CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
		return valuesManager.getCachedValue(module, () -> new CachedValueProvider.Result<>(getActionBuilderAddGroupMethodInner(module),
				ProjectRootManager.getInstance(module.getProject())));
	}

	@Nullable
	private static PsiMethod getActionBuilderAddGroupMethodInner(final Module module) {
		final JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
		final GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
		// Arity 4 selects the four-parameter "addGroup" of ActionsBuilder.
		return getClassMethod(instance, Cache.getPlatformRootPackageWithoutDot(module.getProject(), module) + ".core.service.action.ActionsBuilder",
				scp, "addGroup", 4);
	}

	@Nullable
	public static PsiMethod getActionBuilderAddMethod(@NotNull final Project project, @NotNull final Module module) {
		final CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
		return valuesManager.getCachedValue(module, () -> new CachedValueProvider.Result<>(getActionBuilderAddMethodInner(module),
				ProjectRootManager.getInstance(module.getProject())));
	}

	@Nullable
	public static PsiMethod getActionsBuilderActionWithLambda(@NotNull final Project project, @NotNull final Module module) {
		final CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
		// Besides root changes, this value also depends on the
		// PlatformToolsJavaLibraryModificationTracker service, so changes to that tracker also
		// force a recompute. The call resolves to the private single-argument overload of the same
		// name.
		return valuesManager.getCachedValue(module, () -> new CachedValueProvider.Result<>(getActionsBuilderActionWithLambda(module),
				module.getProject().getService(PlatformToolsJavaLibraryModificationTracker.class), ProjectRootManager.getInstance(module.getProject())));
	}

	@Nullable
	private static PsiMethod getActionBuilderAddMethodInner(final Module module) {
		final JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
		final GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
		return getClassMethod(instance, Cache.getPlatformRootPackageWithoutDot(module.getProject(), module) + ".core.service.action.ActionsBuilder",
				scp, "add", 2);
	}

	@Nullable
	private static PsiMethod getActionsBuilderActionWithLambda(final Module module) {
		final JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
		final GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
		// The lookup matches by parameter type rather than arity, so it finds the "action" taking
		// one UnaryOperator. The two-parameter "action" found by getActionBuilderActionMethodInner
		// is a different method.
		return getClassMethod(instance, Cache.getPlatformRootPackageWithoutDot(module.getProject(), module) + ".core.service.action.ActionsBuilder",
				scp, "action", List.of("java.util.function.UnaryOperator"));
	}

	@Nullable
	private static PsiMethod getActionBuilderActionMethodInner(final Module module) {
		final JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
		final GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
		return getClassMethod(instance, Cache.getPlatformRootPackageWithoutDot(module.getProject(), module) + ".core.service.action.ActionsBuilder",
				scp, "action", 2);
	}

	/**
	 * Finds the first method of className named methodName with exactly `parameterCount` parameters.
	 * Returns null when the class is not in scope or nothing matches. Among same-name overloads of
	 * equal arity, whichever getMethods lists first wins.
	 */
	@Nullable
	private static PsiMethod getClassMethod(final JavaPsiFacade instance, final String className, final GlobalSearchScope scp, final String methodName,
			final int parameterCount) {
		PsiClass actionBuilderPsiClass = instance.findClass(className, scp);
		// For a compiled library class, this switches to its source mirror when attached sources
		// provide one, so callers get source-backed PSI. Otherwise it keeps the compiled class.
		if (actionBuilderPsiClass instanceof ClsClassImpl) {
			final ClsClassImpl compiledElement = ((ClsClassImpl) actionBuilderPsiClass);
			final PsiClass decompiled = compiledElement.getSourceMirrorClass();
			actionBuilderPsiClass = decompiled != null ? decompiled : actionBuilderPsiClass;
		}
		// findClass gives null when the class is not in the scope, and the lookup then returns
		// null.
		if (actionBuilderPsiClass == null) {
			return null;
		}
		return Arrays.stream(actionBuilderPsiClass.getMethods())
				.filter(m -> methodName.equals(m.getName()) && m.getParameterList().getParameters().length == parameterCount).findFirst().orElse(null);
	}

	/**
	 * Finds the first method named methodName whose parameter count equals the list size and whose
	 * parameter classes match the list, position by position. It returns null when the class is
	 * absent or no method matches.
	 */
	@Nullable
	private static PsiMethod getClassMethod(@NotNull final JavaPsiFacade instance, @NotNull final String className,
			@NotNull final GlobalSearchScope scp, @NotNull final String methodName, @NotNull final List<String> methodParamsTypeFQN) {
		PsiClass actionBuilderPsiClass = instance.findClass(className, scp);
		if (actionBuilderPsiClass instanceof ClsClassImpl) {
			final ClsClassImpl compiledElement = ((ClsClassImpl) actionBuilderPsiClass);
			final PsiClass decompiled = compiledElement.getSourceMirrorClass();
			actionBuilderPsiClass = decompiled != null ? decompiled : actionBuilderPsiClass;
		}
		if (actionBuilderPsiClass == null) {
			return null;
		}
		return Arrays.stream(actionBuilderPsiClass.getMethods()).filter(m -> {
			final PsiParameter[] parameters = m.getParameterList().getParameters();
			if (!methodName.equals(m.getName()) || !(parameters.length == methodParamsTypeFQN.size())) {
				return false;
			}
			for (int i = 0; i < methodParamsTypeFQN.size(); i++) {
				// Only the raw class is compared, so generic arguments are ignored:
				// UnaryOperator<ActionsBuilder> resolves to "java.util.function.UnaryOperator".
				// Primitive and array parameters resolve to null and never match.
				final String actualMethodParamTypeFQN = Optional.ofNullable(PsiUtil.resolveClassInClassTypeOnly(parameters[i].getType()))
						.map(PsiClass::getQualifiedName).orElse(null);
				if (!methodParamsTypeFQN.get(i).equals(actualMethodParamTypeFQN)) {
					return false;
				}
			}
			return true;
		}).findFirst().orElse(null);
	}

	/**
	 * A null service, or a service with no implementation found, yields null. An implementation
	 * that is not a source class raises PlatformValidationException, because the constructor
	 * inspection needs source PSI.
	 */
	@Nullable
	public static PsiClass getFieldMetaImplClass(final PsiClass bcEnumServiceClass, @NotNull final Module module) {
		if (bcEnumServiceClass != null) {
			PsiClass bcEnumServiceImplClass = JavaUtil.getAnyImplementationIfInterfaceOrElseClass(bcEnumServiceClass, module);

			if (bcEnumServiceImplClass != null) {
				if (bcEnumServiceImplClass instanceof PsiClassImpl) {
					PsiClassImpl bcServClz = (PsiClassImpl) bcEnumServiceImplClass;
					final PsiClass fieldMetaBuilderPsiClass = getFieldMetaBuilderPsiClass(bcServClz);
					return fieldMetaBuilderPsiClass;
				} else {
					throw new PlatformValidationException(
							"bc service = " + bcEnumServiceClass.getQualifiedName() + " cannot be parsed. Is service is a compiled class, that is not "
									+ "in your source code?",
							bcEnumServiceClass, bcEnumServiceClass.getProject());
				}
			}
		}
		return null;
	}

	@Nullable
	private static PsiClass getFieldMetaBuilderPsiClass(final PsiClassImpl bcEnumServiceImplClass) {
		final PsiMethod[] constructors = bcEnumServiceImplClass.getConstructors();
		// Only the first declared constructor is inspected. A class that declares none yields null.
		if (constructors.length == 0) {
			return null;
		}
		final PsiMethod constructor = constructors[0];
		final Project project = bcEnumServiceImplClass.getProject();
		// An element outside any module has no search scope, so the lookup stops with null.
		final Module module = ModuleUtil.findModuleForPsiElement(bcEnumServiceImplClass);
		if (module == null) {
			return null;
		}

		final JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
		final GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
		// This may be null if FieldMetaBuilder is not in scope. It is passed on to JavaUtil
		// unchanged.
		final PsiClass metaBuilderClassClass = javaPsiFacade
				.findClass(Cache.getPlatformRootPackageWithoutDot(project, module) + ".core.service.rowmeta.FieldMetaBuilder", scp);

		return JavaUtil.getConstructorSuperCallParamWithTypeInheritedFromClass(constructor, metaBuilderClassClass);
	}


	/**
	 * A null class yields null. Otherwise the result is the override of "buildIndependentMeta"
	 * that JavaUtil finds, which may also be null.
	 */
	public static PsiMethod getBuildRowIndependentMetaMethod(@Nullable final PsiClass psiClass) {
		PsiMethod result = null;
		if (psiClass != null) {
			String methodName = "buildIndependentMeta";
			result = JavaUtil.getMethodThatOverridesParentMethod(psiClass, methodName);
		}
		return result;
	}

	@Nullable
	public static PsiMethod getBuildRowDependentMetaMethod(@Nullable final PsiClass fieldMetaImplClass) {
		PsiMethod result = null;
		if (fieldMetaImplClass != null) {
			String methodName = "buildRowDependentMeta";
			result = JavaUtil.getMethodThatOverridesParentMethod(fieldMetaImplClass, methodName);
		}
		return result;
	}

	/**
	 * The method needs a body and at least one parameter. Its first parameter's name is handed to
	 * the callback, so the generated statement can use whatever name the user's method declares.
	 * Because this modifies PSI, it must run inside a write command.
	 */
	public static void addFieldToRowDependentMeta(@NotNull final Project project,
			final PsiMethod buildRowDependentMetaMethod,
			final Function<RowDependentMetaprms, PsiStatement> metaFieldsParamToStatement) {
		final String fields = buildRowDependentMetaMethod.getParameterList().getParameter(0).getName();
		final RowDependentMetaprms prms = new RowDependentMetaprms();
		prms.setFields(fields);
		final PsiStatement statement = metaFieldsParamToStatement.apply(prms);
		final JavaCodeStyleManager instance = JavaCodeStyleManager.getInstance(project);
		final PsiJavaToken lBrace = buildRowDependentMetaMethod.getBody().getLBrace();
		// Inserting right after the opening brace makes the statement the first one in the body.
		// Repeated calls therefore stack later statements above earlier ones.
		final PsiElement newStatement = buildRowDependentMetaMethod.getBody().addAfter(statement, lBrace);
		// Only the inserted statement has its fully qualified names replaced by imports. The
		// reformat then covers the whole file, not just this method.
		instance.shortenClassReferences(newStatement);
		CodeStyleManager.getInstance(project).reformat(buildRowDependentMetaMethod.getContainingFile());
	}

	public static void addFieldToRowIndependentMeta(@NotNull final Project project,
			final PsiMethod buildRowIndependentMetaMethod,
			final Function<RowIndependentMetaprms, PsiStatement> fieldsParamToStatement) {
		// Same steps as the row-dependent variant: the first parameter's name goes to the
		// callback, and the statement goes first in the body.
		final String fields = buildRowIndependentMetaMethod.getParameterList().getParameter(0).getName();
		final RowIndependentMetaprms prms = new RowIndependentMetaprms();
		prms.setFields(fields);
		final PsiStatement statement = fieldsParamToStatement.apply(prms);
		final JavaCodeStyleManager instance = JavaCodeStyleManager.getInstance(project);
		final PsiJavaToken lBrace = buildRowIndependentMetaMethod.getBody().getLBrace();
		final PsiElement newStatement = buildRowIndependentMetaMethod.getBody().addAfter(statement, lBrace);
		instance.shortenClassReferences(newStatement);
		CodeStyleManager.getInstance(project).reformat(buildRowIndependentMetaMethod.getContainingFile());
	}

	/**
	 * Each producer's text becomes a statement through the factory and is inserted at the top of
	 * the body. With producers A then B, B's statement ends up above A's, and the file is
	 * reformatted once per producer.
	 */
	public static void rowDependedMetaSetFieldEnabled(@NotNull final Project project, final PsiMethod buildRowDependentMetaMethod,
			final List<Function<RowDependentMetaprms, String>> rowDependentMetaProducers, final PsiElementFactory entityElementFactory) {
		rowDependentMetaProducers.forEach(producer -> addFieldToRowDependentMeta(project, buildRowDependentMetaMethod,
				fields -> entityElementFactory.createStatementFromText(producer.apply(fields), null)));
	}

	/**
	 * Carries the meta method's first parameter name to producers. If the method's parameter is
	 * named "fm", getFields() returns "fm" for building statement text.
	 */
	public static class RowDependentMetaprms {
		private String fields;

		public String getFields() {
			return fields;
		}

		public void setFields(final String fields) {
			this.fields = fields;
		}
	}

	/**
	 * Same role as RowDependentMetaprms, for the row-independent meta method.
	 */
	public static class RowIndependentMetaprms {
		private String fields;

		public String getFields() {
			return fields;
		}

		public void setFields(final String fields) {
			this.fields = fields;
		}
	}

	/**
	 * Works like rowDependedMetaSetFieldEnabled. Each producer inserts at the top of the body, so
	 * the last producer's statement comes first, with a full-file reformat after each one.
	 */
	public static void rowIndependentMetaEnableFilterForField(@NotNull final Project project, final PsiMethod buildRowIndependentMetaMethod,
			final List<Function<RowIndependentMetaprms, String>> producers, final PsiElementFactory entityElementFactory) {
		producers.forEach(producer -> addFieldToRowIndependentMeta(project, buildRowIndependentMetaMethod,
				fields -> entityElementFactory.createStatementFromText(producer.apply(fields), null)));
	}

}
