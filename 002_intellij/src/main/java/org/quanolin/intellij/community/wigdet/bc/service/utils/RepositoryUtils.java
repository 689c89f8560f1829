/*
 * Finds repository interfaces declared in the project and links each one to the entity class it
 * manages, using IntelliJ's PSI. getAllRepository takes every subtype of Spring Data's Repository
 * interface in the project. It keeps only those whose entity type argument, read by
 * getEntityClassFromRepositoryType, inherits the base entity class that Cache returns.
 * findRepoByEntity reruns that search and returns the first repository accepted by the predicate
 * from getPsiClassPredicate. isContainRepository runs the same search without the entity check and
 * reports only whether anything was found.
 */
package org.quanolin.intellij.community.wigdet.bc.service.utils;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.quanolin.intellij.community.common.Cache;

public class RepositoryUtils {
  public static final String BASE_SPRING_FRAMEWORK_REPOSITORY_FQN =
      "org.springframework.data.repository.Repository";

  private RepositoryUtils() {}

  @SuppressWarnings("unchecked")
  public static Collection<PsiClass> getAllRepository(Module module) {
    // All PSI access runs inside a read action, which the platform requires for reading PSI from
    // any thread.
    return ReadAction.compute(() -> {
      // Repository is resolved in all scope, libraries included, so it is found in the library
      // that declares it; inheritors are searched only in project scope.
      PsiClass repoInterface = JavaPsiFacade.getInstance(module.getProject()).findClass(
          BASE_SPRING_FRAMEWORK_REPOSITORY_FQN,
          GlobalSearchScope.allScope(module.getProject()));
      // The query below allows parallel processing, so the list it fills must be synchronized.
      List<PsiClass> repositories = Collections.synchronizedList(new ArrayList<>());
      GlobalSearchScope scope = GlobalSearchScope.projectScope(module.getProject());
      if (repoInterface == null) {
        return Collections.emptyList();
      }
      // The search is deep, so indirect subtypes count too. It drops classes with no qualified
      // name and Spring's own types. It then keeps a class only if some direct super type yields
      // an entity that strictly inherits the base entity class; the base class itself does not
      // match.
      Query<PsiClass> query = ClassInheritorsSearch.search(repoInterface, scope, true).filtering(psc ->
              psc.getQualifiedName() != null && !psc.getQualifiedName().startsWith("org.springframework"))
          .filtering(psc ->
              Arrays.stream(psc.getSuperTypes())
                  .map(s -> getEntityClassFromRepositoryType(s, module))
                  .filter(Objects::nonNull)
                  .anyMatch(pse -> pse.isInheritor(Cache.getBaseEntityClass(module.getProject(), module), true))
          )
          .allowParallelProcessing();
      // forEach returns false when processing stopped early; in that case the partial list is
      // dropped and an empty list is returned.
      boolean isSuccess = query.forEach((Processor<PsiClass>) repositories::add);
      return isSuccess ? repositories : Collections.emptyList();
    });
  }

  public static Boolean isContainRepository(Module module) {
    return ReadAction.compute(() -> {
      PsiClass repoInterface = JavaPsiFacade.getInstance(module.getProject()).findClass(
          BASE_SPRING_FRAMEWORK_REPOSITORY_FQN,
          GlobalSearchScope.allScope(module.getProject()));
      List<PsiClass> repositories = Collections.synchronizedList(new ArrayList<>());
      GlobalSearchScope scope = GlobalSearchScope.projectScope(module.getProject());
      if (repoInterface == null) {
        return false;
      }
      // This is the same inheritor search without the entity filter, so any non-Spring subtype in
      // the project counts.
      Query<PsiClass> query = ClassInheritorsSearch.search(repoInterface, scope, true).filtering(psc ->
              psc.getQualifiedName() != null && !psc.getQualifiedName().startsWith("org.springframework")).allowParallelProcessing();
      query.forEach((Processor<PsiClass>) repositories::add);
      return !repositories.isEmpty();
    });
  }

  /**
   * Returns the first type argument of a type that is Repository or a subtype of it. For example,
   * Repository<Order, Long> gives Order. A non-class type, a raw type, a non-class first argument
   * or an unrelated interface gives null.
   */
  public static PsiClass getEntityClassFromRepositoryType(PsiType repositoryType, Module module) {
    if (!(repositoryType instanceof PsiClassType classType)) {
      return null;
    }

    PsiClass psiClass = JavaPsiFacade.getInstance(module.getProject()).findClass(
        BASE_SPRING_FRAMEWORK_REPOSITORY_FQN,
        GlobalSearchScope.allScope(module.getProject()));
    PsiClass repoInterface = classType.resolve();

    // && binds tighter than ||, so the last clause rejects the type only when it is neither
    // Repository itself nor a subtype of it.
    if (repoInterface == null
        || psiClass == null
        || psiClass.getQualifiedName() == null
        || !psiClass.getQualifiedName().equals(repoInterface.getQualifiedName()) && !repoInterface.isInheritor(psiClass, true)) {
      return null;
    }

    PsiType[] params = classType.getParameters();
    if (params.length < 1 || !(params[0] instanceof PsiClassType entityType)) {
      return null;
    }

    return entityType.resolve();
  }

  /**
   * A null entity or no matching repository gives null. Each call runs the full repository search
   * again.
   */
  public static PsiClass findRepoByEntity(PsiClass entityClass, Module module) {
    if (entityClass == null) {
      return null;
    }

    // If several repositories name the same entity, which one comes first depends on the order the
    // search added them.
    return getAllRepository(module).stream()
        .filter(getPsiClassPredicate(entityClass, module))
        .findFirst()
        .orElse(null);
  }

  /**
   * The entity is matched with equals against each direct super type's entity, so a repository for
   * a subclass of the entity does not match.
   */
  public static Predicate<PsiClass> getPsiClassPredicate(PsiClass entityClass, Module module) {
    return psi -> Arrays.stream(psi.getSuperTypes()).anyMatch(pct -> {
      PsiClass entityClassFromRepositoryType = getEntityClassFromRepositoryType(pct, module);
      return entityClass != null && entityClass.equals(entityClassFromRepositoryType);
    });
  }
}
