/*
 * Works out which of two candidate platform root packages a module uses, and finds well-known
 * platform classes under that root, caching each answer on the module through IntelliJ's
 * CachedValuesManager. The root is found by looking for the base-entity class under each candidate
 * in turn. The public cached getters wrap uncached workers, and most class lookups join the
 * resolved root to a fixed package suffix. Every cached value depends on the PSI modification
 * count and the project root manager, so it is dropped after any code edit or classpath change and
 * rebuilt on the next call.
 */
package org.quanolin.intellij.community.common;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiJvmModifiersOwner;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.quanolin.intellij.community.common.util.CreClassesFqn;
import org.quanolin.intellij.community.common.util.JavaUtil;
import org.quanolin.intellij.community.common.util.SearchScopeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Cache {

  /**
   * Decoded once, at class initialization, from a Base64 literal. It is the first candidate
   * checked and also the fallback root when neither candidate is found.
   */
  public static final String PLATFORM_1 =
      new String(Base64.getDecoder().decode("aW8udGVzbGVy"));

  /**
   * Checked only when the first candidate's base entity class cannot be found.
   */
  public static final String PLATFORM_2 = "org.quanolin";

  /**
   * Gives both candidates in the order they are checked; List.of makes the returned list
   * immutable.
   */
  public static List<String> getAllPossiblePlatformRootPackageWithoutDot() {
    return List.of(PLATFORM_1, PLATFORM_2);
  }

  /**
   * Always returns a root: a cached call to the worker, which falls back to PLATFORM_1 when
   * neither candidate's base entity is visible from the module.
   */
  public static @NotNull String getPlatformRootPackageWithoutDot(@NotNull Project project, @NotNull Module module) {
    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
    return cachedValuesManager.getCachedValue(
        module,
        () -> {
          var result = getPlatformRootPackageWithoutDotNoCache(module);
          // The result stays valid until any PSI change or project root change, so adding a
          // library that brings in the base entity runs detection again.
          return CachedValueProvider.Result.create(result,
              PsiModificationTracker.MODIFICATION_COUNT,
              ProjectRootManager.getInstance(module.getProject()));

        }
    );
  }

  /**
   * Runs the same detection as the method above but yields null when neither candidate is found.
   * Callers can then tell a module without either platform apart from one on PLATFORM_1.
   */
  public static @Nullable String getPlatformRootPackageWithoutDotOrElseNull(@NotNull Project project, @NotNull Module module) {
    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
    return cachedValuesManager.getCachedValue(
        module,
        () -> {
          var result = getPlatformRootPackageWithoutDotNoCacheOrElseNull(module);
          return CachedValueProvider.Result.create(result,
              PsiModificationTracker.MODIFICATION_COUNT,
              ProjectRootManager.getInstance(module.getProject()));
        }
    );
  }

  /**
   * Turns a null detection into PLATFORM_1, so callers of the non-null getter cannot tell a
   * missing platform from the first candidate.
   */
  private static @NotNull String getPlatformRootPackageWithoutDotNoCache(@NotNull Module module) {
    String platformRootFQN = getPlatformRootPackageWithoutDotNoCacheOrElseNull(module);
    if (platformRootFQN != null) {
      return platformRootFQN;
    }
    return PLATFORM_1;
  }

  /**
   * Uncached search, and the order of checks matters: when both candidates' base entity classes
   * are in scope, PLATFORM_1 wins and PLATFORM_2 is never checked.
   */
  public static @Nullable String getPlatformRootPackageWithoutDotNoCacheOrElseNull(@NotNull Module module) {
    @NotNull Project project = module.getProject();
    var javaPsiFacade = JavaPsiFacade.getInstance(project);
    // The scope is the module scope widened by SearchScopeUtil and includes libraries, so a base
    // entity that comes from a dependency still counts.
    var scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
    var baseClass = javaPsiFacade.findClass(PLATFORM_1 + CreClassesFqn.BASE_ENTITY_FQN_WITHOUT_PLATFORM.getValue(), scp);
    if (baseClass != null) {
      return PLATFORM_1;
    }
    baseClass = javaPsiFacade.findClass(PLATFORM_2 + CreClassesFqn.BASE_ENTITY_FQN_WITHOUT_PLATFORM.getValue(), scp);
    if (baseClass != null) {
      return PLATFORM_2;
    }
    return null;
  }

  /**
   * Cached package name for persistence annotations, taken from the Id annotation on the base
   * entity's fields, with "jakarta.persistence" as the default.
   */
  public static @NotNull String getPersistenceVersionWithoutDot(@NotNull Project project, @NotNull Module module) {
    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
    return cachedValuesManager.getCachedValue(
        module,
        () -> {
          var result = getPersistenceVersionWithoutDotNoCache(project, module);
          return CachedValueProvider.Result.create(result,
              PsiModificationTracker.MODIFICATION_COUNT,
              ProjectRootManager.getInstance(module.getProject()));

        }
    );
  }

  private static @NotNull String getPersistenceVersionWithoutDotNoCache(@NotNull Project project, @NotNull Module module) {
    // Builds on the cached platform root, so this value also goes stale under the same conditions
    // and is recomputed with it.
    PsiClass baseEntity = findPsiClassByName(getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.BASE_ENTITY_FQN_WITHOUT_PLATFORM.getValue(),
        module);
    if (baseEntity != null) {
      // Inherited fields are included through getAllFields. Example: a field named id annotated
      // with javax.persistence.Id has a qualified name ending in .Id, and removing that suffix
      // leaves javax.persistence. The field-name match is case-sensitive on a lowercase "id"
      // ending, and findAny leaves the pick among several matches unspecified.
      return Arrays
          .stream(baseEntity.getAllFields())
          .filter(field -> field.getName().endsWith("id"))
          .map(PsiJvmModifiersOwner::getAnnotations)
          .flatMap(Arrays::stream)
          .map(PsiAnnotation::getQualifiedName)
          .filter(Objects::nonNull)
          .filter(annotationName -> annotationName.endsWith(".Id"))
          .map(annotationName -> annotationName.replace(".Id", ""))
          .findAny()
          .orElse("jakarta.persistence");
    }
    // Same default when the base entity class itself cannot be found under the resolved root.
    return "jakarta.persistence";
  }

  /**
   * Uncached lookup by fully qualified name in the widened module scope. It takes the project from
   * the module and returns null when no class matches.
   */
  public static @Nullable PsiClass findPsiClassByName(String name, Module module) {
    @NotNull Project project = module.getProject();
    var javaPsiFacade = JavaPsiFacade.getInstance(project);
    var scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
    return javaPsiFacade.findClass(name, scp);
  }

  /**
   * Cached flag for whether the platform's response service has the old API form, as decided
   * below.
   */
  public static boolean isOldApiService(@NotNull Project project, @NotNull Module module) {
    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
    return cachedValuesManager.getCachedValue(
        module,
        () -> {
          var result = isOldApiServiceWithoutCache(module);
          return CachedValueProvider.Result.create(result,
              PsiModificationTracker.MODIFICATION_COUNT,
              ProjectRootManager.getInstance(module.getProject()));
        }
    );
  }

  // Old API: VersionAwareResponseService is absent or has no no-arg constructor
  private static boolean isOldApiServiceWithoutCache(Module module) {
    // Searches the whole project and its libraries rather than the widened module scope used
    // elsewhere, while the root package still comes from the module-based detection.
    PsiClass psiClass = JavaPsiFacade.getInstance(module.getProject())
        .findClass(getPlatformRootPackageWithoutDot(module.getProject(), module) + ".core.crudma.impl.VersionAwareResponseService", GlobalSearchScope.allScope(module.getProject()));
    // A missing class gives an empty stream, and noneMatch on an empty stream is true, so a
    // missing service counts as old. A class that is present counts as old only when none of its
    // constructors from getConstructors has zero parameters.
    return Optional
        .ofNullable(psiClass)
        .map(PsiClass::getConstructors)
        .stream()
        .flatMap(Arrays::stream)
        .noneMatch(it -> it.getParameterList().getParameters().length == 0);
  }

  /**
   * Caches the base entity class found under the resolved root; a null result is cached as well
   * until the next modification.
   */
  public static PsiClass getBaseEntityClass(Project project, Module module) {
    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
    return cachedValuesManager.getCachedValue(
        module,
        () -> {
          var psiClass = getBaseClassWithoutCache(project, module, ".model.core.entity.BaseEntity");
          return CachedValueProvider.Result.create(psiClass,
              PsiModificationTracker.MODIFICATION_COUNT,
              ProjectRootManager.getInstance(module.getProject()));
        }
    );
  }

  /**
   * Same pattern for the metamodel class, whose suffix differs from the base entity's only by the
   * trailing underscore.
   */
  public static PsiClass getBaseEntityMetaModelClass(Project project, Module module) {
    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
    return cachedValuesManager.getCachedValue(
        module,
        () -> {
          var psiClass = getBaseClassWithoutCache(project, module, ".model.core.entity.BaseEntity_");
          return CachedValueProvider.Result.create(psiClass,
              PsiModificationTracker.MODIFICATION_COUNT,
              ProjectRootManager.getInstance(module.getProject()));
        }
    );
  }

  /**
   * Cached lookup of the response service class under the resolved root; it is null when absent,
   * just as isOldApiService treats it.
   */
  public static PsiClass getVersionAwareServiceClass(Project project, Module module) {
    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
    return cachedValuesManager.getCachedValue(
        module,
        () -> {
          var psiClass = getBaseClassWithoutCache(project, module, ".core.crudma.impl.VersionAwareResponseService");
          return CachedValueProvider.Result.create(psiClass,
              PsiModificationTracker.MODIFICATION_COUNT,
              ProjectRootManager.getInstance(module.getProject()));
        }
    );
  }

  /**
   * Looks up FieldMetaBuilder under the resolved root, whatever the method name suggests.
   */
  public static PsiClass getVersionAwareMetaBuilderClass(Project project, Module module) {
    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
    return cachedValuesManager.getCachedValue(
        module,
        () -> {
          var psiClass = getBaseClassWithoutCache(project, module, ".core.service.rowmeta.FieldMetaBuilder");
          return CachedValueProvider.Result.create(psiClass,
              PsiModificationTracker.MODIFICATION_COUNT,
              ProjectRootManager.getInstance(module.getProject()));
        }
    );
  }

  /**
   * Cached lookup of the any-source field meta builder under the same root.
   */
  public static PsiClass getAnySourceMetaBuilderClass(Project project, Module module) {
    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
    return cachedValuesManager.getCachedValue(
        module,
        () -> {
          var psiClass = getBaseClassWithoutCache(project, module, ".core.service.rowmeta.AnySourceFieldMetaBuilder");
          return CachedValueProvider.Result.create(psiClass,
              PsiModificationTracker.MODIFICATION_COUNT,
              ProjectRootManager.getInstance(module.getProject()));
        }
    );
  }

  /**
   * Not cached itself: each call repeats the class search, though the root it builds on is cached.
   */
  public static PsiClass getJpaDAOClass(@NotNull Module module) {
    return findPsiClassByName(getPlatformRootPackageWithoutDot(module.getProject(), module) + ".model.core.dao.JpaDao", module);
  }

  /**
   * Cached lookup of the any-source response service under the resolved root.
   */
  public static PsiClass getAnySourceServiceClass(Project project, Module module) {
    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
    return cachedValuesManager.getCachedValue(
        module,
        () -> {
          var psiClass = getBaseClassWithoutCache(project, module, ".core.crudma.impl.AnySourceVersionAwareResponseService");
          return CachedValueProvider.Result.create(psiClass,
              PsiModificationTracker.MODIFICATION_COUNT,
              ProjectRootManager.getInstance(module.getProject()));
        }
    );
  }

  /**
   * Cached lookup of the common field metadata class under the resolved root.
   */
  public static PsiClass getFieldsCommonMeta(Project project, Module module) {
    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
    return cachedValuesManager.getCachedValue(
            module,
            () -> {
              var psiClass = getBaseClassWithoutCache(project, module, ".core.dto.rowmeta.FieldsCommonMeta");
              return CachedValueProvider.Result.create(psiClass,
                      PsiModificationTracker.MODIFICATION_COUNT,
                      ProjectRootManager.getInstance(module.getProject()));
            }
    );
  }

  /**
   * Cached lookup of the data response DTO class under the resolved root.
   */
  public static PsiClass getDataResponseDTOClass(Project project, Module module) {
    CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
    return cachedValuesManager.getCachedValue(
            module,
            () -> {
              var psiClass = getBaseClassWithoutCache(project, module, ".api.data.dto.DataResponseDTO");
              return CachedValueProvider.Result.create(psiClass,
                      PsiModificationTracker.MODIFICATION_COUNT,
                      ProjectRootManager.getInstance(module.getProject()));
            }
    );
  }


  /**
   * Every suffix passed in starts with a dot, so joining needs no separator. For example, root
   * org.quanolin plus .model.core.entity.BaseEntity gives
   * org.quanolin.model.core.entity.BaseEntity, which JavaUtil then searches for in the project and
   * libraries.
   */
  private static PsiClass getBaseClassWithoutCache(Project project, Module module, String className) {
    var clzFQN = getPlatformRootPackageWithoutDot(project, module) + className;
    return JavaUtil.getClassFromProjectAndLibrariesByFqn(project, module, clzFQN);
  }
}
