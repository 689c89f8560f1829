/*
 * Finds references to action-builder methods inside one service class's file, and works out which
 * bc name applies to a spot in a JSON widget file. The reference lookups resolve the class's
 * module, get the target builder methods from FieldMetaBuilderUtil, and search only the class's
 * own file. Two of them cache their list on the class through CachedValuesManager, and two compute
 * it on each call. The link-and-autocompletion methods query the enum-based and SQL-based bc
 * sources, prefer the enum link, and concatenate both completion lists. The JSON helpers walk up
 * to the nearest object that declares a bc and otherwise fall back to the widget's top-level bc.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.progress.util.StatusBarProgress;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.conf.SQLBcUtil;
import org.quanolin.intellij.community.wigdet.options.actionGroups.action.StandardActionType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BcUtil {

  /**
   * Returns references to the action builder's add-group method made within the given class's
   * file. The list is cached on the class and rebuilt when the class or the project root model
   * changes.
   */
  @NotNull
  public static List<PsiReference> getActionGroupRefs(@Nullable PsiClass bcEnumServiceClass) {
    // A null class gets a fresh empty list without touching the cache, because getCachedValue
    // needs a PSI element to hold the value.
    if (bcEnumServiceClass == null) {
      return new ArrayList<>();
    }

    // The class and the ProjectRootManager are passed as dependencies. An edit to the class or a
    // change to project roots makes the stored list stale, so it is recomputed on the next call.
    return CachedValuesManager.getCachedValue(bcEnumServiceClass, () -> CachedValueProvider.Result.create(
            BcUtil.getActionGroupRefsNoCache(bcEnumServiceClass),
            bcEnumServiceClass, ProjectRootManager.getInstance(bcEnumServiceClass.getProject())
    ));
  }

  @NotNull
  private static List<PsiReference> getActionGroupRefsNoCache(@Nullable PsiClass bcEnumServiceClass) {
    List<PsiReference> refs = new ArrayList<>();
    if (bcEnumServiceClass != null) {
      Project project = bcEnumServiceClass.getProject();
      Module module = ModuleUtil.findModuleForPsiElement(bcEnumServiceClass);
      // The builder methods are resolved per module, so a class outside any module yields an empty
      // list.
      if (module == null) {
        return refs;
      }

      PsiMethod actionBuilderAddGroupMethod = FieldMetaBuilderUtil.getActionBuilderAddGroupMethod(project, module);

      // Restricting the scope to the class's containing file keeps references from other files out
      // of the result.
      GlobalSearchScope serviceScope = GlobalSearchScope.fileScope(bcEnumServiceClass.getContainingFile());
      // A new StatusBarProgress carrying a label is created for each search and handed to
      // JavaUtil.findRefs.
      StatusBarProgress progressIndicator = new StatusBarProgress();
      progressIndicator.setText("Finding action group refs");
      refs.addAll(JavaUtil.findRefs(actionBuilderAddGroupMethod, serviceScope, progressIndicator));
    }

    return refs;
  }

  /**
   * Cached in the same way as getActionGroupRefs, but it collects references to four builder
   * methods rather than one.
   */
  @NotNull
  public static List<PsiReference> getActionMethodsRefs(@Nullable PsiClass bcEnumServiceClass) {
    if (bcEnumServiceClass == null) {
      return new ArrayList<>();
    }

    return CachedValuesManager.getCachedValue(bcEnumServiceClass, () -> CachedValueProvider.Result.create(
           getActionMethodsRefsNoCache(bcEnumServiceClass),
            bcEnumServiceClass, ProjectRootManager.getInstance(bcEnumServiceClass.getProject())
    ));
  }

  /**
   * Not cached. It finds the builder method named by the type's lambdaStyleMethodName, as picked
   * by FieldMetaBuilderUtil among overloads taking a unary-operator argument.
   */
  @NotNull
  public static List<PsiReference> getActionBuilderStandardActionLambdaStyleRefs(
      @Nullable PsiClass bcEnumServiceClass,
      @NotNull StandardActionType standardActionType
  ) {
    if (bcEnumServiceClass == null) {
      return new ArrayList<>();
    }

    return getActionBuilderMethodByNameAndHavingUnaryOperatorArgRefsNoCache(
        bcEnumServiceClass, standardActionType.lambdaStyleMethodName
    );
  }

  /**
   * Not cached. It finds references to the builder method named by the type's oldStyleMethodName.
   */
  @NotNull
  public static List<PsiReference> getActionBuilderStandardActionRefs(
      @Nullable PsiClass bcEnumServiceClass,
      @NotNull StandardActionType standardActionType
  ) {
    if (bcEnumServiceClass == null) {
      return new ArrayList<>();
    }

    return getActionBuilderMethodRefsByMethodNameNoCache(bcEnumServiceClass, standardActionType.oldStyleMethodName);
  }

  /**
   * References are appended in a fixed order: builder action, builder add, description-builder
   * action, then description-builder add. Duplicates are not removed.
   */
  @NotNull
  private static List<PsiReference> getActionMethodsRefsNoCache(@Nullable PsiClass bcEnumServiceClass) {
    List<PsiReference> refs = new ArrayList<>();
    if (bcEnumServiceClass != null) {
      Project project = bcEnumServiceClass.getProject();
      Module module = ModuleUtil.findModuleForPsiElement(bcEnumServiceClass);
      if (module == null) {
        return refs;
      }

      PsiMethod actionBuilderActionMethod = FieldMetaBuilderUtil.getActionBuilderActionMethod(project, module);
      PsiMethod actionBuilderAddMethod = FieldMetaBuilderUtil.getActionBuilderAddMethod(project, module);

      PsiMethod actionDescriptionBuilderActionMethod = FieldMetaBuilderUtil.getActionDescriptionBuilderActionMethod(project, module);
      PsiMethod actionDescriptionBuilderAddMethod = FieldMetaBuilderUtil.getActionDescriptionBuilderAddMethod(project, module);

      GlobalSearchScope serviceScope = GlobalSearchScope.fileScope(bcEnumServiceClass.getContainingFile());
      StatusBarProgress progressIndicator = new StatusBarProgress();
      progressIndicator.setText("Finding action group refs");
      refs.addAll(JavaUtil.findRefs(actionBuilderActionMethod, serviceScope, progressIndicator));
      refs.addAll(JavaUtil.findRefs(actionBuilderAddMethod, serviceScope, progressIndicator));
      refs.addAll(JavaUtil.findRefs(actionDescriptionBuilderActionMethod, serviceScope, progressIndicator));
      refs.addAll(JavaUtil.findRefs(actionDescriptionBuilderAddMethod, serviceScope, progressIndicator));
    }

    return refs;
  }

  @NotNull
  private static List<PsiReference> getActionBuilderMethodByNameAndHavingUnaryOperatorArgRefsNoCache(
      @Nullable PsiClass bcEnumServiceClass,
      @NotNull String methodName
  ) {
    List<PsiReference> refs = new ArrayList<>();
    if (bcEnumServiceClass != null) {
      // Only the module is resolved here, because the name-based lookup in FieldMetaBuilderUtil
      // takes no project.
      Module module = ModuleUtilCore.findModuleForPsiElement(bcEnumServiceClass);
      if (module == null) {
        return refs;
      }

      PsiMethod actionBuilderMethod = FieldMetaBuilderUtil.getActionBuilderMethodByNameAndHavingUnaryOperatorArg(module, methodName);
      GlobalSearchScope serviceScope = GlobalSearchScope.fileScope(bcEnumServiceClass.getContainingFile());
      StatusBarProgress progressIndicator = new StatusBarProgress();
      progressIndicator.setText("Finding action group refs");
      refs.addAll(JavaUtil.findRefs(actionBuilderMethod, serviceScope, progressIndicator));
    }

    return refs;
  }

  @NotNull
  private static List<PsiReference> getActionBuilderMethodRefsByMethodNameNoCache(
      @Nullable PsiClass bcEnumServiceClass,
      @NotNull String methodName
  ) {
    List<PsiReference> refs = new ArrayList<>();
    if (bcEnumServiceClass != null) {
      // Same flow as the unary-operator variant, except that the method is chosen by name alone.
      Module module = ModuleUtilCore.findModuleForPsiElement(bcEnumServiceClass);
      if (module == null) {
        return refs;
      }

      PsiMethod actionBuilderMethod = FieldMetaBuilderUtil.getActionBuilderMethodByName(module, methodName);
      GlobalSearchScope serviceScope = GlobalSearchScope.fileScope(bcEnumServiceClass.getContainingFile());
      StatusBarProgress progressIndicator = new StatusBarProgress();
      progressIndicator.setText("Finding action group refs");
      refs.addAll(JavaUtil.findRefs(actionBuilderMethod, serviceScope, progressIndicator));
    }

    return refs;
  }


  /**
   * The link is the enum bc named by bc if one exists, otherwise the SQL bc, otherwise an empty
   * Optional. Completions are every enum bc followed by every SQL bc.
   */
  @NotNull
  public static Pair<Optional<PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> getLinkAndAutocompletionByBc(
      @Nullable String bc,
      @NotNull Project project,
      @NotNull Module module
  ) {
    // Both lookups run even when the enum one succeeds. firstNonNull returns null when both are
    // absent, and Optional.ofNullable then turns that into an empty link.
    PsiNamedElement link =(PsiNamedElement)ObjectUtils.firstNonNull(EnumBcUtil.getEnumBc(bc, project, module).orElse(null),
                                                                    SQLBcUtil.getSQLBc(bc, project, module).orElse(null));
    // ListUtils.union builds a new list holding the first list's items followed by the second's,
    // so enum completions come first.
    Pair<Optional<PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> pair = Pair.pair(
            Optional.ofNullable(link),
            ListUtils.union(
                    EnumBcUtil.getEnumBcAutocompletion(project, module),
                    SQLBcUtil.getSQLBcAutocompletion(project, module)
            )
    );

    return pair;
  }

  @NotNull
  public static Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> getLinkAndAutocompletionByFieldNameAndBcName(
      @NotNull String fieldName,
      @Nullable String bc,
      @NotNull Project project,
      @NotNull Module module
  ) {
    // Each source resolves its own link and completions for the field and bc. They are merged by
    // the same rule as getLinkAndAutocompletionByBc.
    Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> enumBcResult =
        EnumBcUtil.getLinkAndAutocompletionByFieldNameAndBcName(fieldName, bc, project, module);
    Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> sqlBcResult =
        SQLBcUtil.getLinkAndAutocompletionByFieldNameAndBcName(fieldName, bc, project, module);
    PsiNamedElement link = ObjectUtils.firstNonNull(enumBcResult.getFirst().orElse(null), sqlBcResult.getFirst().orElse(null));
    // ListUtils.union returns a raw List, which is then passed through as the typed completion
    // list.
    List autocomplete = ListUtils.union(enumBcResult.getSecond(), sqlBcResult.getSecond());


    return new Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>>(Optional.ofNullable(link), autocomplete);
  }

  /**
   * Returns the popup bc of the nearest enclosing object declaring one, otherwise the widget's bc.
   */
  @Nullable
  public static JsonStringLiteral getNearestPopupBc(JsonStringLiteral element) {
    // The containing file is cast to JsonFile, so an element outside a JSON file fails here. The
    // root object is used only for the widget-level fallback.
    JsonObject rootJsonElement = JsonFacade.getTopLevelObject((JsonFile) element.getContainingFile());

    // Selects the first ancestor object where popupBc or popupBcName holds a string literal.
    JsonObject parentJsonObject = (JsonObject)JsonFacade.findFirstParent(element, e -> {
      if (e instanceof JsonObject) {
        JsonProperty bc = ((JsonObject) e).findProperty("popupBc");
        JsonProperty bcName = ((JsonObject) e).findProperty("popupBcName");
        return bc != null && bc.getValue() instanceof JsonStringLiteral ||
            bcName != null && bcName.getValue() instanceof JsonStringLiteral;
      } else {
        return false;
      }
    });
    JsonStringLiteral parentBc = null;
    if (parentJsonObject != null) {
      JsonProperty bc = parentJsonObject.findProperty("popupBc");
      JsonProperty bcName = parentJsonObject.findProperty("popupBcName");
      // popupBc wins whenever the property exists, even if its value is not a string. For example,
      // {"popupBc": 5, "popupBcName": "x"} passes the predicate, but 5 is picked, parentBc stays
      // null, and the widget bc is returned.
      JsonValue parentBcValue = bc != null ? bc.getValue() : (bcName != null ? bcName.getValue() : null);
      parentBc = parentBcValue instanceof JsonStringLiteral ? (JsonStringLiteral)parentBcValue : null;
    }

    // The widget bc is read from the top-level object under the JWidget.BC key and is null when
    // that property is absent or not a string.
    JsonStringLiteral widgetBc = JsonFacade.safeGetPropertyValueOfType(rootJsonElement, JWidget.BC);
    if (parentBc != null) {
      return parentBc;
    } else {
      return widgetBc;
    }
  }

  /**
   * Returns the bc of the nearest enclosing object declaring one, otherwise the widget's bc.
   */
  @Nullable
  public static JsonStringLiteral getNearestBc(JsonElement element) {
    // Same resolution as getNearestPopupBc, but it matches the bc and bcName properties instead of
    // the popup ones.
    JsonObject rootJsonElement = JsonFacade.getTopLevelObject((JsonFile) element.getContainingFile());

    JsonObject parentJsonObject = (JsonObject)JsonFacade.findFirstParent(element, e -> {
      if (e instanceof JsonObject) {
        JsonProperty bc = ((JsonObject) e).findProperty("bc");
        JsonProperty bcName = ((JsonObject) e).findProperty("bcName");
        return bc != null && bc.getValue() instanceof JsonStringLiteral ||
            bcName != null && bcName.getValue() instanceof JsonStringLiteral;
      } else {
        return false;
      }
    });
    JsonStringLiteral parentBc = null;
    if (parentJsonObject != null) {
      JsonProperty bc = parentJsonObject.findProperty("bc");
      JsonProperty bcName = parentJsonObject.findProperty("bcName");
      // bc takes precedence over bcName. A non-string bc value therefore falls through to the
      // widget bc even when bcName is a string.
      JsonValue parentBcValue = bc != null ? bc.getValue() : (bcName != null ? bcName.getValue() : null);
      parentBc = parentBcValue instanceof JsonStringLiteral ? (JsonStringLiteral)parentBcValue : null;
    }

    JsonStringLiteral widgetBc = JsonFacade.safeGetPropertyValueOfType(rootJsonElement, JWidget.BC);
    if (parentBc != null) {
      return parentBc;
    } else {
      return widgetBc;
    }
  }
}
