/*
 * Finds methods on platform builder classes and the field-meta class behind a service, then
 * inserts generated statements into that class's meta-building methods. Public getters cache their
 * lookup on the module and delegate to a private Inner method. The Inner method builds a class
 * name from the platform root package plus a fixed suffix and calls one of two getClassMethod
 * overloads. One overload matches by parameter count, the other by parameter type names. The
 * insertion helpers read the target method's first parameter name, hand it through a small params
 * holder to a caller-supplied producer, place the produced statement directly after the opening
 * brace, then shorten references and reformat the file.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.module.Module;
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
import com.intellij.psi.util.CachedValueProvider.Result;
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
  /**
   * Postfix beginning with a dot, passed as the builder suffix when searching a service
   * implementation; FIELD_META_BUILDER_FIELD_NAME is the field name used in the same search.
   */
  public static final String FIELD_META_BUILDER = ".core.service.rowmeta.FieldMetaBuilder";
  public static final String ANY_SOURCE_FIELD_META_BUILDER = ".core.service.rowmeta.AnySourceFieldMetaBuilder";
  public static final String FIELD_META_BUILDER_FIELD_NAME = "meta";

  /**
   * The lookup is cached on the module through CachedValuesManager with ProjectRootManager as
   * dependency, so it is recomputed after a project roots change; a null result is cached the same
   * way.
   */
  @Nullable
  public static PsiMethod getActionDescriptionBuilderAddMethod(@NotNull Project project, @NotNull Module module) {
    CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
    return valuesManager.getCachedValue(module, () -> Result.create(getActionDescriptionBuilderAddMethodInner(module),
        ProjectRootManager.getInstance(module.getProject())));
  }

  @Nullable
  private static PsiMethod getActionDescriptionBuilderAddMethodInner(Module module) {
    JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
    GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
    return FieldMetaBuilderUtil.getClassMethod(
        instance, Cache.getPlatformRootPackageWithoutDot(module.getProject(), module)
            + ".core.service.action.ActionDescriptionBuilder",
        scp, "add", 2);
  }

  @Nullable
  public static PsiMethod getActionDescriptionBuilderActionMethod(@NotNull Project project, @NotNull Module module) {
    CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
    return valuesManager.getCachedValue(module, () -> Result.create(getActionDescriptionBuilderActionMethodInner(module),
        ProjectRootManager.getInstance(module.getProject())));
  }

  /**
   * Same as the add lookup, but for the two-parameter "action" method of ActionDescriptionBuilder.
   */
  @Nullable
  private static PsiMethod getActionDescriptionBuilderActionMethodInner(Module module) {
    JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
    GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
    return FieldMetaBuilderUtil.getClassMethod(
        instance, Cache.getPlatformRootPackageWithoutDot(module.getProject(), module)
            + ".core.service.action.ActionDescriptionBuilder",
        scp, "action", 2);
  }

  @Nullable
  public static PsiMethod getActionBuilderActionMethod(@NotNull Project project, @NotNull Module module) {
    CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
    return valuesManager.getCachedValue(module, () -> Result.create(getActionBuilderActionMethodInner(module),
        ProjectRootManager.getInstance(module.getProject())));
  }

  /**
   * Cached like the other getters; resolves the four-parameter addGroup on the actions builder.
   */
  @Nullable
  public static PsiMethod getActionBuilderAddGroupMethod(@NotNull Project project, @NotNull Module module) {
    CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
    return valuesManager.getCachedValue(module, () -> Result.create(getActionBuilderAddGroupMethodInner(module),
        ProjectRootManager.getInstance(module.getProject())));
  }

  @Nullable
  private static PsiMethod getActionBuilderAddGroupMethodInner(Module module) {
    JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
    GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
    return FieldMetaBuilderUtil.getClassMethod(
        instance, Cache.getPlatformRootPackageWithoutDot(module.getProject(), module)
            + CreClassesFqn.ACTIONS_BUILDER_FQN_WITHOUT_PLATFORM.getValue(),
        scp, "addGroup", 4);
  }

  @Nullable
  public static PsiMethod getActionBuilderAddMethod(@NotNull Project project, @NotNull Module module) {
    CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
    return valuesManager.getCachedValue(module, () -> Result.create(getActionBuilderAddMethodInner(module),
        ProjectRootManager.getInstance(module.getProject())));
  }

  /**
   * Unlike the other getters, this cache also depends on the
   * PlatformToolsJavaLibraryModificationTracker project service, so it is invalidated when either
   * that tracker or the project roots change. The lambda calls the private one-argument overload
   * of the same name.
   */
  @Nullable
  public static PsiMethod getActionsBuilderActionWithLambda(@NotNull Project project, @NotNull Module module) {
    CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
    return valuesManager.getCachedValue(module, () -> Result.create(getActionsBuilderActionWithLambda(module),
        module.getProject().getService(PlatformToolsJavaLibraryModificationTracker.class),
        ProjectRootManager.getInstance(module.getProject())));
  }

  @Nullable
  private static PsiMethod getActionBuilderAddMethodInner(Module module) {
    JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
    GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
    return FieldMetaBuilderUtil.getClassMethod(
        instance, Cache.getPlatformRootPackageWithoutDot(module.getProject(), module)
            + CreClassesFqn.ACTIONS_BUILDER_FQN_WITHOUT_PLATFORM.getValue(),
        scp, "add", 2);
  }

  /**
   * Matches "action" by parameter type rather than count: exactly one parameter whose type
   * resolves to java.util.function.UnaryOperator, whatever its type arguments.
   */
  @Nullable
  private static PsiMethod getActionsBuilderActionWithLambda(Module module) {
    JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
    GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
    return FieldMetaBuilderUtil.getClassMethod(
        instance, Cache.getPlatformRootPackageWithoutDot(module.getProject(), module)
            + CreClassesFqn.ACTIONS_BUILDER_FQN_WITHOUT_PLATFORM.getValue(),
        scp, "action", List.of("java.util.function.UnaryOperator"));
  }

  @Nullable
  private static PsiMethod getActionBuilderActionMethodInner(Module module) {
    JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
    GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
    return FieldMetaBuilderUtil.getClassMethod(
        instance, Cache.getPlatformRootPackageWithoutDot(module.getProject(), module)
            + CreClassesFqn.ACTIONS_BUILDER_FQN_WITHOUT_PLATFORM.getValue(),
        scp, "action", 2);
  }

  /**
   * Not cached; each call searches again. Finds the given method name taking a single
   * UnaryOperator parameter on the actions builder.
   */
  @Nullable
  public static PsiMethod getActionBuilderMethodByNameAndHavingUnaryOperatorArg(Module module, String methodName) {
    JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
    GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
    return FieldMetaBuilderUtil.getClassMethod(
        instance, org.quanolin.intellij.community.common.Cache.getPlatformRootPackageWithoutDot(module.getProject(), module)
            + CreClassesFqn.ACTIONS_BUILDER_FQN_WITHOUT_PLATFORM.getValue(),
        scp, methodName, List.of("java.util.function.UnaryOperator"));
  }

  /**
   * Not cached; matches only a no-argument method with the given name, so overloads that take
   * parameters are skipped.
   */
  @Nullable
  public static PsiMethod getActionBuilderMethodByName(Module module, String method) {
    JavaPsiFacade instance = JavaPsiFacade.getInstance(module.getProject());
    GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
    return FieldMetaBuilderUtil.getClassMethod(
        instance, Cache.getPlatformRootPackageWithoutDot(module.getProject(), module)
            + CreClassesFqn.ACTIONS_BUILDER_FQN_WITHOUT_PLATFORM.getValue(),
        scp, method, 0);
  }

  /**
   * Takes the first method in declaration order whose name and parameter count both match;
   * inherited methods are not searched because only the class's own getMethods are streamed. A
   * null class, or no match, gives null.
   */
  @Nullable
  private static PsiMethod getClassMethod(JavaPsiFacade instance, String className,
      GlobalSearchScope scp, String methodName, int parameterCount) {
    PsiClass actionBuilderPsiClass = instance.findClass(className, scp);
    // A class found in a compiled library is swapped for its source mirror when one is attached,
    // so the returned method is the source element; without a mirror the compiled class is kept.
    if (actionBuilderPsiClass instanceof ClsClassImpl) {
      var compiledElement = (ClsClassImpl) actionBuilderPsiClass;
      PsiClass decompiled = compiledElement.getSourceMirrorClass();
      actionBuilderPsiClass = decompiled != null ? decompiled : actionBuilderPsiClass;
    }
    if (actionBuilderPsiClass == null) {
      return null;
    }
    return Arrays.stream(actionBuilderPsiClass.getMethods())
        .filter(m -> methodName.equals(m.getName())
            && m.getParameterList().getParameters().length == parameterCount)
        .findFirst().orElse(null);
  }

  /**
   * @param methodParamsTypeFQN - must be in form java.util.Set
   */
  @Nullable
  private static PsiMethod getClassMethod(@NotNull JavaPsiFacade instance, @NotNull String className,
      @NotNull GlobalSearchScope scp, @NotNull String methodName, @NotNull List<String> methodParamsTypeFQN) {
    // Same class resolution as the count-based overload, including the source-mirror swap for
    // compiled classes.
    PsiClass actionBuilderPsiClass = instance.findClass(className, scp);

    if (actionBuilderPsiClass instanceof ClsClassImpl) {
      var compiledElement = (ClsClassImpl) actionBuilderPsiClass;
      PsiClass decompiled = compiledElement.getSourceMirrorClass();
      actionBuilderPsiClass = decompiled != null ? decompiled : actionBuilderPsiClass;
    }
    if (actionBuilderPsiClass == null) {
      return null;
    }
    return Arrays.stream(actionBuilderPsiClass.getMethods())
        .filter(m -> {
          // Parameter types are compared by the qualified name of the class they resolve to, so
          // generics are ignored. For example, UnaryOperator<ActionBuilder> resolves to
          // java.util.function.UnaryOperator and matches. A primitive, an array or an unresolved
          // type yields null and never matches.
          PsiParameter[] parameters = m.getParameterList().getParameters();
          if (!methodName.equals(m.getName())) {
            return false;
          }
          // A differing parameter count rejects the method before any type is resolved, so the
          // index loop cannot run past the parameter array.
          if (parameters.length != methodParamsTypeFQN.size()) {
            return false;
          }
          for (int i = 0; i < methodParamsTypeFQN.size(); ++i) {
            String actualMethodParamTypeFQN =
                Optional.ofNullable(PsiUtil.resolveClassInClassTypeOnly(parameters[i].getType()))
                    .map(PsiClass::getQualifiedName).orElse(null);
            if (!methodParamsTypeFQN.get(i).equals(actualMethodParamTypeFQN)) {
              return false;
            }
          }
          return true;
        })
        .findFirst().orElse(null);
  }

  /**
   * Searches the service implementation for the FieldMetaBuilder postfix under the field name
   * "meta".
   */
  @Nullable
  public static PsiClass getFieldMetaImplClass(
      PsiClass bcEnumServiceClass,
      @NotNull Module module) {
    return getFieldMetaImplClassByFieldMetaBuilderFqnPostfixWithPoint(
        bcEnumServiceClass,
        module,
        FIELD_META_BUILDER,
        FIELD_META_BUILDER_FIELD_NAME
    );

  }

  /**
   * Same search as getFieldMetaImplClass, but for the AnySourceFieldMetaBuilder postfix.
   */
  @Nullable
  public static PsiClass getAnySourceFieldMetaImplClass(
      PsiClass bcEnumServiceClass,
      @NotNull Module module) {
    return getFieldMetaImplClassByFieldMetaBuilderFqnPostfixWithPoint(
        bcEnumServiceClass,
        module,
        ANY_SOURCE_FIELD_META_BUILDER,
        FIELD_META_BUILDER_FIELD_NAME
    );
  }

  /**
   * Expects a non-null class, since getProject is called on it. The version-aware check runs
   * first, then the any-source check; a service matching neither gives null.
   */
  @Nullable
  public static PsiClass getResponseServiceMetaImplClass(
      PsiClass bcEnumServiceClass,
      @NotNull Module module) {
    if (ResponseServiceUtils.isVersionAwareResponseService(bcEnumServiceClass, bcEnumServiceClass.getProject(), module)) {
      return FieldMetaBuilderUtil.getFieldMetaImplClass(bcEnumServiceClass, module);
    } else if (ResponseServiceUtils.isAnySourceVersionAwareResponseService(bcEnumServiceClass, bcEnumServiceClass.getProject(), module)) {
      return getAnySourceFieldMetaImplClass(bcEnumServiceClass, module);
    }
    return null;
  }

  /**
   * A null class gives null without any lookup; otherwise the buildIndependentMeta override is
   * taken from JavaUtil.
   */
  public static PsiMethod getBuildRowIndependentMetaMethod(@Nullable PsiClass psiClass) {
    PsiMethod result = null;
    if (psiClass != null) {
      String methodName = "buildIndependentMeta";
      result = JavaUtil.getMethodThatOverridesParentMethod(psiClass, methodName);
    }
    return result;
  }

  /**
   * Resolves an implementation when the given class is an interface, otherwise uses the class
   * itself. A null input, or no implementation found, returns null.
   */
  @Nullable
  public static PsiClass getFieldMetaImplClassByFieldMetaBuilderFqnPostfixWithPoint(
      PsiClass classToSearchIn,
      @NotNull Module module,
      String fieldMetaBuilderPostfixWithPoint,
      String fieldName) {
    if (classToSearchIn != null) {
      PsiClass bcEnumServiceImplClass =
          JavaUtil.getAnyImplementationIfInterfaceOrElseClass(classToSearchIn);
      if (bcEnumServiceImplClass != null) {
        // Only source classes (PsiClassImpl) can be scanned for the builder. Any other
        // implementation, such as a class that exists only in a compiled library, raises
        // PlatformValidationException naming the service and tied to the original class and its
        // project.
        if (bcEnumServiceImplClass instanceof PsiClassImpl) {
          PsiClassImpl bcServClz = (PsiClassImpl) bcEnumServiceImplClass;

          // The builder class is looked up in the resolved implementation, through its
          // constructor, a field or a getter.
          return JavaUtil.getPsiClassFromConstructorOrFieldOrGetter(
              bcServClz,
              fieldMetaBuilderPostfixWithPoint,
              fieldName
          );
        } else {
          throw new PlatformValidationException("bc service = "
              + classToSearchIn.getQualifiedName()
              + " cannot be parsed. Is service is a compiled class, that is not in your source code?"
              ,
              classToSearchIn,
              classToSearchIn.getProject()
          );
        }
      }
    }
    return null;
  }

  /**
   * Mirror of getBuildRowIndependentMetaMethod for buildRowDependentMeta; null input gives null.
   */
  @Nullable
  public static PsiMethod getBuildRowDependentMetaMethod(@Nullable PsiClass fieldMetaImplClass) {
    PsiMethod result = null;
    if (fieldMetaImplClass != null) {
      String methodName = "buildRowDependentMeta";
      result = JavaUtil.getMethodThatOverridesParentMethod(fieldMetaImplClass, methodName);
    }
    return result;
  }

  /**
   * Changes the PSI tree, so it runs where IntelliJ permits writes. The method must declare at
   * least one parameter and have a body. The first parameter's name is what generated code uses to
   * refer to it; for example, a first parameter named "fields" makes prms.getFields() return
   * "fields".
   */
  public static void addFieldToRowDependentMeta(@NotNull Project project,
      PsiMethod buildRowDependentMetaMethod,
      Function<RowDependentMetaprms, PsiStatement> metaFieldsParamToStatement) {
    String fields = buildRowDependentMetaMethod
        .getParameterList()
        .getParameter(0)
        .getName();

    RowDependentMetaprms prms = new RowDependentMetaprms();
    prms.setFields(fields);

    // The producer builds the whole statement; this method only decides where it goes.
    PsiStatement statement =
        metaFieldsParamToStatement.apply(prms);

    JavaCodeStyleManager instance = JavaCodeStyleManager.getInstance(project);
    // getBody is null for a method without a body, so an abstract or interface method cannot be a
    // target here.
    PsiJavaToken lBrace = buildRowDependentMetaMethod.getBody().getLBrace();
    // Insertion right after the left brace makes the new statement the first one in the body. Each
    // later call lands above the previous one.
    PsiElement newStatement = buildRowDependentMetaMethod.getBody().addAfter(statement,
        lBrace
    );
    // Only the inserted statement is shortened, so fully qualified names in the generated text
    // become imports without touching the rest of the file.
    instance.shortenClassReferences(newStatement);
    // The whole containing file is reformatted, not just the new statement.
    CodeStyleManager.getInstance(project).reformat(buildRowDependentMetaMethod.getContainingFile());
  }

  public static void addFieldToRowIndependentMeta(@NotNull Project project,
      PsiMethod buildRowIndependentMetaMethod,
      Function<RowIndependentMetaprms, PsiStatement> fieldsParamToStatement) {
    // Same steps as addFieldToRowDependentMeta, reading the first parameter of the
    // independent-meta method.
    String fields = buildRowIndependentMetaMethod.getParameterList().getParameter(0).getName();

    RowIndependentMetaprms prms = new RowIndependentMetaprms();
    prms.setFields(fields);

    PsiStatement statement =
        fieldsParamToStatement.apply(prms);

    JavaCodeStyleManager instance = JavaCodeStyleManager.getInstance(project);
    PsiJavaToken lBrace = buildRowIndependentMetaMethod.getBody().getLBrace();
    // As in the dependent variant, the statement becomes the first in the body, ahead of anything
    // added earlier.
    PsiElement newStatement = buildRowIndependentMetaMethod.getBody().addAfter(statement,
        lBrace
    );
    instance.shortenClassReferences(newStatement);
    CodeStyleManager.getInstance(project).reformat(buildRowIndependentMetaMethod.getContainingFile());
  }

  /**
   * Each producer turns the params into statement text, which is parsed with no context element
   * and inserted by a separate addFieldToRowDependentMeta call. Because every insert goes to the
   * top, producers [a, b] leave the body starting with b then a. The file is reformatted once per
   * producer.
   */
  public static void rowDependedMetaSetFieldEnabled(@NotNull Project project,
      PsiMethod buildRowDependentMetaMethod,
      List<Function<RowDependentMetaprms, String>> rowDependentMetaProducers,
      PsiElementFactory entityElementFactory) {
    rowDependentMetaProducers.forEach(
        producer ->
            FieldMetaBuilderUtil.addFieldToRowDependentMeta(project, buildRowDependentMetaMethod,
                fields -> entityElementFactory.createStatementFromText(producer.apply(fields), null)
            )
    );
  }

  /**
   * Same loop as rowDependedMetaSetFieldEnabled for the row-independent method; statements also
   * end up in reverse producer order.
   */
  public static void rowIndependentMetaEnableFilterForField(@NotNull Project project,
      PsiMethod buildRowIndependentMetaMethod,
      List<Function<RowIndependentMetaprms, String>> producers,
      PsiElementFactory entityElementFactory) {
    producers.forEach(
        producer ->
            FieldMetaBuilderUtil.addFieldToRowIndependentMeta(project,
                buildRowIndependentMetaMethod,
                fields -> entityElementFactory.createStatementFromText(producer.apply(fields), null)
            )
    );
  }

  /**
   * Carries the first parameter name of the row-independent method to producers; it is filled
   * before the producer is called.
   */
  public static class RowIndependentMetaprms {

    private String fields;

    public String getFields() {
      return fields;
    }

    public void setFields(String fields) {
      this.fields = fields;
    }
  }

  /**
   * Same shape as RowIndependentMetaprms, but typed for row-dependent producers so the two
   * producer lists cannot be mixed.
   */
  public static class RowDependentMetaprms {

    private String fields;

    public String getFields() {
      return fields;
    }

    public void setFields(String fields) {
      this.fields = fields;
    }
  }
}
