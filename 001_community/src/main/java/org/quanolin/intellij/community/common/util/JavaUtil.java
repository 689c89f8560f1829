/*
 * Static helpers for a plugin working on Java PSI. They find classes by qualified name, also by
 * trying each root package prefix from Cache; read generic arguments of a class's direct
 * supertypes; search inheritors and references; and infer a class from a method's return
 * statements or from class literals. Several helpers chain:
 * getFieldMetaImplClassByFieldMetaBuilderFqnPostfixWithPoint picks an implementation, then
 * searches its first constructor's this()/super() call, then a field initializer, then a getter,
 * all through getPsiClassFromExpressionsWithTypeInheritedIfPossibly. Smaller helpers cover string
 * case conversion and a pattern that matches string literal arguments passed to annotated
 * parameters. No state is shared: every method is static and works only on its arguments. PSI
 * reads need read access; getNavigatableElement is the only method that takes it itself.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.java.JavaBundle;
import com.intellij.lang.jvm.types.JvmPrimitiveTypeKind;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.StatusBarProgress;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PsiJavaElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.patterns.PsiNamePatternCondition;
import com.intellij.psi.GenericsUtil;
import com.intellij.psi.HierarchicalMethodSignature;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.JavaResolveResult;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiIntersectionType;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiReturnStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.PsiWildcardType;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.filters.position.FilterPattern;
import com.intellij.psi.impl.PsiSuperMethodImplUtil;
import com.intellij.psi.impl.compiled.ClsEnumConstantImpl;
import com.intellij.psi.impl.compiled.ClsMethodImpl;
import com.intellij.psi.impl.source.PsiClassImpl;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.impl.source.tree.ElementType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.search.searches.FunctionalExpressionSearch;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiLiteralUtil;
import com.intellij.psi.util.PsiSuperMethodUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.util.JavaPsiConstructorUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.siyeh.ig.psiutils.MethodCallUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.common.Cache;
import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods and one nested pattern helper class, so there is nothing to construct
 * or initialise before use.
 */
public class JavaUtil {
    /**
     * Unlike Collectors.groupingBy, which rejects a null key, this collects through
     * Collectors.toMap into a HashMap, and HashMap allows one null key. A key seen once maps to an
     * immutable singleton list, and a key seen more often maps to an ArrayList. Callers must
     * therefore not change the lists in the result.
     */
    public static <T, A> Collector<T, ?, Map<A, List<T>>> groupingByWithNullKeys(Function<? super T, ? extends A> classifier) {
        return Collectors.toMap(
                classifier
                , Collections::singletonList
                , (oldList, newEl) -> {
                    // toMap calls this merge when a key repeats: oldList holds what is stored so
                    // far and newEl is the new element's singleton list. Example: a third element
                    // with the same key turns a two-element list into a new list of three, in
                    // encounter order.
                    List<T> newList = new ArrayList<>(oldList.size() + 1);
                    newList.addAll(oldList);
                    newList.addAll(newEl);
                    return newList;
                }           );

    }

    /**
     * Only the direct supertypes of psiClass are checked, not deeper ancestors. The type arguments
     * of every direct supertype whose resolved qualified name equals inheritorsClassFqn are
     * flattened into one list, and index picks from that list. index must not be negative, because
     * get would throw.
     */
    @NotNull
    public static Optional<PsiType> getClassGenericByIndexFromAncestor(
            @NotNull PsiClass psiClass,
            @NotNull String inheritorsClassFqn,
            @NotNull Integer index) {
        List<PsiType> generics = Optional.of(psiClass)
                .stream()
                .map(PsiClass::getSuperTypes)
                .flatMap(Arrays::stream)
                .filter(Objects::nonNull)
                .filter(pct -> {
                    // A supertype that does not resolve, for example because its class is missing
                    // from the classpath, is dropped rather than failing the search.
                    PsiClass pctCLass = pct.resolve();
                    if (pctCLass != null) {
                        return inheritorsClassFqn.equals(pctCLass.getQualifiedName());
                    } else {
                        return false;
                    }
                })
                .map(PsiClassType::getParameters)
                .flatMap(Arrays::stream)
                .filter(Objects::nonNull).toList();
        // The second test means index >= size. Example: for class A extends Base<X, Y>, index 0
        // gives X, 1 gives Y and 2 gives empty. A raw supertype Base has no arguments, so any
        // index gives empty.
        if (generics.isEmpty() || generics.size() - 1 < index) {
            return Optional.empty();
        } else {
            return Optional.of(generics.get(index));
        }

    }
    /**
     * Returns every inheritor at any depth, not only direct subclasses. A null ancestor gives an
     * empty list instead of a search.
     */
    @NotNull
    public static List<PsiClass> getAllInheritorClasses(
            @NotNull Project project
            , @NotNull Module module
            , @Nullable PsiClass ancestorClass) {
        if (ancestorClass == null) {
            return Collections.emptyList();
        }
        // The scope comes from
        // SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries. The true argument
        // makes the search deep. The list from toList() cannot be modified.
        List<PsiClass> collect = ClassInheritorsSearch.search(
                ancestorClass,
                SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, project), true)
                .findAll()
                .stream().toList();

