/*
 * Resolves classes and generic type arguments whose names are known only up to a root package. It
 * appends a suffix to each root from Cache.getAllPossiblePlatformRootPackageWithoutDot and tries
 * the results in that collection's order. Looking up a class or an ancestor's generic argument
 * stops at the first root that resolves, while the filtering method checks every root and gathers
 * all matches. The suffix is joined to the root with no separator added, so it must carry its own
 * leading dot.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.quanolin.intellij.community.common.Cache;
import org.jetbrains.annotations.NotNull;

public class CoreUtil {

    /**
     * With root "a.b" and suffix ".x.Y", the name tried is "a.b.x.Y"; an empty Optional means no
     * root produced a class in the project's all scope.
     */
    public static @NotNull Optional<PsiClass> findCoreClass(@NotNull String classNameWithoutPlatformPrefix,
                                                            @NotNull Project project) {
        return Cache.getAllPossiblePlatformRootPackageWithoutDot()
                .stream()
                .map( pkj -> JavaPsiFacade.getInstance(project).findClass(pkj + classNameWithoutPlatformPrefix, GlobalSearchScope.allScope(project)))
                .filter(Objects::nonNull)
                .findFirst();
    }

    public static @NotNull Optional<PsiType> getCoreAncestorClassGenericByIndex(@NotNull PsiClass psiClass,
                                                              @NotNull String inheritorsClassFqnWithoutPlatformPrefix,
                                                              int indexOfGeneric) {
        return Cache.getAllPossiblePlatformRootPackageWithoutDot()
                .stream()
                .map( pkj -> JavaUtil.getClassGenericByIndexFromAncestor(
                        psiClass,
                        pkj + inheritorsClassFqnWithoutPlatformPrefix,
                        indexOfGeneric).orElse(null))
                .filter(Objects::nonNull)
                .findFirst();
    }

    public static @NotNull List<PsiClass> getCoreClassesHasAncestorClassWithDto(@NotNull List<PsiClass> classes,
                                                        @NotNull String ancestorClassFqnWithoutPlatformPrefix,
                                                        @NotNull PsiClass dto,
                                                        int dtoIndexInGeneric) {
        List<PsiClass> result = new ArrayList<>();
        Cache.getAllPossiblePlatformRootPackageWithoutDot()
                .forEach( pkj -> result.addAll(classes.stream()
                        .filter(Objects::nonNull)
                        .filter(clz -> {
                            // A class is kept when the generic at dtoIndexInGeneric on the
                            // ancestor named root plus suffix has canonical text equal to dto's
                            // qualified name; a class that matches under two roots is added twice.
                            return JavaUtil.getClassGenericByIndexFromAncestor(
                                            clz,
                                            pkj + ancestorClassFqnWithoutPlatformPrefix,
                                            dtoIndexInGeneric)
                                    .stream()
                                    .anyMatch(psiType -> psiType.getCanonicalText().equals(dto.getQualifiedName()));
                                }
                        )
                        .toList()
                )
        );
        return result;
    }
}
