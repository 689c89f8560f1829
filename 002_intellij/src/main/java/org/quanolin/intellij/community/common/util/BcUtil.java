/*
 * Serves BC lookups for a plugin. It finds references to action-builder methods inside a service
 * class's own file and caches them on that class. It merges enum-based and SQL-based BC lookups
 * into one navigation target plus one completion list. It also walks JSON PSI upward to find the
 * nearest bc string. When both enum and SQL sources produce a target, the enum one takes
 * precedence.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BcUtil {


  /**
   * Cached on the class and recomputed when the class changes or project roots change; a null
   * class yields a fresh, uncached empty list.
   */
  @NotNull
  public static List<PsiReference> getActionGroupRefs(@Nullable PsiClass bcEnumServiceClass) {
    if (bcEnumServiceClass == null) {
      return new ArrayList<>();
    }
    return CachedValuesManager.getCachedValue(
        bcEnumServiceClass, () -> new CachedValueProvider.Result<>(
            getActionGroupRefsNoCache(bcEnumServiceClass),
            bcEnumServiceClass, ProjectRootManager.getInstance(bcEnumServiceClass.getProject()))
    );
  }

  @NotNull
  private static List<PsiReference> getActionGroupRefsNoCache(@Nullable PsiClass bcEnumServiceClass) {
    List<PsiReference> refs = new ArrayList<>();
    if (bcEnumServiceClass != null) {
      Project project = bcEnumServiceClass.getProject();
      Module module = ModuleUtil.findModuleForPsiElement(bcEnumServiceClass);
      if (module == null) {
        return refs;
      }
      PsiMethod actionBuilderAddGroupMethod = FieldMetaBuilderUtil.getActionBuilderAddGroupMethod(
          project, module);

      GlobalSearchScope serviceScope = GlobalSearchScope.fileScope(
          bcEnumServiceClass.getContainingFile());

      // A new status-bar progress is created on each uncached call and passed to every search.
      StatusBarProgress progressIndicator = new StatusBarProgress();
      progressIndicator.setText("Finding action group refs");

      refs.addAll(JavaUtil.findRefs(actionBuilderAddGroupMethod, serviceScope, progressIndicator));
    }

    return refs;
  }

  /**
   * Uses the same caching and invalidation as getActionGroupRefs, but over four builder methods.
   */
  @NotNull
  public static List<PsiReference> getActionMethodsRefs(@Nullable PsiClass bcEnumServiceClass) {
    if (bcEnumServiceClass == null) {
      return new ArrayList<>();
    }
    return CachedValuesManager.getCachedValue(
        bcEnumServiceClass, () -> new CachedValueProvider.Result<>(
            getActionMethodsRefsNoCache(bcEnumServiceClass),
            bcEnumServiceClass, ProjectRootManager.getInstance(bcEnumServiceClass.getProject()))
    );
  }

  @NotNull
  private static List<PsiReference> getActionMethodsRefsNoCache(
      @Nullable PsiClass bcEnumServiceClass) {
    List<PsiReference> refs = new ArrayList<>();
    if (bcEnumServiceClass != null) {
      Project project = bcEnumServiceClass.getProject();
      Module module = ModuleUtil.findModuleForPsiElement(bcEnumServiceClass);
      if (module == null) {
        return refs;
      }
      // References to four builder methods are looked up. They are appended in this order: action,
      // add, description action, description add. No duplicates are removed.
      PsiMethod actionBuilderActionMethod = FieldMetaBuilderUtil.getActionBuilderActionMethod(
          project, module);
      PsiMethod actionBuilderAddMethod = FieldMetaBuilderUtil.getActionBuilderAddMethod(project,
          module);
      PsiMethod actionDescriptionBuilderActionMethod = FieldMetaBuilderUtil.getActionDescriptionBuilderActionMethod(
          project, module);
      PsiMethod actionDescriptionBuilderAddMethod = FieldMetaBuilderUtil.getActionDescriptionBuilderAddMethod(
          project, module);

      GlobalSearchScope serviceScope = GlobalSearchScope.fileScope(
          bcEnumServiceClass.getContainingFile());

      StatusBarProgress progressIndicator = new StatusBarProgress();
      progressIndicator.setText("Finding action group refs");
      refs.addAll(JavaUtil.findRefs(actionBuilderActionMethod, serviceScope, progressIndicator));
      refs.addAll(JavaUtil.findRefs(actionBuilderAddMethod, serviceScope, progressIndicator));
      refs.addAll(
          JavaUtil.findRefs(actionDescriptionBuilderActionMethod, serviceScope, progressIndicator));
      refs.addAll(
          JavaUtil.findRefs(actionDescriptionBuilderAddMethod, serviceScope, progressIndicator));
    }

    return refs;
  }


  @NotNull
  public static Pair<Optional<PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> getLinkAndAutocompletionByBc(
      @Nullable String bc,
      @NotNull Project project,
      @NotNull Module module) {
    PsiNamedElement link;
    Pair<Optional<PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> pair;
    // The enum lookup wins when both resolve; if neither does, the link is null and becomes an
    // empty Optional below.
    link = ObjectUtils.firstNonNull(
        (PsiNamedElement) EnumBcUtil.getEnumBc(bc, project, module).orElse(null),
        (PsiNamedElement) SQLBcUtil.getSQLBc(bc, project, module).orElse(null)
    );
    pair = Pair.pair(
        Optional.ofNullable(link),
        ListUtils.union(
            EnumBcUtil.getEnumBcAutocompletion(project, module),
            SQLBcUtil.getSQLBcAutocompletion(project, module)
        ));
    return pair;
  }

  @NotNull
  public static Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> getLinkAndAutocompletionByFieldNameAndBcName(
      @NotNull String fieldName,
      @Nullable String bc,
      @NotNull Project project,
      @NotNull Module module) {
    // Both lookups always run, even when the enum one already found a link, because both
    // completion lists are needed.
    Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> enumBcResult = EnumBcUtil.getLinkAndAutocompletionByFieldNameAndBcName(
        fieldName, bc, project,
        module);
    Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> sqlBcResult = SQLBcUtil.getLinkAndAutocompletionByFieldNameAndBcName(
        fieldName, bc, project,
        module);

    // The enum result's link is preferred over the SQL result's, the same precedence as
    // getLinkAndAutocompletionByBc.
    PsiNamedElement link = ObjectUtils.firstNonNull(
        enumBcResult.getFirst().orElse(null),
        sqlBcResult.getFirst().orElse(null)
    );

    List autocomplete = ListUtils.union(
        enumBcResult.getSecond(),
        sqlBcResult.getSecond()
    );
    // Built with raw types, so the element types of the completion list are not checked here.
    return new Pair(Optional.ofNullable(link), autocomplete);
  }

  @Nullable
  public static JsonStringLiteral getNearestPopupBc(JsonStringLiteral element) {
    // The element must sit in a JSON file; otherwise this cast throws ClassCastException.
    JsonObject topLevelObject = JsonFacade.getTopLevelObject((JsonFile) element.getContainingFile());

    // Accepts a JSON object whose popupBc or popupBcName property holds a string literal.
    JsonObject bcObject = (JsonObject) JsonFacade.findFirstParent(element, e -> {
      if (e instanceof JsonObject) {
        JsonProperty bc = ((JsonObject) e).findProperty("popupBc");
        JsonProperty bcName = ((JsonObject) e).findProperty("popupBcName");
        return (bc != null && bc.getValue() instanceof JsonStringLiteral) ||
            (bcName != null && bcName.getValue() instanceof JsonStringLiteral);
      }

      return false;
    });
    JsonStringLiteral parentBc = null;
    if (bcObject != null) {
      JsonProperty bc = bcObject.findProperty("popupBc");
      JsonProperty bcName = bcObject.findProperty("popupBcName");
      // If a popupBc property exists, its value is used, and popupBcName is read only when popupBc
      // is absent.
      JsonValue parentBcValue =
          bc != null ? bc.getValue() : bcName != null ? bcName.getValue() : null;
      parentBc =
          parentBcValue instanceof JsonStringLiteral ? (JsonStringLiteral) parentBcValue : null;
    }
    // The widget-level bc from the top-level object is the fallback when no enclosing popup bc
    // string is found.
    JsonStringLiteral widgetBc = JsonFacade
        .safeGetPropertyValueOfType(topLevelObject, JWidget.BC);
    // For example, with top-level bc "main" and an enclosing object whose popupBc is "child",
    // "child" is returned; with no such object, "main" is returned.
    return parentBc != null ? parentBc : widgetBc;
  }

  /**
   * Follows the same search as getNearestPopupBc, but over the bc and bcName properties.
   */
  @Nullable
  public static JsonStringLiteral getNearestBc(JsonStringLiteral element) {
    JsonObject topLevelObject = JsonFacade.getTopLevelObject((JsonFile) element.getContainingFile());
    JsonObject bcObject = (JsonObject) JsonFacade.findFirstParent(element, e -> {
      if (e instanceof JsonObject) {
        JsonProperty bc = ((JsonObject) e).findProperty("bc");
        JsonProperty bcName = ((JsonObject) e).findProperty("bcName");
        return (bc != null && bc.getValue() instanceof JsonStringLiteral) ||
            (bcName != null && bcName.getValue() instanceof JsonStringLiteral);
      }
      return false;
    });
    JsonStringLiteral parentBc = null;
    if (bcObject != null) {
      JsonProperty bc = bcObject.findProperty("bc");
      JsonProperty bcName = bcObject.findProperty("bcName");
      // As above, bc takes precedence over bcName whenever the bc property exists.
      JsonValue parentBcValue =
          bc != null ? bc.getValue() : bcName != null ? bcName.getValue() : null;
      parentBc =
          parentBcValue instanceof JsonStringLiteral ? (JsonStringLiteral) parentBcValue : null;
    }
    JsonStringLiteral widgetBc = JsonFacade
        .safeGetPropertyValueOfType(topLevelObject, JWidget.BC);
    // The enclosing object's bc wins over the widget's, and null is returned when neither is a
    // string literal.
    return parentBc != null ? parentBc : widgetBc;
  }
}