        return collect;
    }
    /**
     * Returns the first class found when each root package prefix from Cache is tried in the order
     * Cache gives them, or null if no prefix yields a class in scp.
     */
    @Nullable
    public static PsiClass getPsiClassByFqnPrefixWithoutPlatformRootPackage(
            @NotNull Project project
            , @NotNull GlobalSearchScope scp
            , @NotNull String psiClassFqnPrefixWithoutPlatformRootPackage) {
        JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);


        // The prefix and the suffix are joined with no separator, so the suffix must begin with a
        // dot. Example: prefix "a.b" plus ".C" looks up "a.b.C". The stream is lazy, so lookups
        // stop at the first prefix that finds a class.
        return Cache.getAllPossiblePlatformRootPackageWithoutDot()
                .stream()
                .map(prefix -> javaPsiFacade.findClass(prefix + psiClassFqnPrefixWithoutPlatformRootPackage,
                        scp))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);

    }
    /**
     * For each root package prefix, the generic argument at index is read from a direct supertype
     * named prefix plus the given suffix, and the first one that resolves to a class is returned.
     * As in getPsiClassByFqnPrefixWithoutPlatformRootPackage, the suffix must carry its own
     * leading dot.
     */
    @NotNull
    public static Optional<PsiClass> getPriClassFromGenericByIndexFromAncestorClassFqnWithoutPackegPrefix(
            @NotNull PsiClass psiClass,
            @NotNull String inheritorsClassFqnWithoutPackegPrefix,
            @NotNull Integer index) {
        return Cache.getAllPossiblePlatformRootPackageWithoutDot()
                .stream()
                .map(prefix -> getPsiTypeFromGenericByIndexFromAncestor(psiClass, prefix + inheritorsClassFqnWithoutPackegPrefix, index)
                        .orElse(null)
                )
                .map(type -> {
                    // Wildcard, array and primitive arguments are not PsiClassType, so they map to
                    // null and the next prefix is tried.
                    if (type instanceof PsiClassType classType) {
                        return classType.resolve();
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .findFirst();

    }

    /**
     * Same result as getClassGenericByIndexFromAncestor, including the rule that only direct
     * supertypes are checked.
     */
    @NotNull
    public static Optional<PsiType> getPsiTypeFromGenericByIndexFromAncestor(
            @NotNull PsiClass psiClass,
            @NotNull String inheritorsClassFqn,
            @NotNull Integer index) {

        return getClassGenericByIndexFromAncestor(psiClass, inheritorsClassFqn, index);

    }

    /**
     * allScope covers the project's sources and its libraries. An absent class gives
     * Optional.empty() instead of null.
     */
    @NotNull
    public static Optional<PsiClass> findPsiClass(@NotNull String classFqn, @NotNull Project project) {
        return Optional.ofNullable(JavaPsiFacade.getInstance(project).findClass(classFqn,
                GlobalSearchScope.allScope(project)));
    }

    /**
     * @return offset in file of the line following the opening brace after the class name, return null in cases:
     * - class has no name
     * - class is not in a java file
     */
    @Nullable
    public static Integer getNextNewLineAfterClassName(@NotNull PsiClass psiClass) {
        if (psiClass.getName() == null) {
            return null;
        }
        // getTextOffset is an offset into the containing file's text, so the name is searched in
        // the whole file text and not in the class's own text.
        if (!(psiClass.getContainingFile() instanceof PsiJavaFile psiJavaFile)) {
            return null;
        }
        String classText = psiJavaFile.getText();
        // Worked example: in the text "class Foo {\n  int x;" the name is at 6 and "{" follows 4
        // characters later, so signatureEnd is 10. The newline is at 11, so 12 is returned. The
        // name position is the first occurrence of the name at or after the class's text offset.
        String textFromClassName = classText.substring(classText.indexOf(psiClass.getName(), psiClass.getTextOffset()));
        int signatureEnd = textFromClassName.indexOf("{")
                + classText.indexOf(psiClass.getName(), psiClass.getTextOffset());
        return classText.indexOf("\n", signatureEnd) + 1;
    }

    @NotNull
    public static String capitalizeFirstLetter(@NotNull String data) {
        // data must be non-empty, since substring(0, 1) throws StringIndexOutOfBoundsException on
        // "". Example: "fieldName" becomes "FieldName", whatever the default locale.
        String firstLetter = data.substring(0, 1).toUpperCase(Locale.ROOT);
        String restLetters = data.substring(1);
        return firstLetter + restLetters;
    }

    /**
     * Same as capitalizeFirstLetter in reverse: "FieldName" becomes "fieldName". An empty string
     * throws for the same reason. toLowerCase here has no locale argument, so it uses the JVM
     * default locale.
     */
    @NotNull
    public static String deCapitalizeFirstLetter(@NotNull String data) {
        String firstLetter = data.substring(0, 1).toLowerCase();
        String restLetters = data.substring(1);
        return firstLetter + restLetters;
    }

    /**
     * Example: "getHTTPServer2Id". The first replacement splits after a lowercase letter or digit,
     * giving "get_HTTPServer2_Id". The second splits a run of capitals before a capitalised word,
     * giving "get_HTTP_Server2_Id". The upper-casing then gives "GET_HTTP_SERVER2_ID". A letter
     * before a digit is not split, so "Server2" stays one word. A null input throws.
     */
    public static String toUpperSnakeCase(String input) {
        return input
                .replaceAll("([a-z0-9])([A-Z])", "$1_$2")  // byBcId -> by_Bc_Id
                .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2") // HTTPServer -> HTTP_Server
                .toUpperCase(Locale.ROOT);  // -> BY_BC_ID
    }

    /**
     * @return references to the method found in the scope, does'not contain
     * the method declaration. if method is null return empty list
     */
    @NotNull
    public static Collection<PsiReference> findRefs(PsiMethod method,
                                                              GlobalSearchScope scope,
                                                              @Nullable StatusBarProgress progress) {
        // The lambda cannot assign a local variable, so the result is carried out through the
        // AtomicReference. Its initial empty list is what a null method returns.
        AtomicReference<Collection<PsiReference>> refs = new AtomicReference<>(new ArrayList<>());
        if (method != null) {
            // runProcess runs the search synchronously in the calling thread with progress as the
            // indicator. Passing false means the search does not ignore the element's access
            // scope.
            ProgressManager.getInstance().runProcess(() -> refs.set(
                    ReferencesSearch.search(method, scope, false).findAll()), progress);
        }
        return refs.get();
    }

    /**
     * @return references to the class found in the scope, does'not contain
     * the class declaration. if psiClass is null return empty list
     */
    @NotNull
    public static Collection<PsiReference> findRefs(PsiClass psiClass,
                                                              GlobalSearchScope scope,
                                                              @Nullable StatusBarProgress progress) {
        // Same steps as the PsiMethod overload, for a class: the reference starts as an empty
        // list, which is kept when psiClass is null.
        AtomicReference<Collection<PsiReference>> refs = new AtomicReference<>(new ArrayList<>());
        if (psiClass != null) {
            ProgressManager.getInstance().runProcess(() -> refs.set(
                    ReferencesSearch.search(psiClass, scope, false).findAll()), progress);
        }
        return refs.get();
    }

    /**
     * Empty optionals are skipped. The first present class becomes the result, and a later class
     * replaces it only if it inherits from the current result at some depth. Example: [empty,
     * Base, Child, Other] with Child extends Base gives Base, then Child, and Other is unrelated
     * so Child stays. [Child, Base] also gives Child.
     */
    @NotNull
    public static Optional<PsiClass> getMostConcreteInheritorInList(@NotNull List<Optional<PsiClass>> list) {
        PsiClass result = null;
        for (Optional<PsiClass> e : list) {
            if (e.isPresent()) {
                if (result == null) {
                    result = e.get();
                } else {
                    // isInheritorDeep is false when a class is compared with itself, so a
                    // duplicate keeps the earlier entry.
                    if (e.get().isInheritorDeep(result, null)) {
                        result = e.get();
                    }
                }

            }
        }
        return Optional.ofNullable(result);
    }

    /**
     * Example: for FOO("abc", 1) this returns "abc". For FOO(1, "abc") or FOO(SOME_CONSTANT) it
     * returns null, because only a literal first argument is read.
     */
    @Nullable
    public static String safeGetEnumFirstStringArgument(@NotNull PsiEnumConstant psiEnumConstant) {
        PsiExpressionList argumentList = decompileIfNeeded(psiEnumConstant).getArgumentList();
        // A constant written without parentheses, such as FOO, has no argument list.
        if (argumentList == null) {
            return null;
        }
        if (argumentList.getExpressions().length < 1) {
            return null;
        }
        PsiExpression firstArgument = argumentList.getExpressions()[0];
        // getStringLiteralContent reads the text of a string literal and does not evaluate a
        // constant expression, so "a" + "b" is not a literal and gives null.
        if (firstArgument instanceof PsiLiteralExpression psiLiteralExpression) {
            return PsiLiteralUtil.getStringLiteralContent(psiLiteralExpression);
        }
        return null;
    }

    /**
     * A constant read from a class file is replaced by its navigation element, so arguments from
     * attached source can be read. The cast relies on that element being an enum constant. A
     * constant from source is returned unchanged.
     */
    @NotNull
    public static PsiEnumConstant decompileIfNeeded(@NotNull PsiEnumConstant psiEnumConstant) {
        if (psiEnumConstant instanceof ClsEnumConstantImpl clsEnumConstant) {
            return (PsiEnumConstant) clsEnumConstant.getNavigationElement();
        } else {
            return psiEnumConstant;
        }
    }

    /**
     * Finds, among the visible methods named methodName (own and inherited), the class whose
     * inferred return type is a deep inheritor of returnGenericBaseClassFQN, keeping the most
     * specific match. The type inferred from return statements comes first. Example: a method
     * declared to return BaseDto that does return new MyDto() gives MyDto, where the declared type
     * alone would give BaseDto. A null class gives empty.
     */
    @NotNull
    public static Optional<PsiClass> findDeepMethodByNameAndReturnTypeIsDeepInheritorOf(
            @Nullable PsiClass bcEnumServiceClass
            , @NotNull Project project
            , @NotNull Module module
            , @NotNull String returnGenericBaseClassFQN
            , @NotNull String methodName) {

        PsiClass result = null;
        if (bcEnumServiceClass != null) {
            // getVisibleSignatures includes signatures inherited from superclasses and interfaces,
            // each carrying the substitutor of the class in which it is seen.
            Collection<HierarchicalMethodSignature> visibleSignatures = PsiSuperMethodImplUtil.getVisibleSignatures(bcEnumServiceClass);
            for (HierarchicalMethodSignature methodSignature : visibleSignatures) {
                PsiClass candidate = null;
                if (methodSignature.getName().equals(methodName)) {
                    PsiMethod method = methodSignature.getMethod();
                    // A compiled method has no statements to inspect. Its source mirror is used
                    // when one exists; otherwise the compiled method is kept, and only its
                    // declared return type can be used.
                    if (method instanceof ClsMethodImpl classMethod) {
                        PsiMethod sourceMirrorMethod = classMethod.getSourceMirrorMethod();
                        method = sourceMirrorMethod != null ? sourceMirrorMethod : method;
                    }
                    if (method == null) {
                        continue;
                    }
                    // Only the first candidate is taken: when the inferred type is an
                    // intersection, that is its first conjunct. An empty array falls back to the
                    // declared return type.
                    PsiType[] returnTypes = getReturnTypeCandidates(method);
                    PsiType returnType;
                    if (returnTypes != null && returnTypes.length > 0) {
                        returnType = returnTypes[0];
                    } else {
                        returnType = method.getReturnType();
                    }
                    if (returnType == null) {
                        continue;
                    }
                    // The substitutor maps type parameters to the arguments seen from the searched
                    // class. Example: a method returning T, inherited through extends
                    // Service<MyDto>, becomes MyDto.
                    PsiType substitutedReturnType =
                            methodSignature.getSubstitutor().substitute(returnType);
                    // void, primitive and array return types cannot name a class and are skipped.
                    if (!(substitutedReturnType instanceof PsiClassType psiClassType)) {
                        continue;
                    }
                    PsiType dto = psiClassType;
                    if (dto instanceof PsiWildcardType wildcardType) {
                        PsiType bound = wildcardType.getBound();
                        candidate = PsiUtil.resolveClassInClassTypeOnly(bound);
                    } else {
                        candidate = PsiUtil.resolveClassInClassTypeOnly(dto);
                    }
                    if (candidate == null) {
                        continue;
                    }
                    JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
                    // The base class is looked up in the candidate's own resolve scope. If it is
                    // not visible there, the candidate is rejected.
                    PsiClass dtoBaseClass = javaPsiFacade.findClass(returnGenericBaseClassFQN, candidate.getResolveScope());
                    // A method that returns exactly the base class is rejected, because
                    // isInheritorDeep is false when a class is compared with itself.
                    if (dtoBaseClass == null || !candidate.isInheritorDeep(dtoBaseClass, null)) {
                        continue;
                    }
                }
                // keep the most concrete matching class
                if (candidate != null) {
                    if (result == null) {
                        result = candidate;
                    } else {
                        // Example: if getDto gives MyDto first and a later signature gives
                        // SpecialDto extends MyDto, SpecialDto wins. An unrelated later class does
                        // not replace the earlier one.
                        if (candidate.isInheritorDeep(result, null)) {
                            result = candidate;
                        }
                    }
                }
            }
        }
        return Optional.ofNullable(result);
    }

    /**
     * Infers a method's return type from its return statements. Each value's type, widened with a
     * returned field's initializer type, is folded into a least upper bound. Example: returning
     * new A() in one branch and new B() in another, both extending Base, gives Base, or the
     * conjuncts of an intersection when the bound is one. When nothing is gathered, the result is
     * an empty array so callers use the declared type.
     */
    private static PsiType[] getReturnTypeCandidates(@NotNull PsiMethod method) {
        PsiType commonType = null;
        boolean hasVoid = false;
        for (PsiReturnStatement statement : PsiUtil.findReturnStatements(method)) {
            PsiExpression value = statement.getReturnValue();

            // A bare return adds no type. It only marks that the method can return void.
            if (value == null) {
                hasVoid = true;
            } else {
                PsiType fieldInitializerType = null;
                // When a returned field has an initializer, the initializer's type is considered
                // as well as the field's declared type.
                if (value instanceof PsiReferenceExpression valueExpr && valueExpr.resolve() instanceof PsiField valueFieldRef &&
                        valueFieldRef.getInitializer() != null
                ) {
                    fieldInitializerType = valueFieldRef.getInitializer().getType();
                }
                PsiType returnStatementType = value.getType();
                final PsiType type;
                // With both types known, their least upper bound is used. If only one is known,
                // that one is used alone.
                if (fieldInitializerType != null && returnStatementType != null) {
                    type =
                            GenericsUtil.getLeastUpperBound(returnStatementType, fieldInitializerType, method.getManager());
                } else {
                    type = fieldInitializerType != null ? fieldInitializerType : returnStatementType;
                }
                if (commonType == null) {
                    commonType = type;
                } else if (type != null) {
                    commonType =
                            GenericsUtil.getLeastUpperBound(commonType, type, method.getManager());
                }
            }
        }

        // void is produced only when no return statement gave a type. As a primitive type, it
        // makes every caller skip the method.
        if (hasVoid && commonType == null) commonType = new PsiPrimitiveType(JvmPrimitiveTypeKind.VOID, PsiAnnotation.EMPTY_ARRAY);
        // An intersection such as Base & Marker is split into its conjuncts, and callers take the
        // first.
        if (commonType instanceof PsiIntersectionType intersection) {
            return intersection.getConjuncts();
        }
        return commonType == null ? PsiType.EMPTY_ARRAY : new PsiType[]{commonType};
    }

    /**
     * Same search as findDeepMethodByNameAndReturnTypeIsDeepInheritorOf: visible methods named
     * methodName, return type inferred from return statements with the declared type as fallback,
     * substituted, resolved to a class that deeply inherits from returnGenericBaseClassFQN, with
     * the most specific match kept. A null class gives empty.
     */
    @NotNull
    public static Optional<PsiClass> findDeepMethodByNameAndReturnStatementTypeIsDeepInheritorOf(
            @Nullable PsiClass bcEnumServiceClass
            , @NotNull Project project
            , @NotNull Module module
            , @NotNull String returnGenericBaseClassFQN
            , @NotNull String methodName) {

        PsiClass result = null;
        if (bcEnumServiceClass != null) {
            Collection<HierarchicalMethodSignature> visibleSignatures = PsiSuperMethodImplUtil.getVisibleSignatures(bcEnumServiceClass);
            for (HierarchicalMethodSignature methodSignature : visibleSignatures) {
                PsiClass candidate = null;
                if (methodSignature.getName().equals(methodName)) {
                    PsiMethod method = methodSignature.getMethod();
                    if (method instanceof ClsMethodImpl classMethod) {
                        PsiMethod sourceMirrorMethod = classMethod.getSourceMirrorMethod();
                        method = sourceMirrorMethod != null ? sourceMirrorMethod : method;
                    }
                    PsiType[] returnTypes = getReturnTypeCandidates(method);
                    PsiType returnType;
                    if (returnTypes != null && returnTypes.length > 0) {
                        returnType = returnTypes[0];
                    } else {
                        returnType = method.getReturnType();
                    }
                    PsiType substitutedReturnType =
                            methodSignature.getSubstitutor().substitute(returnType);
                    if (!(substitutedReturnType instanceof PsiClassType psiClassType)) {
                        continue;
                    }
                    PsiType dto = psiClassType;
                    if (dto instanceof PsiWildcardType wildcardType) {
                        PsiType bound = wildcardType.getBound();
                        candidate = PsiUtil.resolveClassInClassTypeOnly(bound);
                    } else {
                        candidate = PsiUtil.resolveClassInClassTypeOnly(dto);
                    }
                    if (candidate == null) {
                        continue;
                    }
                    JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
                    PsiClass dtoBaseClass = javaPsiFacade.findClass(returnGenericBaseClassFQN, candidate.getResolveScope());
                    if (dtoBaseClass == null || !candidate.isInheritorDeep(dtoBaseClass, null)) {
                        continue;
                    }
                }
                // keep the most concrete matching class
                if (candidate != null) {
                    if (result == null) {
                        result = candidate;
                    } else {
                        if (candidate.isInheritorDeep(result, null)) {
                            result = candidate;
                        }
                    }
                }
            }
        }
        return Optional.ofNullable(result);
    }

    /**
     * Like findDeepMethodByNameAndReturnTypeIsDeepInheritorOf, but the class checked is the single
     * type argument of the inferred return type, not the return type itself. Example: a method
     * returning Optional<MyDto> or List<? extends MyDto> yields MyDto when MyDto deeply inherits
     * from returnGenericBaseClassFQN.
     */
    @NotNull
    public static Optional<PsiClass> findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(
            @Nullable PsiClass bcEnumServiceClass
            , @NotNull Project project
            , @NotNull String returnGenericBaseClassFQN
            , @NotNull String methodName) {

        PsiClass result = null;
        if (bcEnumServiceClass != null) {
            Collection<HierarchicalMethodSignature> visibleSignatures = PsiSuperMethodImplUtil.getVisibleSignatures(bcEnumServiceClass);
            for (HierarchicalMethodSignature methodSignature : visibleSignatures) {
                PsiClass candidate = null;
                if (methodSignature.getName().equals(methodName)) {
                    PsiMethod method = methodSignature.getMethod();
                    if (method instanceof ClsMethodImpl classMethod) {
                        PsiMethod sourceMirrorMethod = classMethod.getSourceMirrorMethod();
                        method = sourceMirrorMethod != null ? sourceMirrorMethod : method;
                    }
                    if (method == null) {
                        continue;
                    }
                    PsiType[] returnTypes = getReturnTypeCandidates(method);
                    PsiType returnType;
                    if (returnTypes != null && returnTypes.length > 0) {
                        returnType = returnTypes[0];
                    } else {
                        returnType = method.getReturnType();
                    }
                    PsiType substitutedReturnType =
                            methodSignature.getSubstitutor().substitute(returnType);
                    if (!(substitutedReturnType instanceof PsiClassType psiClassType)) {
                        continue;
                    }
                    // Exactly one argument is required. A raw type has none and Map<K, V> has two,
                    // so both are skipped.
                    PsiType[] parameters = psiClassType.getParameters();
                    if (parameters.length != 1) {
                        continue;
                    }
                    PsiType dto = parameters[0];
                    // For ? extends MyDto the bound MyDto is resolved. For an unbounded ? the
                    // bound is java.lang.Object, which only passes if the base class check accepts
                    // it.
                    if (dto instanceof PsiWildcardType wildcardType) {
                        PsiType bound = wildcardType.getBound();
                        candidate = PsiUtil.resolveClassInClassTypeOnly(bound);
                    } else {
                        candidate = PsiUtil.resolveClassInClassTypeOnly(dto);
                    }
                    if (candidate == null) {
                        continue;
                    }
                    JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
                    PsiClass dtoBaseClass = javaPsiFacade.findClass(returnGenericBaseClassFQN, candidate.getResolveScope());
                    if (dtoBaseClass == null || !candidate.isInheritorDeep(dtoBaseClass, null)) {
                        continue;
                    }
                }
                // keep the most concrete matching class
                if (candidate != null) {
                    if (result == null) {
                        result = candidate;
                    } else {
                        if (candidate.isInheritorDeep(result, null)) {
                            result = candidate;
                        }
                    }
                }
            }
        }
        return Optional.ofNullable(result);
    }

    /**
     * Same steps and result rules as
     * findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf: the single
     * type argument of the inferred or declared return type must resolve to a class that deeply
     * inherits from returnGenericBaseClassFQN, and the most specific match is kept.
     */
    @NotNull
    public static Optional<PsiClass> findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
            @Nullable PsiClass bcEnumServiceClass
            , @NotNull Project project
            , @NotNull String returnGenericBaseClassFQN
            , @NotNull String methodName) {

        PsiClass result = null;
        if (bcEnumServiceClass != null) {
            Collection<HierarchicalMethodSignature> visibleSignatures = PsiSuperMethodImplUtil.getVisibleSignatures(bcEnumServiceClass);
            for (HierarchicalMethodSignature methodSignature : visibleSignatures) {
                PsiClass candidate = null;
                if (methodSignature.getName().equals(methodName)) {
                    PsiMethod method = methodSignature.getMethod();
                    if (method instanceof ClsMethodImpl classMethod) {
                        PsiMethod sourceMirrorMethod = classMethod.getSourceMirrorMethod();
                        method = sourceMirrorMethod != null ? sourceMirrorMethod : method;
                    }
                    if (method == null) {
                        continue;
                    }
                    PsiType[] returnTypes = getReturnTypeCandidates(method);
                    PsiType returnType;
                    if (returnTypes != null && returnTypes.length > 0) {
                        returnType = returnTypes[0];
                    } else {
                        returnType = method.getReturnType();
                    }
                    PsiType substitutedReturnType =
                            methodSignature.getSubstitutor().substitute(returnType);
                    if (!(substitutedReturnType instanceof PsiClassType psiClassType)) {
                        continue;
                    }
                    PsiType[] parameters = psiClassType.getParameters();
                    if (parameters.length != 1) {
                        continue;
                    }
                    PsiType dto = parameters[0];
                    if (dto instanceof PsiWildcardType wildcardType) {
                        PsiType bound = wildcardType.getBound();
                        candidate = PsiUtil.resolveClassInClassTypeOnly(bound);
                    } else {
                        candidate = PsiUtil.resolveClassInClassTypeOnly(dto);
                    }
                    if (candidate == null) {
                        continue;
                    }
                    JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
                    PsiClass dtoBaseClass = javaPsiFacade.findClass(returnGenericBaseClassFQN, candidate.getResolveScope());
                    if (dtoBaseClass == null || !candidate.isInheritorDeep(dtoBaseClass, null)) {
                        continue;
                    }
                }
                // keep the most concrete matching class
                if (candidate != null) {
                    if (result == null) {
                        result = candidate;
                    } else {
                        if (candidate.isInheritorDeep(result, null)) {
                            result = candidate;
                        }
                    }
                }
            }
        }
        return Optional.ofNullable(result);
    }

    /**
     * Returns the first method named methodName, in psiClass or its bases, that has one of the
     * superclass's same-named methods as a super method. A null result comes from a class with no
     * superclass or from no such method. psiClass must not be null.
     */
    @Nullable
    public static PsiMethod getMethodThatOverridesParentMethod(PsiClass psiClass, String methodName) {
        PsiMethod result = null;
        var superClass = psiClass.getSuperClass();
        if (superClass != null) {
            // Passing true includes inherited methods, so the superclass's own bases, including
            // its interfaces, are part of the candidates.
            var superMethods = superClass.findMethodsByName(methodName, true);
            result = Arrays.stream(psiClass.findMethodsByName(methodName, true))
                    .filter(m -> Arrays.stream(superMethods)
                            .anyMatch(sm ->
                                    PsiSuperMethodUtil
                                            .isSuperMethod(m, sm))
                    )
                    .findFirst().orElse(null);
        }
        return result;
    }

    /**
     * Returns the class inheritors of aClass at any depth in its use scope. Only when there are
     * none are functional expressions searched. Those are lambdas and method references, not
     * classes, so the list may hold elements that are not PsiClass.
     */
    public static List<NavigatablePsiElement> getInterfaceImplementaions(@NotNull PsiClass aClass) {
        // Index-based searches are not available while indexing runs. The user gets a notification
        // and the result is an empty, modifiable list.
        if (DumbService.isDumb(aClass.getProject())) {
            DumbService.getInstance(aClass.getProject()).showDumbModeNotification(JavaBundle.message("notification.navigation.to.overriding.methods"));
            return new ArrayList<>();
        }


        SearchScope scp = aClass.getUseScope();
        List<NavigatablePsiElement> inheritors = new ArrayList<>();
        Collection<PsiClass> all = ClassInheritorsSearch.search(aClass, scp, true).findAll();
        inheritors.addAll(all);
        if (all.isEmpty()) {
            inheritors.addAll(
                    FunctionalExpressionSearch.search(aClass).findAll()
            );
        }

        return inheritors;


    }

    /**
     * Возвращает любую реализацию, если передан интерфейс, иначе сам класс.
     * Если реализаций не найдено или передан null, возвращается null
     */
    @Nullable
    public static PsiClass getAnyImplementationIfInterfaceOrElseClass(@Nullable PsiClass bcEnumServiceClass) {
        if (bcEnumServiceClass == null) {
            return null;
        }
        PsiClass bcEnumServiceImplClass = null;
        if (bcEnumServiceClass.isInterface()) {
            List<NavigatablePsiElement> list = getInterfaceImplementaions(bcEnumServiceClass);
            // The element's order comes from the search, so which implementation is "any" is not
            // fixed. If the first element is not a class, the list holds only functional
            // expressions, because they are gathered only when no class is found. An abstract
            // class is not an interface and is returned as it is.
            if (!list.isEmpty() && list.get(0) instanceof PsiClass implClass) {
                bcEnumServiceImplClass = implClass;
            }
        } else {
            bcEnumServiceImplClass = bcEnumServiceClass;
        }
        return bcEnumServiceImplClass;
    }

    /**
     * вернет класс, переданный в явном виде как параметр в вызов super() или this() конструктора,
     * наследованный от переданного класса
     * если несколько классов наследуются от искомого возвращается первый найденный
     * если ничего найти не удалось, возвращается null
     */
    @Nullable
    public static PsiClass getConstructorSuperCallParamWithTypeInheritedFromClass(PsiMethod constructor, PsiClass psiClass) {
        if (constructor == null || psiClass == null) {
            return null;
        }
        // Only an explicit this(...) or super(...) call is searched. A constructor without one
        // gives null.
        PsiMethodCallExpression thisOrSuperCallInConstructor = JavaPsiConstructorUtil.findThisOrSuperCallInConstructor(constructor);
        if (thisOrSuperCallInConstructor != null) {
            PsiExpressionList argumentList = thisOrSuperCallInConstructor.getArgumentList();
            PsiExpression[] expressions = argumentList.getExpressions();
            // Among the call's arguments, only class literals such as super(MyBuilder.class, "x")
            // are considered.
            return getPsiClassFromExpressionsWithTypeInheritedIfPossibly(expressions, psiClass);
        }
        return null;
    }

    @Nullable
    public static PsiClass getPsiClassFromConstructorOrFieldOrGetter(PsiClass classToSearchIn, String ancestorFqnPostfixWithPoint, String fieldName) {
        // Only the first declared constructor is examined. A class without explicit constructors
        // goes straight to the field and getter search. A class that belongs to no module gives
        // null before any search.
        var constructors = classToSearchIn.getConstructors();
        Project project = classToSearchIn.getProject();
        Module module = ModuleUtil.findModuleForPsiElement(classToSearchIn);
        if (module == null) {
            return null;
        }
        // The ancestor is searched in the module's scope with its parents, children and libraries,
        // the same scope getAllInheritorClasses uses.
        GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
        // The suffix is appended to each root package prefix, so it must start with a dot, such as
        // ".SomeBuilder".
        PsiClass ancestorClass = getPsiClassByFqnPrefixWithoutPlatformRootPackage(project, scp, ancestorFqnPostfixWithPoint);
        //класс-предок не найден, не можем вычислить билдер
        if (ancestorClass == null) {
            return null;
        }

        //сначала пытаемся найти его через конструктор, если ничего не нашли через конструктор то через филд или геттер
        PsiClass fieldMetaBuilderFromConstructor = constructors.length > 0
                ? getConstructorSuperCallParamWithTypeInheritedFromClass(constructors[0], ancestorClass)
                : null;
        if (fieldMetaBuilderFromConstructor == null) {
            return getPsiClassFromFieldOrGetter(classToSearchIn, ancestorClass, fieldName);
        } else {
            return fieldMetaBuilderFromConstructor;
        }
    }

    @Nullable
    public static PsiClass getPsiClassFromFieldOrGetter(PsiClass classToSearchIn, PsiClass ancestorClass, String fieldName) {
        //сначала пытаемся найти через field, если ничего не нашли через филд, то через геттер
        PsiClass psiClassWithTypeInheritedFromFieldImplementation = getPsiClassWithTypeInheritedFromFieldImplementation(classToSearchIn, ancestorClass, fieldName);
        if (psiClassWithTypeInheritedFromFieldImplementation == null) {
            // Example: fieldName "metaBuilder" gives getter name "getMetaBuilder". An empty
            // fieldName throws inside capitalizeFirstLetter.
            return getPsiClassWithTypeInheritedFromGetter(classToSearchIn, ancestorClass, "get" + capitalizeFirstLetter(fieldName));
        } else {
            return psiClassWithTypeInheritedFromFieldImplementation;
        }
    }

    /**
     * Пытается определить имплементацию именованного показчика на метабилдер (например BusinessComponentMetaBuilderByAnnotations),
     * который используется для определения настроек полей (отображение имени, отображения значения, тип)
     * функция пытается определить имплементацию по следующим правилам:
     * - пытаемся понять через конструктор, затем через поля и геттеры
     * если класс не из исходного кода, выбрасывается PlatformValidationException
     */
    @Nullable
    public static PsiClass getFieldMetaImplClassByFieldMetaBuilderFqnPostfixWithPoint(
            PsiClass classToSearchIn,
            @NotNull Module module,
            String fieldMetaBuilderPostfixWithPoint,
            String fieldName) {
        if (classToSearchIn != null) {
            PsiClass bcEnumServiceImplClass = getAnyImplementationIfInterfaceOrElseClass(classToSearchIn);
            if (bcEnumServiceImplClass != null) {
                // Only a class parsed from source (PsiClassImpl) has constructor bodies, field
                // initializers and getter bodies to inspect. An interface with no implementation
                // found gives null instead of the exception.
                if (bcEnumServiceImplClass instanceof PsiClassImpl bcServClz) {
                    return getPsiClassFromConstructorOrFieldOrGetter(bcServClz, fieldMetaBuilderPostfixWithPoint, fieldName);
                } else {
                    // The message and the context element use the class passed in, not the
                    // implementation picked from it.
                    throw new PlatformValidationException("bc service = " + classToSearchIn.getQualifiedName()
                            + " cannot be parsed. Is service is a compiled class, that is not in your source code?",
                            classToSearchIn, classToSearchIn.getProject());
                }
            }
        }
        return null;
    }

    /**
     * вернет класс с типом наследованным от переданного класса, указанный в явном виде в инициализаторе поля
     * если несколько классов наследуются от искомого возвращается первый найденный
     * если ничего найти не удалось, возвращается null
     */
    @Nullable
    public static PsiClass getPsiClassWithTypeInheritedFromFieldImplementation(PsiClass classForSearchField, PsiClass psiClass, String fieldName) {
        if (classForSearchField == null || psiClass == null) {
            return null;
        }

        // Only fields declared in the class itself are checked, and names match
        // case-insensitively, so "Builder" matches a field named builder. A field without an
        // initializer yields a null expression, which the class-literal filter in the helper
        // rejects, so that field is skipped.
        return Arrays.stream(classForSearchField.getFields())
                .filter(field -> field.getName().equalsIgnoreCase(fieldName))
                .map(PsiVariable::getInitializer)
                .map(expression -> getPsiClassFromExpressionsWithTypeInheritedIfPossibly(new PsiExpression[]{expression}, psiClass))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * вернет класс с типом наследованным в явном виде как параметр переданного класса от метода геттера
     * если несколько классов наследуются от искомого возвращается первый найденный
     * если ничего найти не удалось, возвращается null
     */

    @Nullable
    public static PsiClass getPsiClassWithTypeInheritedFromGetter(PsiClass classForSearchGetter, PsiClass psiClass, String getterName) {
        if (classForSearchGetter == null || psiClass == null) {
            return null;
        }

        // Matching getters from base classes are included. A method without a body gives null, and
        // findChildrenOfType returns nothing for it. Return statements are collected at any depth,
        // including inside lambdas and anonymous classes in the body. A bare return gives a null
        // value that the helper skips.
        return Arrays.stream(classForSearchGetter.findMethodsByName(getterName, true))
                .map(PsiMethod::getBody)
                .map(psiCodeBlock -> PsiTreeUtil.findChildrenOfType(psiCodeBlock, PsiReturnStatement.class))
                .flatMap(Collection::stream)
                .map(PsiReturnStatement::getReturnValue)
                .map(expression -> getPsiClassFromExpressionsWithTypeInheritedIfPossibly(new PsiExpression[]{expression}, psiClass))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the class named by the first class literal among the expressions that is either
     * psiClass itself or a deep inheritor of it. Example: MyBuilder.class where MyBuilder extends
     * Base matches Base, and so does Base.class. int.class and array literals are not class
     * reference types and are dropped. psiClass must not be null, because its manager is read
     * first.
     */
    public static PsiClass getPsiClassFromExpressionsWithTypeInheritedIfPossibly(PsiExpression[] expressions, PsiClass psiClass) {
        PsiManager manager = psiClass.getManager();
        return Arrays.stream(expressions)
                .filter(PsiClassObjectAccessExpression.class::isInstance)
                .map(PsiClassObjectAccessExpression.class::cast)
                .filter(expression -> expression.getOperand().getType() instanceof PsiClassReferenceType)
                .map(expression -> (PsiClassReferenceType) expression.getOperand().getType())
                .map(PsiUtil::resolveClassInClassTypeOnly)
                .filter(Objects::nonNull)
                .filter(metaBuilderCandidateClass -> metaBuilderCandidateClass.isInheritor(psiClass, true)
                        || manager.areElementsEquivalent(metaBuilderCandidateClass, psiClass))
                .findFirst()
                .orElse(null);
    }

    /**
     * return true if class is interface or abstract class
     * false if the class is not abstract or is null
     */
    public static boolean isAbstractOrInterfaceClass(PsiClass psiClass) {
        // Annotation types also give true, because PSI reports them as interfaces. An enum or a
        // concrete class gives false.
        if (psiClass == null) {
            return false;
        }
        if (psiClass.isInterface()) {
            return true;
        }
        // "abstract" is the modifier keyword text, which PsiModifier.ABSTRACT also holds.
        return psiClass.hasModifierProperty("abstract");
    }

    /**
     * @return psiClass or null
     */
    @Nullable
    public static PsiClass getClassFromProjectAndLibrariesByFqn(@NotNull Project project,
                                                                @NotNull Module module,
                                                                @NotNull String classFqn) {
        // Resolves in the same module-with-parents-children-libraries scope used elsewhere here,
        // so a class outside those modules is not found even if it is in the project.
        GlobalSearchScope scope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, project);
        return JavaPsiFacade.getInstance(project).findClass(classFqn, scope);
    }

    /**
     * @return true if class exists in project or libraries
     */
    @NotNull
    public static boolean hasClassInProjectAndLibrariesByFqn(@NotNull Project project,
                                                             @NotNull Module module,
                                                             @NotNull String classFqn) {

        // Same lookup as getClassFromProjectAndLibrariesByFqn, reduced to whether a class was
        // found.
        return getClassFromProjectAndLibrariesByFqn(project, module, classFqn) != null;

    }

    /**
     * Builders for PSI element patterns, as used by reference contributors and completion,
     * matching literals and literal arguments of calls.
     */
    public static class PsiJavaElementPatternFacade {

        @NotNull
        public static PsiJavaElementPattern.Capture<PsiLiteral> psiLiteralString() {
            // The filter makes this pattern match only a literal whose value is a String. Example:
            // "abc" and a text block match, while 'a' (a Character value), 42 and null do not.
            var capture = (PsiJavaElementPattern.Capture<PsiLiteral>) PsiJavaPatterns.psiLiteral()
                    .and(
                            new FilterPattern(
                                    new ElementFilter() {
                                        @Override
                                        public boolean isAcceptable(Object element, @Nullable PsiElement context) {
                                            return element instanceof PsiLiteral psiLiteral
                                                    && isStringOrCharacterLiteral(psiLiteral)
                                                    && psiLiteral.getValue() instanceof String;
                                        }

                                        @Override
                                        public boolean isClassAcceptable(Class hintClass) {
                                            // Returning true for any hint class keeps the filter
                                            // from being skipped by class-based pre-checks, so
                                            // isAcceptable always decides.
                                            return true;
                                        }
                                    }
                            ));
            return capture;
        }

        /**
         * True when place is a literal expression whose first token is one of
         * ElementType.TEXT_LITERALS, that is a string, character or text block literal. It does
         * not check that the value is a String.
         */
        public static boolean isStringOrCharacterLiteral(PsiElement place) {
            return place instanceof PsiLiteralExpression && PsiUtil.isJavaToken(place.getFirstChild(), ElementType.TEXT_LITERALS);
        }


        /**
         * Extends the given literal pattern with a condition. The literal must be an argument of a
         * method call that resolves to a method accepted by methodPattern, and the parameter that
         * receives the argument must carry an annotation with one of the listed qualified names.
         */
        public static <T extends PsiLiteral> PsiJavaElementPattern<T, ?> methodCallParameter(
                @NotNull PsiJavaElementPattern<T, ?> methodCallParameterPattern
                , @NotNull ElementPattern<? extends PsiMethod> methodPattern
                , @NotNull List<String> methodParamAnnotations) {
            // The name condition is read once when the pattern is built. It lets the method name
            // be rejected before the costlier resolve. When methodPattern has no name condition,
            // resolve always runs.
            final PsiNamePatternCondition<PsiMethod> nameCondition =
                    ContainerUtil.findInstance(methodPattern.getCondition().getConditions(), PsiNamePatternCondition.class);

            return methodCallParameterPattern.with(
                    new PatternCondition<T>("methodCallParameter") {
                        @Override
                        public boolean accepts(@NotNull T methodCallParameter, ProcessingContext context) {
                            // An empty annotation list means no parameter can qualify, so the
                            // pattern never matches.
                            if (methodParamAnnotations.isEmpty()) {
                                return false;
                            }
                            PsiElement parent = methodCallParameter.getParent();
                            // The argument must sit directly in a call's argument list. Arguments
                            // of a constructor call such as new X("a") have a different parent and
                            // do not match.
                            if (parent instanceof PsiExpressionList psiExpressionList
                                    && methodCallParameter instanceof PsiExpression methodParameterTyped
                            ) {
                                PsiElement element = psiExpressionList.getParent();
                                if (element instanceof PsiMethodCallExpression psiMethodCallExpression) {
                                    PsiReferenceExpression methodExpression = psiMethodCallExpression.getMethodExpression();
                                    if (nameCondition != null && !nameCondition.getNamePattern().accepts(methodExpression.getReferenceName())) {
                                        return false;
                                    }
                                    // The first resolve result that methodPattern accepts decides
                                    // the outcome; later results are not consulted. If none is
                                    // accepted, the condition is false.
                                    for (JavaResolveResult result : methodExpression.multiResolve(false)) {
                                        PsiElement psiMethodCandidate = result.getElement();
                                        if (methodPattern.accepts(psiMethodCandidate, context)
                                                && psiMethodCandidate instanceof PsiMethod
                                        ) {
                                            // Maps the argument to its parameter through the
                                            // resolved call, so for a varargs parameter every
                                            // trailing argument maps to that one parameter.
                                            PsiParameter parameterForArgument = MethodCallUtils.getParameterForArgument(methodParameterTyped);
                                            return parameterForArgument != null
                                                    && Arrays.stream(parameterForArgument.getAnnotations())
                                                    .anyMatch(annotation ->
                                                            methodParamAnnotations.stream()
                                                                    .anyMatch(annotation::hasQualifiedName)
                                                    );
                                        }
                                    }

                                }
                                return false;
                            }
                            return false;
                        }
                    });
        }

    }

    /**
     * Any null argument gives null instead of calling the facade.
     */
    public static PsiClass safetyFindClass(JavaPsiFacade facade, String fqn, GlobalSearchScope scope) {
        if (facade == null || fqn == null || scope == null
        ) {
            return null;
        }
        return facade.findClass(fqn, scope);
    }

    public static NavigatablePsiElement getNavigatableElement(PsiElement psiElement) {
        // The element is read inside a read action, so this can be called from threads that hold
        // no read access. It returns null unless the element is navigable and canNavigate()
        // reports true at that moment.
        return ApplicationManager.getApplication().runReadAction((Computable<NavigatablePsiElement>) () -> {
            if (psiElement instanceof NavigatablePsiElement) {
                NavigatablePsiElement navigatablePsiElement = (NavigatablePsiElement) psiElement;
                if (navigatablePsiElement.canNavigate()) {
                    return navigatablePsiElement;
                }
            }
            return null;
        });
    }
}
