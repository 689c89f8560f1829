/*
 * Finds the enum constants of every enum that inherits the class `EnumBcIdentifier`, which it
 * resolves under the platform root package that `Cache` reports for the module. It offers those
 * constants as completion items and maps each constant to its service class and then to a DTO
 * class. Control runs from `getAllEnumBc`, which is cached per module, through `getEnumBc` for a
 * lookup by name and `getBcServiceClass`, which reads a class-literal argument of the constant.
 * `getBcServiceDtoClass` then asks the response-service helpers first and falls back to scanning
 * CRUD methods. Every cached result is recomputed after any PSI modification or project root
 * change.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.impl.compiled.ClsClassImpl;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.Cache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public class EnumBcUtil {

    private EnumBcUtil() {
    }

    /**
     * Each item is keyed by the constant's name, and the lookup element carries the constant's
     * icon and a grey type label. The list comes from the cached `getAllEnumBc`, so repeated
     * completion calls do not search again until the PSI changes.
     */
    public static List<Pair<String, ? extends LookupElement>> getEnumBcAutocompletion(@NotNull Project project,
            @NotNull Module module) {
        return getAllEnumBc(project, module)
                .stream().filter(Objects::nonNull)
                .map(e -> Pair.pair(e.getName(),
                        LookupElementBuilder.createWithIcon(e)
                                .withTypeText("enum rest-endpoint", true)))
                .collect(Collectors.toList());
    }

    /**
     * A null name returns empty without touching the cache. If two enums declare a constant with
     * the same name, `findAny` may return either of them.
     */
    public static @NotNull Optional<PsiEnumConstant> getEnumBc(@Nullable String bc, @NotNull Project project, @NotNull Module module) {
        if (bc == null) {
            return Optional.empty();
        }
        return getAllEnumBc(project, module).stream()
                .filter(bcPsi -> bcPsi != null && bc.equals(bcPsi.getName())).findAny();

    }

    /**
     * The value is stored on the module and depends on `PsiModificationTracker.MODIFICATION_COUNT`
     * and `ProjectRootManager`. Any PSI edit or change to content or library roots therefore drops
     * it, and the next call runs `getAllEnumBcNoCache` again. The cast is unchecked and relies on
     * the provider returning a `List<PsiEnumConstant>`.
     */
    public static List<PsiEnumConstant> getAllEnumBc(@NotNull Project project, @NotNull Module module) {
        CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
        Object value = valuesManager.getCachedValue(module, () -> {
            List<PsiEnumConstant> result = getAllEnumBcNoCache(module);
            return new CachedValueProvider.Result(
                    result,
                    PsiModificationTracker.MODIFICATION_COUNT,
                    ProjectRootManager.getInstance(module.getProject())
            );
        });

        return (List<PsiEnumConstant>) value;
    }

    /**
     * The search covers the module together with its parent and child modules and its libraries. A
     * missing base class yields an empty list instead of an exception. Constants keep the order of
     * the inheritor search, enum by enum.
     */
    private static List<PsiEnumConstant> getAllEnumBcNoCache(@NotNull Module module) {
        @NotNull Project project = module.getProject();
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
        GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
        PsiClass aClass = javaPsiFacade
                .findClass(Cache.getPlatformRootPackageWithoutDot(project, module) + ".core.crudma.bc.EnumBcIdentifier", scp);
        // The `true` argument asks for deep inheritors, so enums that implement an interface
        // extending the base are found as well. Non-enum inheritors are dropped.
        Collection<PsiClass> all = aClass != null ?
                ClassInheritorsSearch.search(aClass, scp, true)
                        .filtering(PsiClass::isEnum)
                        .findAll() : Collections.emptyList();
        List<PsiEnumConstant> codeCompletionsNotFiltered = new ArrayList<>();
        for (PsiClass bcRestController : all) {
            // Library classes appear as compiled `ClsClassImpl` elements. When attached sources
            // exist, the source mirror replaces the compiled class, so navigation and completion
            // icons point into source. Without sources the compiled class is kept.
            if (bcRestController instanceof ClsClassImpl compiledElement) {
                PsiClass decompiled = compiledElement.getSourceMirrorClass();
                bcRestController = decompiled != null ? decompiled : bcRestController;
            }
            if (bcRestController != null) {
                // `getAllFields` also returns inherited fields, so only `PsiEnumConstant`
                // instances are kept. Plain static or instance fields of the enum never reach the
                // result.
                codeCompletionsNotFiltered.addAll(
                        Arrays.stream(bcRestController.getAllFields()).filter(PsiEnumConstant.class::isInstance)
                                .map(PsiEnumConstant.class::cast)
                                .toList());

            }
        }
        return codeCompletionsNotFiltered;
    }

    /**
     * Takes one given class rather than searching. If the base class cannot be resolved, or the
     * class does not inherit it (directly or through supertypes), the result is an empty immutable
     * list. The class is not checked for being an enum, and this result is not cached.
     */
    public static List<PsiEnumConstant> getPsiConstantFromEnumBcIdentifier(@NotNull PsiClass psiClass, @NotNull Project project, @NotNull Module module) {
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
        PsiClass enumHolder = psiClass;
        GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
        PsiClass aClass = javaPsiFacade
                .findClass(Cache.getPlatformRootPackageWithoutDot(project, module) + ".core.crudma.bc.EnumBcIdentifier", scp);
        if (aClass != null && psiClass.isInheritor(aClass, true)) {
            ArrayList<PsiEnumConstant> results = new ArrayList<>();
            // Same compiled-to-source swap as in the cached search, so the returned constants come
            // from sources when they are available.
            if (enumHolder instanceof ClsClassImpl compiledElement) {
                PsiClass decompiled = compiledElement.getSourceMirrorClass();
                enumHolder = decompiled != null ? decompiled : enumHolder;
            }
            if (enumHolder != null) {
                results.addAll(
                        Arrays.stream(enumHolder.getAllFields()).filter(PsiEnumConstant.class::isInstance)
                                .map(PsiEnumConstant.class::cast)
                                .toList());
            }
            return results;
        }
        return Collections.emptyList();
    }

    /**
     * Works like `getAllEnumBc` but keeps only constants whose service is response-service aware.
     * The result is cached under its own provider, with the same invalidation on PSI or root
     * changes.
     */
    public static List<PsiEnumConstant> getAllEnumBcResponseService(@NotNull Project project,
            @NotNull Module module) {
        CachedValuesManager valuesManager = CachedValuesManager.getManager(project);
        Object value = valuesManager.getCachedValue(module, () -> {
            List<PsiEnumConstant> result = getAllEnumBcResponseAwareNoCache(module);
            return new CachedValueProvider.Result(
                    result,
                    PsiModificationTracker.MODIFICATION_COUNT,
                    ProjectRootManager.getInstance(module.getProject())
            );
        });

        return (List<PsiEnumConstant>) value;
    }

    /**
     * Repeats the inheritor search of `getAllEnumBcNoCache` and adds a filter per constant. Each
     * surviving constant costs a resolution of its service class plus up to two
     * `ResponseServiceUtils` checks, which is why the result is cached by its caller.
     */
    private static List<PsiEnumConstant> getAllEnumBcResponseAwareNoCache(@NotNull Module module) {
        @NotNull Project project = module.getProject();
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
        GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
        PsiClass aClass = javaPsiFacade
                .findClass(Cache.getPlatformRootPackageWithoutDot(project, module) + ".core.crudma.bc.EnumBcIdentifier", scp);
        Collection<PsiClass> all = aClass != null ?
                ClassInheritorsSearch.search(aClass, scp, true)
                        .filtering(PsiClass::isEnum)
                        .findAll() : Collections.emptyList();
        List<PsiEnumConstant> codeCompletionsNotFiltered = new ArrayList<>();
        for (PsiClass bcRestController : all) {
            if (bcRestController instanceof ClsClassImpl compiledElement) {
                PsiClass decompiled = compiledElement.getSourceMirrorClass();
                bcRestController = decompiled != null ? decompiled : bcRestController;
            }
            if (bcRestController != null) {
                codeCompletionsNotFiltered.addAll(
                        Arrays.stream(bcRestController.getAllFields()).filter(PsiEnumConstant.class::isInstance)
                                .map(PsiEnumConstant.class::cast)
                                .filter(bc -> {
                                    // Constants without a resolvable service class literal are
                                    // excluded. Otherwise the constant passes if either the
                                    // version-aware or the any-source version-aware check accepts
                                    // the service class.
                                    PsiClass psiClass = getBcServiceClass(bc, project, module);
                                    if (psiClass == null) {
                                        return false;
                                    }
                                    return ResponseServiceUtils.isVersionAwareResponseService(psiClass, project, module) || ResponseServiceUtils.isAnySourceVersionAwareResponseService(psiClass, project, module);
                                })
                                .toList());

            }
        }
        return codeCompletionsNotFiltered;
    }

    /**
     * Returns the enum classes themselves rather than their constants, and caches them per module
     * with the same invalidation rules.
     */
    public static Collection<PsiClass> getProjectBcHolderClass(@NotNull Module module) {
        CachedValuesManager valuesManager = CachedValuesManager.getManager(module.getProject());
        Object value = valuesManager.getCachedValue(module, () -> {
            Collection<PsiClass> result = getProjectBcHolderClassWithoutCache(module);
            return new CachedValueProvider.Result(
                    result,
                    PsiModificationTracker.MODIFICATION_COUNT,
                    ProjectRootManager.getInstance(module.getProject())
            );
        });
        return (Collection<PsiClass>) value;
    }

    /**
     * The base class is resolved in the wide module scope, but inheritors are searched only in
     * `projectScope`. The `isFromProjectSources` filter then drops anything that is not project
     * source. Classes without a qualified name, such as anonymous or local ones, are removed, and
     * the `Set` removes duplicates. A missing base class gives an empty list.
     */
    private static Collection<PsiClass> getProjectBcHolderClassWithoutCache(@NotNull Module module) {
        Project project = module.getProject();
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
        GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
        PsiClass aClass = javaPsiFacade
                .findClass(Cache.getPlatformRootPackageWithoutDot(project, module) + ".core.crudma.bc.EnumBcIdentifier", scp);
        Collection<PsiClass> all = aClass != null ?
                ClassInheritorsSearch.search(aClass, GlobalSearchScope.projectScope(project), true)
                        .filtering(PsiClass::isEnum)
                        .findAll() : Collections.emptyList();
        return aClass != null ? all.stream()
                .filter(ModuleLibUtils::isFromProjectSources)
                .filter(f -> f.getQualifiedName() != null)
                .collect(Collectors.toSet()) :
                Collections.emptyList();
    }

    /**
     * Reads the service from the constant's constructor arguments. For `A("a", S.class)` the last
     * argument is the literal, so `S` is used. For `A("a", S.class, "x")` the last argument is not
     * a class literal, so the second-to-last one, `S`, is used. When both are literals the last
     * one wins. Constants without arguments or without a literal in those positions yield a null
     * candidate.
     */
    public static @Nullable PsiClass getBcServiceClass(@Nullable PsiEnumConstant bcPsiElement, @NotNull Project project, @NotNull Module module) {
        PsiClass bcEnumServiceClass = null;
        if (bcPsiElement != null) {
            PsiExpressionList argumentList = bcPsiElement.getArgumentList();
            if (argumentList != null) {
                PsiExpression[] bcEnumArgs = argumentList.getExpressions();
                // the service is passed as a class literal, either as the last or the second-to-last argument
                PsiClassObjectAccessExpression bcEnumServiceArg = null;
                if (bcEnumArgs.length >= 1 && bcEnumArgs[bcEnumArgs.length - 1] instanceof PsiClassObjectAccessExpression lastArg) {
                    bcEnumServiceArg = lastArg;
                } else if (bcEnumArgs.length >= 2 && bcEnumArgs[bcEnumArgs.length - 2] instanceof PsiClassObjectAccessExpression secondLastArg) {
                    bcEnumServiceArg = secondLastArg;
                }

                if (bcEnumServiceArg != null) {
                    // The operand's type is the class named in `X.class`.
                    // `resolveClassInClassTypeOnly` gives null when that type is not a class type.
                    bcEnumServiceClass = PsiUtil.resolveClassInClassTypeOnly(bcEnumServiceArg.getOperand().getType());
                }
            }
        }

        // The candidate, possibly null, is handed to `JavaUtil`, which may replace an interface
        // with one of its implementations.
        return JavaUtil.getAnyImplementationIfInterfaceOrElseClass(bcEnumServiceClass);
    }

    /**
     * The DTO reported by `ResponseServiceUtils` takes priority. Only when it is empty are the
     * CRUD methods scanned by `getCrudmaDto`. Null is returned when both come up empty.
     */
    public static @Nullable PsiClass getBcServiceDtoClass(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        return ResponseServiceUtils.getResponseServiceDto(bcEnumServiceClass, project, module)
                .orElseGet(() -> getCrudmaDto(bcEnumServiceClass, project, module).orElse(null));
    }

    /**
     * Only the version-aware response-service path is consulted for the entity. There is no
     * fallback scan here, so other services yield null.
     */
    public static @Nullable PsiClass getBcServiceEntityClass(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        return ResponseServiceUtils.getVersionAwareResponseServiceEntity(bcEnumServiceClass, project, module).orElse(null);
    }

    /**
     * Fourteen candidates are gathered. Seven come from declared return types of `getAll`, `get`,
     * `invokeAction`, `update`, `delete`, `preview` and `create`, and seven come from the types of
     * the return statements of the same methods. `JavaUtil.getMostConcreteInheritorInList` chooses
     * among them.
     */
    public static Optional<PsiClass> getCrudmaDto(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        // collects DTO candidates from the CRUD method signatures and return statements and picks the most concrete one
        List<Optional<PsiClass>> candidates = new ArrayList<>();
        candidates.add(getAllMethodDto(bcEnumServiceClass, project, module));
        candidates.add(getOneMethodDto(bcEnumServiceClass, project, module));
        candidates.add(getInvokeActionDto(bcEnumServiceClass, project, module));
        candidates.add(getUpdateDto(bcEnumServiceClass, project, module));
        candidates.add(getDeleteDto(bcEnumServiceClass, project, module));
        candidates.add(getPreviewDto(bcEnumServiceClass, project, module));
        candidates.add(getCreateDto(bcEnumServiceClass, project, module));
        candidates.add(getAllMethodDtoFromReturnStatments(bcEnumServiceClass, project, module));
        candidates.add(getOneMethodDtoFromReturnStatments(bcEnumServiceClass, project, module));
        candidates.add(getInvokeActionDtoFromReturnStatments(bcEnumServiceClass, project, module));
        candidates.add(getUpdateDtoFromReturnStatments(bcEnumServiceClass, project, module));
        candidates.add(getDeleteDtoFromReturnStatments(bcEnumServiceClass, project, module));
        candidates.add(getPreviewDtoFromReturnStatments(bcEnumServiceClass, project, module));
        candidates.add(getCreateDtoFromReturnStatments(bcEnumServiceClass, project, module));
        return JavaUtil.getMostConcreteInheritorInList(candidates);
    }

    /**
     * Returns the first class when it deeply inherits the second, otherwise the second. With `A
     * extends B`, both `(A, B)` and `(B, A)` return `A`. Two unrelated classes return the second
     * one. Neither argument may be null.
     */
    private static @NotNull PsiClass getInheritor(PsiClass dtoClass1, PsiClass dtoClass2) {
        return dtoClass1.isInheritor(dtoClass2, true) ? dtoClass1 : dtoClass2;
    }

    /**
     * The base DTO name is built by appending the constant suffix to the platform root package.
     * The helper then looks, through the class hierarchy, for a `create` method whose return
     * type's first generic argument deeply inherits that DTO base.
     */
    private static @NotNull Optional<PsiClass> getCreateDto(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "create";
        return JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(bcEnumServiceClass, project, returnGenericBaseClassFQN, methodName);
    }

    /**
     * Same generic-argument rule as `getCreateDto`, applied to `preview`.
     */
    private static @NotNull Optional<PsiClass> getPreviewDto(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "preview";
        return JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(bcEnumServiceClass, project, returnGenericBaseClassFQN, methodName);
    }

    /**
     * Same generic-argument rule, applied to `delete`.
     */
    private static @NotNull Optional<PsiClass> getDeleteDto(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "delete";
        return JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(bcEnumServiceClass, project, returnGenericBaseClassFQN, methodName);
    }

    /**
     * Same generic-argument rule, applied to `update`.
     */
    private static @NotNull Optional<PsiClass> getUpdateDto(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "update";
        return JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(bcEnumServiceClass, project, returnGenericBaseClassFQN, methodName);
    }

    /**
     * Same generic-argument rule, applied to `invokeAction`.
     */
    private static @NotNull Optional<PsiClass> getInvokeActionDto(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "invokeAction";
        return JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(bcEnumServiceClass, project, returnGenericBaseClassFQN, methodName);
    }

    /**
     * Return-statement variant: the helper inspects the types of expressions actually returned
     * inside `getAll`. This can expose a more specific DTO than a generic declared return type
     * does.
     */
    private static @NotNull Optional<PsiClass> getAllMethodDtoFromReturnStatments(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "getAll";
        return JavaUtil.findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(bcEnumServiceClass, project, returnGenericBaseClassFQN, methodName);
    }

    /**
     * Return-statement variant for `update`.
     */
    private static @NotNull Optional<PsiClass> getUpdateDtoFromReturnStatments(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "update";
        return JavaUtil.findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(bcEnumServiceClass, project, returnGenericBaseClassFQN, methodName);
    }

    /**
     * Return-statement variant for `delete`.
     */
    private static @NotNull Optional<PsiClass> getDeleteDtoFromReturnStatments(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "delete";
        return JavaUtil.findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(bcEnumServiceClass, project, returnGenericBaseClassFQN, methodName);
    }

    /**
     * Return-statement variant for `preview`.
     */
    private static @NotNull Optional<PsiClass> getPreviewDtoFromReturnStatments(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "preview";
        return JavaUtil.findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(bcEnumServiceClass, project, returnGenericBaseClassFQN, methodName);
    }

    /**
     * Return-statement variant for `create`.
     */
    private static @NotNull Optional<PsiClass> getCreateDtoFromReturnStatments(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "create";
        return JavaUtil.findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(bcEnumServiceClass, project, returnGenericBaseClassFQN, methodName);
    }

    /**
     * Return-statement variant for `invokeAction`.
     */
    private static @NotNull Optional<PsiClass> getInvokeActionDtoFromReturnStatments(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "invokeAction";
        return JavaUtil.findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(bcEnumServiceClass, project, returnGenericBaseClassFQN, methodName);
    }

    /**
     * For `get`, a different helper is used, which also receives the module. It tests the returned
     * type itself against the DTO base rather than that type's first generic argument.
     */
    private static @NotNull Optional<PsiClass> getOneMethodDtoFromReturnStatments(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "get";
        return JavaUtil.findDeepMethodByNameAndReturnStatementTypeIsDeepInheritorOf(bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
    }

    /**
     * Declared-return-type counterpart for `get`. It also tests the type directly instead of its
     * first generic argument.
     */
    private static @NotNull Optional<PsiClass> getOneMethodDto(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "get";
        return JavaUtil.findDeepMethodByNameAndReturnTypeIsDeepInheritorOf(bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
    }

    /**
     * Declared-return-type check for `getAll`, using the first-generic-argument rule.
     */
    private static @NotNull Optional<PsiClass> getAllMethodDto(@Nullable PsiClass bcEnumServiceClass, @NotNull Project project, @NotNull Module module) {
        String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        String methodName = "getAll";
        return JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(bcEnumServiceClass, project, returnGenericBaseClassFQN, methodName);
    }

    /**
     * The first element is null when the name is null or no constant matches. The completion list
     * is built in every case, so callers get suggestions even for an unknown name.
     */
    public static @NotNull Pair<PsiEnumConstant, List<Pair<String, ? extends LookupElement>>>
    getLinkAndAutocompletionByBc(@Nullable String bc, @NotNull Project project, @NotNull Module module) {
        return new Pair<>(
                getEnumBc(bc, project, module).orElse(null),
                getEnumBcAutocompletion(project, module)
        );
    }

    /**
     * Resolves a field on the DTO of the named constant's service and lists that DTO's fields for
     * completion. A null name, an unknown constant or a service without a DTO all yield an empty
     * `Optional` and an immutable empty list.
     */
    public static @NotNull Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>>
    getLinkAndAutocompletionByFieldNameAndBcName(@NotNull String fieldName, @Nullable String bc, @NotNull Project project, @NotNull Module module) {

        if (bc != null) {
            // Only the constant is taken from the pair. The completion list built by that call is
            // discarded here.
            PsiEnumConstant bcPsiElement = getLinkAndAutocompletionByBc(bc, project, module).getFirst();
            PsiClass bcEnumServiceClass = getBcServiceClass(bcPsiElement, project, module);
            PsiClass dtoClass = getBcServiceDtoClass(bcEnumServiceClass, project, module);
            if (dtoClass != null) {
                // Matching ignores case, so `customerName` is found for the input `CUSTOMERNAME`.
                // The first hit among all fields, including inherited ones, wins. This search does
                // not apply the `errors` and `JsonIgnore` exclusions, so the link can point at a
                // field that completion does not offer.
                Optional<PsiField> link = Arrays.stream(dtoClass.getAllFields())
                        .filter(f -> f.getName().equalsIgnoreCase(fieldName))
                        .findFirst();

                // Completion leaves out a field named exactly `errors` and any field annotated
                // with Jackson's `JsonIgnore`. Each item's type label is the field type's
                // presentable text.
                List<Pair<String, ? extends LookupElement>> completions = Arrays.stream(dtoClass.getAllFields())
                        .filter(e -> !e.getName().equals("errors") && !e.hasAnnotation("com.fasterxml.jackson.annotation.JsonIgnore"))
                        .map(e -> Pair.pair(e.getName(),
                                LookupElementBuilder.createWithIcon(e)
                                        .withTypeText(e.getType().getPresentableText(), true)))
                        .collect(Collectors.toList());
                return Pair.pair(link, completions);
            }
        }
        return Pair.pair(Optional.empty(), List.of());

    }

}
