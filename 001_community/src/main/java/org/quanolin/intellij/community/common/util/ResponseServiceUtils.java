/*
 * Finds the platform's response service classes in a module and links each one to its entity and
 * DTO classes. It also offers helpers that classify services, locate meta builders and DAOs, and
 * choose packages. Discovery starts from the ResponseService and AnySourceResponseService
 * interfaces and collects their implementations. For each implementation it resolves the entity
 * and DTO from the first generic argument in the return types of getTypeOfEntity and getTypeOfDTO,
 * and packs the result into a ResponseServiceData. The full list is cached per module and
 * recomputed after any PSI modification or project root change. Lookups by DTO, by bc, by service
 * type and by package read from that shared list. Platform class names are built by appending
 * fixed dotted suffixes to root package prefixes obtained from Cache.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.icons.AllIcons;
import com.intellij.json.psi.JsonFile;
import com.intellij.lang.jvm.types.JvmType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionStatement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiShortNamesCache;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTypesUtil;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.quanolin.intellij.community.wigdet.bc.common.ResponseServiceType;
import org.quanolin.intellij.community.wigdet.bc.service.utils.RepositoryUtils;
import org.quanolin.intellij.community.wigdet.fields.AwareResponseServiceType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResponseServiceUtils {

    /**
     * The suffix starts with a dot because the prefixes come without a trailing one, so the prefix
     * "a.b" yields "a.b.core.crudma.impl.VersionAwareResponseService".
     */
    public static final String VERSION_AWARE_RESPONSE_SERVICE =
            ".core.crudma.impl.VersionAwareResponseService";
    public static final String ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE =
            ".core.crudma.impl.AnySourceVersionAwareResponseService";
    /**
     * Built once when the class loads, as an OR over one inheritorOf pattern per known root
     * prefix. The false argument makes the pattern non-strict, so the base class itself matches as
     * well as its inheritors.
     */
    public static final ElementPattern<PsiClass>
            ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE_PATTERN =
            StandardPatterns.or(
                    Cache.getAllPossiblePlatformRootPackageWithoutDot()
                            .stream()
                            .map(
                                    prefix -> PsiJavaPatterns.psiClass()
                                            .inheritorOf(
                                                    false,
                                                    prefix + ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE
                                            )
                            )
                            .toArray(ElementPattern[]::new)
            );
    /**
     * Same construction as the any-source pattern, but targeting the version-aware base class
     * under each root prefix.
     */
    public static final ElementPattern<PsiClass>
            VERSION_AWARE_RESPONSE_SERVICE_PATTERN =
            StandardPatterns.or(
                    Cache.getAllPossiblePlatformRootPackageWithoutDot()
                            .stream()
                            .map(
                                    prefix -> PsiJavaPatterns.psiClass()
                                            .inheritorOf(
                                                    false,
                                                    prefix + VERSION_AWARE_RESPONSE_SERVICE
                                            )
                            )
                            .toArray(ElementPattern[]::new)
            );

    public static @NotNull Optional<PsiClass> getEntityByDto(
            @Nullable PsiClass dto,
            @NotNull Module module) {
        // Anonymous and local classes have no qualified name, so they can never be matched and
        // return empty at once.
        if (dto == null || dto.getQualifiedName() == null) {
            return Optional.empty();
        }
        // an entity may be named explicitly in a comment on the DTO
        if (PsiCommentUtil.containCommitWithPrefixes(
                dto,
                List.of("@entity:", "//@entity:")
        )
        ) {
            // The comment text after the prefix is used as a fully qualified class name and
            // resolved in the all-scope, so library classes can match too.
            final JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(dto.getProject());
            final List<String> prefixes = List.of(
                    "@entity:",
                    "//@entity:"
            );
            final String comment =
                    PsiCommentUtil.getCommentWithPrefixesAndFullyName(dto, prefixes);
            if (comment != null) {
                final PsiClass entityClass =
                        javaPsiFacade.findClass(
                                comment,
                                GlobalSearchScope.allScope(
                                        dto.getProject()
                                )
                        );
                // If the named class cannot be resolved, the method does not fail but falls
                // through to the service-based lookup.
                if (entityClass != null) {
                    return Optional.of(entityClass);
                }
            }
        }

        // This reads the per-module cached list, so repeated calls between edits cost no new class
        // search.
        final List<ResponseServiceData> allResponseServiceData = getAllResponseServiceData(
                module.getProject(),
                module
        );

        // The match is true when the service's DTO is the given class or a deep subclass of it.
        // findFirst takes list order, in which any-source services precede plain response
        // services.
        Optional<PsiClass> entityFromService = allResponseServiceData
                .stream()
                .filter(
                        e -> e.responseServiceDtoPsiClass()
                                .getManager()
                                .areElementsEquivalent(e.responseServiceDtoPsiClass(), dto)
                                || e.responseServiceDtoPsiClass().isInheritorDeep(dto, null)
                )
                .map(ResponseServiceData::responseServiceEntityPsiClass)
                .findFirst();
        // The constructor fallback runs only when no service links this DTO to an entity.
        return entityFromService.isEmpty() ? getEnittyFromConstructor(dto) : entityFromService;
    }

    /**
     * Resolves the version-aware base class under every root prefix within the module scope, which
     * includes parents, children and libraries. Prefixes that resolve to nothing are dropped, and
     * the method answers true if any resolved class declares a zero-argument constructor. It
     * returns false when no class resolves at all.
     */
    public static boolean hasVersionAwareResponseServiceConstructorWithoutParam(
            @NotNull Project project,
            @NotNull Module module) {
        final JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
        return Cache.getAllPossiblePlatformRootPackageWithoutDot()
                .stream()
                .map(prefix -> prefix + VERSION_AWARE_RESPONSE_SERVICE)
                .map(
                        versionAwareResponseServiceFqn -> javaPsiFacade.findClass(
                                versionAwareResponseServiceFqn,
                                SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, project)
                        )
                )
                .filter(Objects::nonNull)
                .map(PsiClass::getConstructors)
                .flatMap(Arrays::stream)
                .filter(Objects::nonNull)
                .anyMatch(constructor -> constructor.getParameters().length == 0);
    }

    /**
     * The value is cached on the module and depends on the PSI modification count and on project
     * roots, so any code edit or classpath change recomputes the whole list on the next call. The
     * project argument only selects the cache manager.
     */
    public static @NotNull List<ResponseServiceData> getAllResponseServiceData(
            @NotNull Project project,
            @NotNull Module module) {
        final CachedValuesManager cachedValuesManager =
                CachedValuesManager.getManager(project);
        final List<ResponseServiceData> cachedValue =
                cachedValuesManager.getCachedValue(
                        module,
                        () ->
                                CachedValueProvider.Result.create(
                                        getAllResponseServiceDataNoCache(module),
                                        PsiModificationTracker.MODIFICATION_COUNT,
                                        ProjectRootManager.getInstance(module.getProject())
                                )
                );
        return cachedValue;
    }

    /**
     * Applies the predicate to the cached list. serviceClassName appears only in the exception
     * text. Results are collected into a Set, and because records compare by components, identical
     * entries collapse to one before the size check.
     */
    public static @Nullable ResponseServiceData getResponseServiceDataByClassName(
            @NotNull Project project,
            @NotNull Module module,
            String serviceClassName,
            @NotNull Predicate<ResponseServiceData> className) {
        final Set<ResponseServiceData> collect = getAllResponseServiceData(
                project,
                module
        )
                .stream()
                .filter(className)
                .collect(Collectors.toSet());
        // Two or more distinct matches are treated as an ambiguity and reported as a
        // PlatformValidationException instead of picking one arbitrarily.
        if (collect.size() > 1) {
            throw new PlatformValidationException(
                    "Find more than one class with name " + serviceClassName,
                    null,
                    project
            );
        }
        // Returns the single element, or null when nothing matched.
        return collect.iterator().hasNext() ? collect.iterator().next() : null;
    }

    /**
     * The bc constant is mapped to its service class by EnumBcUtil, and the data is then built
     * directly for that class rather than taken from the cached list. The result is null if the bc
     * has no resolvable service class or that class lacks an entity or DTO.
     */
    public static @Nullable ResponseServiceData getResponseServiceDataByBc(
            @NotNull Project project,
            @NotNull Module module,
            PsiEnumConstant bc) {
        final PsiClass bcServiceClass = EnumBcUtil.getBcServiceClass(bc, project, module);
        if (bcServiceClass != null) {
            return getResponseServiceData(bcServiceClass, module);
        }
        return null;
    }

    /**
     * Any-source implementations are added first, then plain response service implementations,
     * with no deduplication. A class reachable from both interfaces therefore appears twice.
     * Classes whose entity or DTO cannot be resolved are dropped.
     */
    private static @NotNull List<ResponseServiceData> getAllResponseServiceDataNoCache(
            @NotNull Module module) {
        final List<PsiClass> all = new ArrayList<>();
        all.addAll(getAllAnySourceResponseServiceImplementationsNoCache(module));
        all.addAll(getAllResponseServiceImplementationsNoCache(module));
        final List<ResponseServiceData> list = all
                .stream()
                .map(e -> getResponseServiceData(e, module))
                .filter(Objects::nonNull)
                .toList();
        return list;
    }

    /**
     * The entity is resolved first with the BaseEntity-bound lookup and, if that fails, with the
     * looser Serializable bound. A DTO is mandatory, so a class with an entity but no DTO yields
     * null. The two FQN components copy the classes' qualified names and may be null for classes
     * without one.
     */
    public static @Nullable ResponseServiceData getResponseServiceData(
            @NotNull PsiClass responseServicePsiClass,
            @NotNull Module module) {
        PsiClass responseServiceEntityPsiClass = getVersionAwareResponseServiceEntity(
                responseServicePsiClass,
                module.getProject(), module
        )
                .orElse(null);
        if (responseServiceEntityPsiClass == null) {
            responseServiceEntityPsiClass = getAnySourceResponseServiceEntity(
                    responseServicePsiClass,
                    module.getProject(), module
            )
                    .orElse(null);
            if (responseServiceEntityPsiClass == null) {
                return null;
            }
        }
        final PsiClass responseServiceDtoPsiClass = getResponseServiceDto(
                responseServicePsiClass,
                module.getProject(), module
        )
                .orElse(null);
        if (responseServiceDtoPsiClass == null) {
            return null;
        }

        return new ResponseServiceData(
                responseServicePsiClass,
                responseServiceEntityPsiClass,
                responseServiceEntityPsiClass.getQualifiedName(),
                responseServiceDtoPsiClass,
                responseServiceDtoPsiClass.getQualifiedName()
        );
    }

    /**
     * Implementations are narrowed to PsiClass instances. The list is empty when the interface is
     * not found for the module's root package.
     */
    private static @NotNull List<PsiClass> getAllResponseServiceImplementationsNoCache(@NotNull Module module) {
        final PsiClass responseServiceInterface = getResponseServiceInterface(module);
        if (responseServiceInterface == null) {
            return Collections.emptyList();
        }
        final List<PsiClass> list = JavaUtil.getInterfaceImplementaions(responseServiceInterface)
                .stream()
                .filter(PsiClass.class::isInstance)
                .map(PsiClass.class::cast)
                .toList();
        return list;
    }

    /**
     * Mirrors the plain variant, but starts from the any-source interface, which is fetched
     * through its own module cache.
     */
    private static @NotNull List<PsiClass> getAllAnySourceResponseServiceImplementationsNoCache(@NotNull Module module) {
        final PsiClass responseServiceInterface = getAnySourceResponseServiceInterface(module);
        if (responseServiceInterface == null) {
            return Collections.emptyList();
        }
        final List<PsiClass> list = JavaUtil.getInterfaceImplementaions(responseServiceInterface)
                .stream()
                .filter(PsiClass.class::isInstance)
                .map(PsiClass.class::cast)
                .toList();
        return list;
    }

    /**
     * The interface name is the module's platform root package plus
     * ".core.service.ResponseService". It is null when that class is not found.
     */
    public static @Nullable PsiClass getResponseServiceInterface(@NotNull Module module) {
        return Cache.findPsiClassByName(
                Cache.getPlatformRootPackageWithoutDot(
                        module.getProject(),
                        module
                ) + ".core.service.ResponseService",
                module
        );
    }

    /**
     * Same naming scheme, resolving the AnySourceBaseDAO interface under the module's root
     * package.
     */
    public static @Nullable PsiClass getAnySourceBaseDAOInterface(@NotNull Module module) {
        return Cache.findPsiClassByName(
                Cache.getPlatformRootPackageWithoutDot(
                        module.getProject(),
                        module
                ) + ".core.dao.AnySourceBaseDAO",
                module
        );
    }

    /**
     * Cached on the module with the same dependencies as the service data list, so it is
     * recomputed after the same events.
     */
    public static @Nullable PsiClass getAnySourceResponseServiceInterface(@NotNull Module module) {
        final CachedValuesManager cachedValuesManager =
                CachedValuesManager.getManager(module.getProject());
        return cachedValuesManager.getCachedValue(
                module,
                () ->
                        CachedValueProvider.Result.create(
                                getAnySourceResponseServiceInterfaceWithoutCache(
                                        module
                                ),
                                PsiModificationTracker.MODIFICATION_COUNT,
                                ProjectRootManager.getInstance(module.getProject())
                        )
        );
    }

    private static @Nullable PsiClass getAnySourceResponseServiceInterfaceWithoutCache(@NotNull Module module) {
        return Cache.findPsiClassByName(
                Cache.getPlatformRootPackageWithoutDot(
                        module.getProject(),
                        module
                ) + ".core.service.AnySourceResponseService",
                module
        );
    }

    /**
     * If psiClass is an interface, an implementation is used instead; otherwise the class itself
     * is used. The method then returns that class's getActions method that overrides a parent
     * method. Null input or no such override yields null.
     */
    public static @Nullable PsiMethod getActions(
            PsiClass psiClass,
            @NotNull Module module) {
        PsiMethod result = null;

        if (psiClass != null) {
            String methodName = "getActions";
            PsiClass bcEnumServiceImplClass = JavaUtil.getAnyImplementationIfInterfaceOrElseClass(psiClass);

            if (bcEnumServiceImplClass != null) {
                result = JavaUtil.getMethodThatOverridesParentMethod(bcEnumServiceImplClass, methodName);
            }
        }

        return result;
    }

    /**
     * Finds a getMeta method on the service or its supertypes whose return type has a first
     * generic argument that deeply inherits the platform's FieldMetaBuilder. It returns that
     * argument's class, e.g. a return type of FieldMetaBuilder<MyMeta> gives MyMeta.
     */
    public static @NotNull Optional<PsiClass> getResponseServiceMetaBuilder(
            @Nullable PsiClass bcEnumServiceClass,
            @NotNull Project project,
            @NotNull Module module) {
        final String returnGenericBaseClassFQN =
                Cache.getPlatformRootPackageWithoutDot(project, module)
                        + ".core.service.rowmeta.FieldMetaBuilder";
        final String getMeta = "getMeta";

        final Optional<PsiClass> deepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf =
                JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
                        bcEnumServiceClass,
                        project,
                        returnGenericBaseClassFQN,
                        getMeta
                );
        return deepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf;
    }

    /**
     * Two source-level fallbacks for when the getMeta lookup fails: a field named meta first, then
     * the class literal passed to super(...). A null service class gives empty.
     */
    public static @NotNull Optional<PsiClass> getResponseServiceMetaBuilderFromFieldOrConstructor(
            PsiClass bcEnumServiceClass,
            @NotNull Project project,
            @NotNull Module module
    ) {
        if (bcEnumServiceClass == null) {
            return Optional.empty();
        }
        Optional<PsiClass> meta = getMetaBuilderFromField(bcEnumServiceClass);

        if (meta.isEmpty()) {
            meta = getMetaFromConstructorParam(bcEnumServiceClass);
        }

        return meta;
    }

    /**
     * Every constructor of the given class is examined, and the first one whose super call carries
     * a class literal at the right position decides the result.
     */
    private static Optional<PsiClass> getMetaFromConstructorParam(PsiClass bcEnumServiceClass) {
        Optional<PsiClass> meta = Optional.empty();
        PsiClass versionAwareClass = bcEnumServiceClass;
        int maxLength = 10;
        int count = 0;
        while (count < maxLength || !ModuleLibUtils.isFromProjectSources(versionAwareClass)) {
            count++;
            PsiClass superClass = versionAwareClass.getSuperClass();
            if (superClass == null) {
                break;
            }
            versionAwareClass = superClass;
        }

        PsiMethod[] constructors = bcEnumServiceClass.getConstructors();

        // the meta builder class is passed as the fourth argument of super(...)
        for (PsiMethod constructor : constructors) {
            PsiCodeBlock body = constructor.getBody();
            if (body != null) {
                PsiStatement[] statements = body.getStatements();
                // A super(...) call can only be a constructor's first statement, so later
                // statements are not inspected. Constructors that delegate with this(...) or have
                // no explicit super call are skipped.
                if (statements.length > 0 && statements[0] instanceof PsiExpressionStatement exprStmt) {
                    PsiExpression expr = exprStmt.getExpression();

                    if (expr instanceof PsiMethodCallExpression methodCall &&
                            "super".equals(methodCall.getMethodExpression().getReferenceName())) {
                        PsiExpression[] args = methodCall.getArgumentList().getExpressions();

                        // Calls with fewer than four arguments cannot carry the meta builder. For
                        // super(a, b, c, MyMeta.class), args[3] is MyMeta.class and the result is
                        // MyMeta.
                        if (args.length >= 4) {
                            PsiExpression metaBuilderExpr = args[3];
                            // A variable or method call in that position is not a class literal
                            // and is ignored. The search then continues with the next constructor.
                            if (metaBuilderExpr instanceof PsiClassObjectAccessExpression classObjExpr) {

                                PsiType type = classObjExpr.getOperand().getType();
                                if (type instanceof PsiClassType classType) {
                                    PsiClass metaBuilderClass = classType.resolve();
                                    meta = Optional.ofNullable(metaBuilderClass);
                                    return meta;
                                }
                            }
                        }
                    }
                }
            }
        }
        return meta;
    }

    /**
     * Looks for a field named exactly "meta" whose declared type has exactly one type argument
     * that resolves to a class. For example, FieldMetaBuilder<OrderMeta> meta yields OrderMeta.
     * Raw types, types with two arguments, and arguments that do not resolve are skipped.
     */
    private static @NotNull Optional<PsiClass> getMetaBuilderFromField(PsiClass bcEnumServiceClass) {
        final Optional<PsiClass> meta = Arrays.stream(bcEnumServiceClass.getFields())
                .filter(f -> f.getNameIdentifier().getText().equals("meta"))
                .map(PsiField::getType)
                .filter(PsiClassType.class::isInstance)
                .map(PsiClassType.class::cast)
                .filter(pct -> pct.getParameters().length == 1 &&
                        PsiTypesUtil.getPsiClass(pct.getParameters()[0]) != null)
                .findFirst()
                .map(pct -> PsiTypesUtil.getPsiClass(pct.getParameters()[0]));
        return meta;
    }

    /**
     * Uses the same getMeta and FieldMetaBuilder lookup as getResponseServiceMetaBuilder, so both
     * return the same class for the same service.
     */
    public static @NotNull Optional<PsiClass> getAnySourceResponseServiceMetaBuilder(
            @Nullable PsiClass bcEnumServiceClass,
            @NotNull Project project,
            @NotNull Module module) {
        final String returnGenericBaseClassFQN =
                Cache.getPlatformRootPackageWithoutDot(project, module)
                        + ".core.service.rowmeta.FieldMetaBuilder";
        final String getMeta = "getMeta";
        final Optional<PsiClass> deepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf =
                JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
                        bcEnumServiceClass,
                        project,
                        returnGenericBaseClassFQN,
                        getMeta
                );
        return deepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf;
    }

    /**
     * Resolves the DTO through getTypeOfDTO, whose first return-type generic argument must deeply
     * inherit the class named by the root package plus the DATA_RESPONSE_DTO suffix constant.
     */
    public static @NotNull Optional<PsiClass> getResponseServiceDto(
            @Nullable PsiClass bcEnumServiceClass,
            @NotNull Project project,
            @NotNull Module module) {
        final String returnGenericBaseClassFQN =
                Cache.getPlatformRootPackageWithoutDot(project, module)
                        + CreClassesFqn.DATA_RESPONSE_DTO_FQN_WITHOUT_PLATFORM.getValue();
        final String getTypeOfDTO = "getTypeOfDTO";
        final Optional<PsiClass> deepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf =
                JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
                        bcEnumServiceClass,
                        project,
                        returnGenericBaseClassFQN,
                        getTypeOfDTO
                );
        return deepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf;
    }

    /**
     * Chooses the entity lookup by service kind. The version-aware check runs first, so a class
     * that passes both checks uses the BaseEntity-bound lookup. A service of neither kind, or a
     * null class, gives null.
     */
    public static @Nullable PsiClass getResponseAwareServiceEntity(
            @Nullable PsiClass bcEnumServiceClass,
            @NotNull Project project,
            @NotNull Module module) {

        if (bcEnumServiceClass == null) {
            return null;
        }

        if (isVersionAwareResponseService(bcEnumServiceClass, project, module)) {
            return getVersionAwareResponseServiceEntity(bcEnumServiceClass, project, module).orElse(
                    null);
        }

        if (isAnySourceVersionAwareResponseService(
                bcEnumServiceClass,
                project,
                module
        )) {
            return getAnySourceResponseServiceEntity(bcEnumServiceClass, project, module).orElse(
                    null);
        }

        return null;
    }

    /**
     * The generic bound here is the platform base entity class, so only entity types in the
     * BaseEntity hierarchy are accepted.
     */
    public static @NotNull Optional<PsiClass> getVersionAwareResponseServiceEntity(
            @Nullable PsiClass bcEnumServiceClass,
            @NotNull Project project,
            @NotNull Module module) {
        final String returnGenericBaseClassFQN =
                Cache.getPlatformRootPackageWithoutDot(project, module)
                        + CreClassesFqn.BASE_ENTITY_FQN_WITHOUT_PLATFORM.getValue();
        final String getTypeOfEntity = "getTypeOfEntity";
        final Optional<PsiClass> deepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf =
                JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
                        bcEnumServiceClass,
                        project,
                        returnGenericBaseClassFQN,
                        getTypeOfEntity
                );
        return deepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf;
    }

    /**
     * The bound is java.io.Serializable, which accepts any serializable entity type, not only
     * BaseEntity subclasses.
     */
    public static @NotNull Optional<PsiClass> getAnySourceResponseServiceEntity(
            @Nullable PsiClass bcEnumServiceClass,
            @NotNull Project project,
            @NotNull Module module) {
        final String returnGenericBaseClassFQN = "java.io.Serializable";
        final String getTypeOfEntity = "getTypeOfEntity";
        final Optional<PsiClass> deepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf =
                JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
                        bcEnumServiceClass,
                        project,
                        returnGenericBaseClassFQN,
                        getTypeOfEntity
                );
        return deepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf;
    }

    /**
     * A deep inheritance check against the cached AnySourceResponseService interface. It is false
     * when either the class or the interface is missing.
     */
    public static boolean isAnySourceResponseServiceImplFromServiceClass(
            @Nullable PsiClass bcEnumServiceClass,
            @NotNull Project project,
            @NotNull Module module) {
        final PsiClass anySourceResponseServiceInterface =
                getAnySourceResponseServiceInterface(module);
        return bcEnumServiceClass != null &&
                anySourceResponseServiceInterface != null &&
                bcEnumServiceClass.isInheritor(anySourceResponseServiceInterface, true);
    }


    /**
     * The same deep check, but against the version-aware service class that Cache provides for the
     * module.
     */
    public static boolean isVersionAwareResponseServiceImplFromServiceClass(
            @Nullable PsiClass bcEnumServiceClass,
            @NotNull Project project,
            @NotNull Module module) {
        final PsiClass versionAwareServiceClass =
                Cache.getVersionAwareServiceClass(project, module);
        return
                bcEnumServiceClass != null
                        && versionAwareServiceClass != null
                        && bcEnumServiceClass.isInheritor(versionAwareServiceClass, true);
    }

    /**
     * Only services that implement the any-source interface are searched. The DAO is taken from a
     * constructor parameter, a field, or a getter named dao whose type matches the
     * AnySourceBaseDAO suffix. Empty means the service is not any-source or no DAO type was found.
     */
    public static Optional<PsiClass> getAnySourceResponseServiceDAO(
            @Nullable PsiClass bcEnumServiceClass,
            @NotNull Project project,
            @NotNull Module module) {
        final PsiClass anySourceResponseServiceInterface =
                getAnySourceResponseServiceInterface(module);
        if (anySourceResponseServiceInterface != null && bcEnumServiceClass != null) {
            if (bcEnumServiceClass.isInheritor(anySourceResponseServiceInterface, true)) {
                final PsiClass dao = JavaUtil.getPsiClassFromConstructorOrFieldOrGetter(
                        bcEnumServiceClass,
                        ".core.dao.AnySourceBaseDAO",
                        "dao"
                );
                return Optional.ofNullable(dao);
            }
        }
        return Optional.empty();
    }

    /**
     * Takes the first one-parameter constructor whose parameter type resolves to a class. For
     * example, OrderDto(Order order) yields Order. Primitive or unresolvable parameter types are
     * skipped, and the order is the declaration order of the constructors.
     */
    public static @NotNull Optional<PsiClass> getEnittyFromConstructor(@Nullable PsiClass dto) {
        final PsiMethod[] constructors = dto.getConstructors();
        final List<PsiMethod> constrictorsWithOneParameter =
                Arrays.stream(constructors)
                        .filter(constructor -> constructor.getParameters().length == 1)
                        .toList();

        if (constrictorsWithOneParameter.isEmpty()) {
            return Optional.empty();
        }

        final Optional<PsiClass> optional = constrictorsWithOneParameter
                .stream()
                .map(
                        constructor -> {
                            final JvmType type = constructor.getParameters()[0].getType();
                            if (type instanceof PsiClassType) {
                                final PsiClass entity = ((PsiClassType) type).resolve();
                                if (entity != null) {
                                    return entity;
                                }
                            }
                            return null;
                        }
                )
                .filter(Objects::nonNull)
                .findFirst();
        return optional;
    }

    /**
     * Performs exactly the same Serializable-bound getTypeOfEntity lookup as
     * getAnySourceResponseServiceEntity.
     */
    public static @NotNull Optional<PsiClass> getResponseServiceSuggestionField(
            @Nullable PsiClass bcEnumServiceClass,
            @NotNull Project project,
            @NotNull Module module) {
        final String returnGenericBaseClassFQN = "java.io.Serializable";
        final String getTypeOfEntity = "getTypeOfEntity";
        final Optional<PsiClass> deepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf =
                JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
                        bcEnumServiceClass,
                        project,
                        returnGenericBaseClassFQN,
                        getTypeOfEntity
                );
        return deepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf;
    }

    /**
     * Matches by the qualified name of the version-aware class through the whole supertype
     * hierarchy. Cache is queried twice: once for the null check and once for the name.
     */
    public static boolean isVersionAwareResponseService(
            @Nullable PsiClass bcEnumServiceClass,
            @NotNull Project project,
            @NotNull Module module) {
        return bcEnumServiceClass != null &&
                Cache.getVersionAwareServiceClass(project, module) != null &&
                hasSuperClassDeep(
                        bcEnumServiceClass,
                        Cache.getVersionAwareServiceClass(project, module).getQualifiedName()
                );
    }

    /**
     * Overload for a bc constant. A null constant or a bc without resolvable service data is
     * reported as a PlatformValidationException instead of returning false. Otherwise the service
     * class is tested with the class overload.
     */
    public static boolean isVersionAwareResponseService(
            PsiEnumConstant psiEnumConstant,
            @NotNull Project project,
            @NotNull Module module) throws PlatformValidationException {
        if (psiEnumConstant == null) {
            throw new PlatformValidationException(
                    "Bc is null.",
                    null,
                    new IllegalStateException("Bc is null. "),
                    project,
                    MessageType.INFO,
                    AllIcons.General.Warning
            );
        }
        final ResponseServiceData parentResponseServiceData = getResponseServiceDataByBc(
                project,
                module,
                psiEnumConstant
        );
        if (parentResponseServiceData == null) {
            // The message contains an anchor, and the constant's navigatable element is passed
            // along so the report can link to the bc declaration.
            throw new PlatformValidationException(
                    "Cannot get type by bc <a href=\"1\">" + psiEnumConstant.getName() +
                            "<a>.",
                    JavaUtil.getNavigatableElement(psiEnumConstant),
                    new IllegalStateException("Cannot get type by bc " + psiEnumConstant.getName()),
                    project,
                    MessageType.INFO,
                    AllIcons.General.Warning
            );
        }
        return isVersionAwareResponseService(
                parentResponseServiceData.responseServicePsiClass(),
                project, module
        );
    }

    /**
     * Same contract as the version-aware bc overload: it throws on a null constant or missing
     * service data, and otherwise checks the resolved service class.
     */
    public static boolean isAnySourceVersionAwareResponseService(
            @Nullable PsiEnumConstant psiEnumConstant,
            @NotNull Project project,
            @NotNull Module module) {

        if (psiEnumConstant == null) {
            throw new PlatformValidationException(
                    "Bc is null.",
                    null,
                    new IllegalStateException("Bc is null. "),
                    project,
                    MessageType.INFO,
                    AllIcons.General.Warning
            );
        }
        final ResponseServiceData parentResponseServiceData = getResponseServiceDataByBc(
                project,
                module,
                psiEnumConstant
        );
        if (parentResponseServiceData == null) {
            throw new PlatformValidationException(
                    "Cannot get type by bc <a href=\"1\">" + psiEnumConstant.getName() +
                            "<a>.",
                    JavaUtil.getNavigatableElement(psiEnumConstant),
                    new IllegalStateException("Cannot get type by bc " + psiEnumConstant.getName()),
                    project,
                    MessageType.INFO,
                    AllIcons.General.Warning
            );
        }
        return isAnySourceVersionAwareResponseService(
                parentResponseServiceData.responseServicePsiClass(),
                project,
                module
        );
    }

    /**
     * Returns false when the module has no any-source base class, which avoids dereferencing a
     * null class for its name.
     */
    public static boolean isAnySourceVersionAwareResponseService(
            @Nullable PsiClass bcEnumServiceClass,
            @NotNull Project project,
            @NotNull Module module) {
        if (Cache.getAnySourceServiceClass(project, module) == null) {
            return false;
        }
        return bcEnumServiceClass != null &&
                hasSuperClassDeep(
                        bcEnumServiceClass,
                        Cache.getAnySourceServiceClass(project, module).getQualifiedName()
                );
    }

    /**
     * True when the common field meta class from Cache has any method named enableSort, including
     * inherited ones since getAllMethods is used. It is false when that class is absent.
     */
    public static boolean isMetaAvailableSort(
            @NotNull Project project,
            @NotNull Module module) {
        if (Cache.getFieldsCommonMeta(project, module) == null) {
            return false;
        }
        return Arrays.stream(Cache.getFieldsCommonMeta(project, module).getAllMethods())
                .anyMatch(m -> "enableSort".equals(m.getName()));
    }

    /**
     * Tests deep inheritance from the DataResponseDTO class that Cache resolves for the module. A
     * null DTO gives false.
     */
    public static boolean isDtoInheritsDataResponseDTOResponse(@Nullable PsiClass dtoClass, @NotNull Project project, @NotNull Module module) {
        return dtoClass != null && hasSuperClassDeep(
                dtoClass,
                Cache.getDataResponseDTOClass(project, module).getQualifiedName()
        );
    }

    /**
     * Tests deep inheritance from the BaseEntity class that Cache resolves for the module. A null
     * entity gives false.
     */
    public static boolean isEntityInheritsBaseEntity(@Nullable PsiClass entityClass, @NotNull Project project, @NotNull Module module) {
        return entityClass != null && hasSuperClassDeep(
                entityClass,
                Cache.getBaseEntityClass(project, module).getQualifiedName()
        );
    }

    /**
     * The comparison is by qualified name rather than by PsiClass identity, so a same-named base
     * class from any library copy matches.
     */
    private static boolean hasSuperClassDeep(PsiClass bcEnumServiceClass, String superClassFQN) {
        return InheritanceUtil.isInheritor(bcEnumServiceClass, superClassFQN);
    }

    /**
     * Response service class together with its entity and DTO classes
     */
    public record ResponseServiceData(
            @NotNull PsiClass responseServicePsiClass,
            PsiClass responseServiceEntityPsiClass,
            String responseServiceEntityFQN,
            PsiClass responseServiceDtoPsiClass,
            String responseServiceDtoFQN
    ) {}

    /**
     * Searches the project scope for deep inheritors of the DataResponseDTO class and returns the
     * first one whose simple name equals dtoClzName. When simple names repeat, the query order
     * decides which class is returned. It is null when nothing matches or an input is missing.
     */
    public static @Nullable PsiClass getDtoByName(Project project, Module module, String dtoClzName) {
        PsiClass ancestorClz = Cache.getDataResponseDTOClass(project, module);
        if (ancestorClz == null || dtoClzName == null) {
            return null;
        }
        Query<PsiClass> query = ClassInheritorsSearch.search(ancestorClz, GlobalSearchScope.projectScope(project), true);
        for (PsiClass item : query) {
            if (dtoClzName.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns a map from each bc holder class to the smallest common package of the relevant
     * classes, with the null key holding the default package computed from all given classes. Each
     * holder's package is derived from the classes that its bc constants' services supply for
     * baseClass's kind. Holders with no constants get no entry.
     */
    public static Map<PsiClass, String> findMinCommonPackageHolder(
            Collection<PsiClass> classes,
            PsiClass baseClass,
            PsiElement leaf,
            Collection<PsiClass> enumsBcHolder,
            ResponseServiceData responseServiceData
    ) {
        JavaPsiFacade jpf = JavaPsiFacade.getInstance(leaf.getProject());
        Map<PsiClass, String> mapMinPackageHolderBc = new HashMap<>();
        var project = leaf.getProject();
        final var module = ModuleUtilCore.findModuleForPsiElement(leaf);

        // Only concrete, named classes from project sources contribute, each through the package
        // of its Java file.
        Set<PsiPackage> pckgs = classes.stream()
                .filter(psc -> psc.getQualifiedName() != null)
                .filter(ModuleLibUtils::isFromProjectSources)
                .filter(f -> !JavaUtil.isAbstractOrInterfaceClass(f))
                .map(PsiClass::getContainingFile)
                .filter(PsiJavaFile.class::isInstance)
                .map(PsiJavaFile.class::cast)
                .map(PsiJavaFile::getPackageName)
                .map(jpf::findPackage)
                .collect(Collectors.toSet());

        // The default is stored under the null key. HashMap accepts a null key, and the final
        // toMap collector keeps it.
        String packageDefault = MinPackageUtils.minCommonPackage(baseClass, pckgs, leaf, cc -> cc.isInheritor(baseClass, true), false);
        mapMinPackageHolderBc.put(null, packageDefault);

        PsiPackage psiPackage = Optional.ofNullable(responseServiceData)
                .map(ResponseServiceData::responseServicePsiClass)
                .filter(ModuleLibUtils::isFromProjectSources)
                .filter(f -> !JavaUtil.isAbstractOrInterfaceClass(f))
                .map(PsiClass::getContainingFile)
                .filter(PsiJavaFile.class::isInstance)
                .map(PsiJavaFile.class::cast)
                .map(PsiJavaFile::getPackageName)
                .map(jpf::findPackage)
                .orElse(null);

        // Each holder is expanded to its enum constants. Each constant is resolved to service
        // data, and then to the entity, DTO or service class chosen by
        // extractClassFromResponseServiceData for baseClass.
        enumsBcHolder.forEach(ebh -> {
            List<PsiEnumConstant> enumConstants = EnumBcUtil.getPsiConstantFromEnumBcIdentifier(ebh, leaf.getProject(), module);
            if (!enumConstants.isEmpty()) {
                // A file counts only if it declares some class that strictly inherits baseClass,
                // so packages with no real subclass are left out.
                Set<PsiPackage> allBcService = enumConstants.stream()
                        .map(enumConstant -> ResponseServiceUtils.getResponseServiceDataByBc(project, module, enumConstant))
                        .filter(Objects::nonNull)
                        .map(rsd -> extractClassFromResponseServiceData(project, module, baseClass, rsd))
                        .filter(Objects::nonNull)
                        .filter(ModuleLibUtils::isFromProjectSources)
                        .filter(f -> !JavaUtil.isAbstractOrInterfaceClass(f))
                        .map(PsiClass::getContainingFile)
                        .filter(PsiJavaFile.class::isInstance)
                        .map(PsiJavaFile.class::cast)
                        .filter(psiJavaFile -> Arrays.stream(psiJavaFile.getClasses()).anyMatch(cls -> cls.isInheritor(baseClass, true)))
                        .map(PsiJavaFile::getPackageName)
                        .map(jpf::findPackage)
                        .collect(Collectors.toSet());

                mapMinPackageHolderBc.put(ebh, MinPackageUtils.minCommonPackage(baseClass, allBcService, leaf, cc -> cc.isInheritor(baseClass, true), false));
            }
        });


        // Entries for which no common package was found are removed, so callers only see holders
        // with a usable package.
        return mapMinPackageHolderBc.entrySet().stream()
                .filter(e->e.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Adds to classes every project-scope class of the package that passes the predicate, then
     * descends into sub-packages. A sub-package already in packageSetMap contributes its stored
     * set instead of being searched again. The method reads packageSetMap but never fills it, and
     * recursion depth equals package nesting depth.
     */
    public static void visitSubPackage(
            PsiPackage psiPackage,
            Set<PsiClass> classes,
            Map<PsiPackage, Set<PsiClass>> packageSetMap,
            Predicate<PsiClass> predicate
    ) {
        classes.addAll(Arrays
                .stream(psiPackage.getClasses(GlobalSearchScope.projectScope(psiPackage.getProject())))
                .filter(predicate)
                .collect(Collectors.toSet()));
        for (PsiPackage subPackage : psiPackage.getSubPackages()) {
            if (!packageSetMap.containsKey(subPackage)) {
                visitSubPackage(subPackage, classes, packageSetMap, predicate);
            } else {
                classes.addAll(packageSetMap.get(subPackage));
            }
        }
    }

    /**
     * Collects main methods in project sources whose module uses either platform core library and
     * has at least one response service. It returns the package of the main class that is closest
     * by edit distance to the root package name. When no candidate exists, it falls back to the
     * platform root package plus ".example".
     */
    public static String findTargetPackage(final Module module) {
        // Index and PSI access need a read lock, so the whole candidate search runs inside
        // ReadAction.compute and returns a plain list.
        List<PsiMethod> main = ReadAction.compute(() -> {
            List<PsiMethod> mainMethods = new ArrayList<>();
            GlobalSearchScope allScope = GlobalSearchScope.projectScope(module.getProject());
            final Set<PsiMethod> candidates = Arrays.stream(PsiShortNamesCache.getInstance(module.getProject()).getMethodsByName("main", allScope))
                    .filter(m -> m.getContainingClass() != null && ModuleLibUtils.isFromProjectSources(m.getContainingClass()))
                    .collect(Collectors.toSet());

            for (PsiMethod method : candidates) {
                final PsiClass containingClass = method.getContainingClass();
                if (containingClass == null) {
                    continue;
                }
                final Module moduleMain = ModuleUtilCore.findModuleForPsiElement(method);
                final boolean isPlatformModule = ModuleLibUtils
                        .moduleContainsLibraryMatching(moduleMain, List.of(
                                "tesler.core",
                                "quanolin.core"
                        ));
                // getAllResponseServiceData is cached per module, so many main methods in the same
                // module cost only one service scan.
                if (isPlatformModule && moduleMain != null && !getAllResponseServiceData(
                        moduleMain.getProject(), moduleMain).isEmpty()) {
                    mainMethods.add(method);
                }
            }
            return mainMethods;
        });

        // If the root package cannot be found, the shortest package by dot-segment count is used
        // instead. The orElse argument is an eager value, so that alternative is computed on every
        // call.
        return Optional.ofNullable(JavaPsiFacade.getInstance(module.getProject()).findPackage(""))
                .map(PsiPackage::getQualifiedName)
                .map(rootPackage -> main.stream()
                        .map(PsiElement::getContainingFile)
                        .filter(PsiJavaFile.class::isInstance)
                        .map(PsiJavaFile.class::cast)
                        .map(PsiJavaFile::getPackageName)
                        .min(Comparator.comparingInt(p -> distanceLevenshtein(rootPackage, p)))
                        .orElse(Cache.getPlatformRootPackageWithoutDot(module.getProject(), module) + ".example"))
                .orElse(main.stream().map(PsiElement::getContainingFile).filter(PsiJavaFile.class::isInstance)
                        .map(PsiJavaFile.class::cast).map(PsiJavaFile::getPackageName)
                        .min(Comparator.comparingInt(p -> p.split("\\.").length))
                        .orElse(Cache.getPlatformRootPackageWithoutDot(module.getProject(), module) + ".example")
                );
    }

    /**
     * Classic dynamic-programming edit distance, where dp[i][j] is the cost of turning the first i
     * characters of one string into the first j characters of the other. The first row and column
     * hold pure insertion and deletion counts. For example, "ab" versus "ac" gives 1, and "ab"
     * versus "abc" gives 1.
     */
    private static int distanceLevenshtein(String rootPackage, String b) {
        int[][] dp = new int[rootPackage.length() + 1][b.length() + 1];

        for (int i = 0; i <= rootPackage.length(); i++) {
            dp[i][0] = i;
        }
        for (int j = 0; j <= b.length(); j++) {
            dp[0][j] = j;
        }


        for (int i = 1; i <= rootPackage.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                // Takes the cheapest of a deletion, an insertion, or a substitution, where a
                // substitution costs 0 if the characters are equal.
                dp[i][j] = Math.min(
                        Math.min(dp[i - 1][j] + 1,
                                dp[i][j - 1] + 1),
                        dp[i - 1][j - 1] + (rootPackage.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1)
                );
            }
        }
        return dp[rootPackage.length()][b.length()];
    }

    /**
     * Picks the repository package with the fewest dot segments, so "a.b.repo" (3) beats
     * "a.b.c.repo" (4). On a tie, the earliest repository in the list wins. With no repositories,
     * targetPackage is returned unchanged.
     */
    public static String findRepoPackage(Module module, String targetPackage) {
        return RepositoryUtils.getAllRepository(module)
                .stream()
                .map(PsiElement::getContainingFile)
                .filter(PsiJavaFile.class::isInstance)
                .map(PsiJavaFile.class::cast)
                .map(PsiJavaFile::getPackageName)
                .min(Comparator.comparingInt(p -> p.split("\\.").length))
                .orElse(targetPackage);
    }

    /**
     * Groups the cached services from project sources by kind. Any service that fails the
     * version-aware check is placed in the any-source group, whatever its actual hierarchy. Kinds
     * with no services have no key in the map.
     */
    public static Map<ResponseServiceType, List<ResponseServiceUtils.ResponseServiceData>> collectServicesToMapByResponseType(final Module module) {
        Map<ResponseServiceType, List<ResponseServiceUtils.ResponseServiceData>> servicesByResponse =
                ResponseServiceUtils.getAllResponseServiceData(module.getProject(), module)
                        .stream()
                        .filter(Objects::nonNull)
                        .filter(rsd -> Optional.of(rsd)
                                .map(ResponseServiceData::responseServicePsiClass)
                                .map(ModuleLibUtils::isFromProjectSources).orElse(false)
                        )
                        .collect(Collectors.groupingBy(rsd ->
                                        isVersionAwareResponseService(rsd.responseServicePsiClass(), module.getProject(), module) ?
                                                ResponseServiceType.VERSION_AWARE_RESPONSE_SERVICE :
                                                ResponseServiceType.ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE
                                )
                        );
        return servicesByResponse;
    }


    /**
     * Treated as the newer API when the module's version-aware service class has a constructor
     * without parameters.
     */
    public static boolean isNewApi(Project project, Module module) {
        return ConstructorUtils.isHaveConstructorWithoutParameters(Cache.getVersionAwareServiceClass(project, module));
    }

    /**
     * Reads the bc name from a JSON widget file, resolves it to an enum constant for the file's
     * module, and maps that constant to its service type. Files that are not JSON, and bc names
     * that do not resolve, give null.
     */
    public static @Nullable AwareResponseServiceType getServiceTypeFromJsonWidgetFile(PsiFile file) {
        if (file instanceof JsonFile jsonFile) {
            String widgetBC = JWidget.getWidgetBC(jsonFile);
            Module module = ModuleUtilCore.findModuleForFile(jsonFile);
            Project project = file.getProject();
            return EnumBcUtil.getEnumBc(widgetBC, project, module)
                    .map(c -> AwareResponseServiceType.getServiceTypeFromPsiConstant(c, project, module))
                    .orElse(null);
        }
        return null;
    }

    /**
     * Chooses which component of the service data matches the kind of baseClass: the entity for
     * BaseEntity, the DTO for DataResponseDTO, or the service class for either service base. Any
     * other baseClass gives null. A base class missing from Cache never equals baseClass, so its
     * branch is simply skipped.
     */
    public static PsiClass extractClassFromResponseServiceData(Project project, Module module, PsiClass baseClass, ResponseServiceUtils.ResponseServiceData responseServiceData) {
        PsiClass baseEntityClass = Cache.getBaseEntityClass(project, module);
        PsiClass dataResponseDTOClass = Cache.getDataResponseDTOClass(project, module);
        PsiClass anySourceServiceClass = Cache.getAnySourceServiceClass(project, module);
        PsiClass awareServiceClass = Cache.getVersionAwareServiceClass(project, module);

        if (baseClass.equals(baseEntityClass)) {
            return responseServiceData.responseServiceEntityPsiClass;
        } else if (baseClass.equals(dataResponseDTOClass)) {
            return responseServiceData.responseServiceDtoPsiClass;
        } else if (baseClass.equals(anySourceServiceClass) || baseClass.equals(awareServiceClass)) {
            return responseServiceData.responseServicePsiClass;
        }

        return null;
    }

}
