/*
 * Picks the package that best groups the classes matching a predicate, by walking up from the
 * given packages and counting matches in each package's subtree. minCommonPackage chooses a cache
 * key from the base class, and minCommonPackageWithoutCache climbs the package tree.
 * getCachedPackageClassCount and countSubPackageClassesInternal recurse into each other to count
 * subtrees, stopping at packages that hold a class with a method named main. Counts are memoized
 * per call in a map and across calls as CachedValues stored on each package under the chosen key.
 * The result is the deepest package with the highest count.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiShortNamesCache;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.Cache;

public class MinPackageUtils {
    /**
     * Each key holds its own cached subtree count on a package, so counts kept for different base
     * classes do not overwrite each other.
     */
    private static final Key<CachedValue<Integer>> BASE_ENTITY_KEY_CACHE = Key.create("BASE_ENTITY_KEY_CACHE");
    private static final Key<CachedValue<Integer>> DTO_KEY_CACHE = Key.create("DTO_KEY_CACHE");
    private static final Key<CachedValue<Integer>> VERSION_AWARE_CACHE = Key.create("VERSION_AWARE_CACHE");
    private static final Key<CachedValue<Integer>> ANY_SOURCE_CACHE = Key.create("ANY_SOURCE_CACHE");
    private static final Key<CachedValue<Integer>> PACKAGE_COUNT_CACHE = Key.create("PACKAGE_COUNT_CACHE");

    public static String minCommonPackage(PsiClass baseClass,
                                          Set<PsiPackage> psiPackages,
                                          PsiElement psiElement,
                                          Predicate<PsiClass> predicate,
                                          boolean isFirstFound) {
        Project project = psiElement.getProject();
        CachedValuesManager manager = CachedValuesManager.getManager(project);
        Module module = ModuleUtilCore.findModuleForPsiElement(psiElement);
        PsiClass baseEntityClass = Cache.getBaseEntityClass(project, module);
        PsiClass dataResponseDTOClass = Cache.getDataResponseDTOClass(project, module);
        PsiClass anySourceServiceClass = Cache.getAnySourceServiceClass(project, module);
        PsiClass awareServiceClass = Cache.getVersionAwareServiceClass(project, module);

        // The checks run in order and the first equivalent class wins; any other base class shares
        // PACKAGE_COUNT_CACHE.
        Key<CachedValue<Integer>> key = PACKAGE_COUNT_CACHE;
        if (baseClass.isEquivalentTo(baseEntityClass)) {
            key = BASE_ENTITY_KEY_CACHE;
        } else if (baseClass.isEquivalentTo(dataResponseDTOClass)) {
            key = DTO_KEY_CACHE;
        } else if (baseClass.isEquivalentTo(awareServiceClass)) {
            key = VERSION_AWARE_CACHE;
        } else if (baseClass.isEquivalentTo(anySourceServiceClass)) {
            key = ANY_SOURCE_CACHE;
        }

        return minCommonPackageWithoutCache(psiPackages, psiElement, predicate, manager, key, isFirstFound);
    }

    private static String minCommonPackageWithoutCache(Set<PsiPackage> psiPackages,
                                                       PsiElement psiElement,
                                                       Predicate<PsiClass> predicate,
                                                       CachedValuesManager manager,
                                                       Key<CachedValue<Integer>> key,
                                                       boolean isFirstFound) {
        JavaPsiFacade jpf = JavaPsiFacade.getInstance(psiElement.getProject());
        Project project = jpf.getProject();
        GlobalSearchScope projectScope = GlobalSearchScope.projectScope(project);
        // Packages holding a class with a method named main act as walls: the climb stops below
        // them and they count as zero.
        Set<PsiPackage> mainPackages = findMainPackages(project, jpf, projectScope);
        Map<PsiPackage, Integer> packageCountMap = new HashMap<>();

        Map<PsiPackage, Integer> maxCounts = new HashMap<>();

        for (PsiPackage pkg : psiPackages) {
            PsiPackage current = pkg;
            while (current != null && !mainPackages.contains(current)) {
                int count = getCachedPackageClassCount(current, packageCountMap, predicate, manager, mainPackages, key);
                // putIfAbsent keeps the first count seen for a package that is reached from
                // several starting packages.
                maxCounts.putIfAbsent(current, count);
                // With isFirstFound the climb ends at the nearest package that has a match, so
                // that start never counts its ancestors.
                if (count > 0 && isFirstFound) {
                    break;
                }
                current = current.getParentPackage();
            }
        }

        // Ties at the highest count go to the deepest name: if a.b.c has 2, a.b has 5 and a has 5,
        // a.b is returned. When every count is 0, the deepest visited package is still returned.
        // Empty input, or starts that are all main packages, give null.
        int maxCount = maxCounts.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        return maxCounts.entrySet().stream()
                .filter(e -> e.getValue().equals(maxCount))
                .map(Map.Entry::getKey)
                .max(Comparator.comparingInt(p -> p.getQualifiedName().split("\\.").length))
                .map(PsiPackage::getQualifiedName)
                .orElse(null);
    }

    private static int getCachedPackageClassCount(PsiPackage psiPackage,
                                                  Map<PsiPackage, Integer> packageCountMap,
                                                  Predicate<PsiClass> predicate,
                                                  CachedValuesManager manager,
                                                  Set<PsiPackage> mainPackages,
                                                  Key<CachedValue<Integer>> key) {
        // The per-call map answers repeat visits without going through the CachedValue.
        if (packageCountMap.containsKey(psiPackage)) {
            return packageCountMap.get(psiPackage);
        }

        // The provider runs only when the package has no valid value under key, and its recursion
        // fills packageCountMap for the whole subtree as it goes.
        Integer cachedCount = manager.getCachedValue(
                psiPackage,
                key,
                new CachedValueProvider<>() {
                    @Override
                    public Result<Integer> compute() {
                        int count = countSubPackageClassesInternal(psiPackage, packageCountMap, predicate, mainPackages, manager, key);
                        // Tying the result to MODIFICATION_COUNT makes any PSI change discard
                        // every count stored this way.
                        return Result.create(count, PsiModificationTracker.MODIFICATION_COUNT);
                    }
                },
                false
        );

        packageCountMap.put(psiPackage, cachedCount);
        return cachedCount;
    }

    private static int countSubPackageClassesInternal(PsiPackage psiPackage,
                                                      Map<PsiPackage, Integer> packageCountMap,
                                                      Predicate<PsiClass> predicate,
                                                      Set<PsiPackage> mainPackages,
                                                      CachedValuesManager manager,
                                                      Key<CachedValue<Integer>> key) {
        if (packageCountMap.containsKey(psiPackage)) {
            return packageCountMap.get(psiPackage);
        }

        // A main package and everything below it add nothing to their parents' counts.
        if (mainPackages.contains(psiPackage)) {
            packageCountMap.put(psiPackage, 0);
            return 0;
        }

        // The total is the direct matches plus each subpackage's count, and each subpackage goes
        // through the cache first.
        int count = countDirectClasses(psiPackage, predicate);

        for (PsiPackage subPackage : psiPackage.getSubPackages()) {
            count += getCachedPackageClassCount(subPackage, packageCountMap, predicate, manager, mainPackages, key);
        }

        packageCountMap.put(psiPackage, count);
        return count;
    }

    private static int countDirectClasses(PsiPackage psiPackage, Predicate<PsiClass> predicate) {
        int count = 0;
        // A package can span several directories, for example across source roots, so all of them
        // are scanned; only the top-level classes of Java files are tested against the predicate.
        for (PsiDirectory directory : psiPackage.getDirectories()) {
            for (PsiFile file : directory.getFiles()) {
                if (file instanceof PsiJavaFile javaFile) {
                    for (PsiClass psiClass : javaFile.getClasses()) {
                        if (predicate.test(psiClass)) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    private static Set<PsiPackage> findMainPackages(Project project,
                                                     JavaPsiFacade jpf,
                                                     GlobalSearchScope projectScope) {
        // Any method named main counts, whatever its signature, if its class lies in project
        // sources; the set holds the packages of those classes' files.
        return Arrays.stream(PsiShortNamesCache.getInstance(project)
                        .getMethodsByName("main", projectScope))
                .filter(m -> m.getContainingClass() != null
                        && ModuleLibUtils.isFromProjectSources(m.getContainingClass()))
                .map(PsiMethod::getContainingClass)
                .filter(Objects::nonNull)
                .map(PsiClass::getContainingFile)
                .filter(f -> f instanceof PsiClassOwner)
                .map(f -> ((PsiClassOwner) f).getPackageName())
                .map(jpf::findPackage)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }
}
