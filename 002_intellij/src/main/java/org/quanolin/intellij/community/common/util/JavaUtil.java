/*
 * Utility routines over IntelliJ Platform PSI for Java code: collecting references,
 * implementations and inheritors, reading enum constant arguments, and picking the most specific
 * class among candidates found through method signatures. The four findDeep searches share one
 * shape. Each walks every visible signature of an anchor class and keeps those named methodName.
 * It turns the substituted return type, the type of the return statements, or the sole type
 * argument of either into a class, requires that class to deep-inherit a base class looked up by
 * name, and keeps the deepest one. getReturnTypeCandidates feeds the statement-based variants,
 * getAnyImplementationIfInterfaceOrElseClass builds on getInterfaceImplementaions, and the nested
 * facade builds patterns for string literals passed to annotated parameters.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.java.JavaBundle;
import com.intellij.lang.jvm.types.JvmPrimitiveTypeKind;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.StatusBarProgress;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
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
import com.intellij.psi.PsiIntersectionType;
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
import com.intellij.psi.PsiWildcardType;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.filters.position.FilterPattern;
import com.intellij.psi.impl.PsiSuperMethodImplUtil;
import com.intellij.psi.impl.compiled.ClsEnumConstantImpl;
import com.intellij.psi.impl.compiled.ClsMethodImpl;
import com.intellij.psi.impl.source.PsiClassReferenceType;
import com.intellij.psi.impl.source.tree.ElementType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.search.searches.FunctionalExpressionSearch;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiLiteralUtil;
import com.intellij.psi.util.PsiSuperMethodUtil;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Has no fields; every helper works only on the arguments it is given.
 */
public class JavaUtil {

	/**
	 * Collects stream to map grouping elements by key. Accepts null keys,
	 * unlike {@link Collectors#groupingBy(Function)}.
	 *
	 * @param classifier a classifier function mapping input elements to keys
	 * @param <T>        the type of the input elements
	 * @param <A>        the type of the keys
	 * @return a collector implementing the group-by operation
	 */

	public static <T, A> Collector<T, ?, Map<A, List<T>>> groupingByWithNullKeys(Function<? super T, ? extends A> classifier) {
		// Each element starts as an immutable singleton list, so on a key collision the merge
		// copies the list so far plus the new element into a fresh ArrayList. Example in a
		// sequential stream: a and b keyed "k" and c keyed null give {"k"=[a, b], null=[c]}, with
		// each group in encounter order.
		return Collectors.toMap(classifier, Collections::singletonList,
				(oldList, newEl) -> {
					List<T> newList = new ArrayList<>(oldList.size() + 1);
					newList.addAll(oldList);
					newList.addAll(newEl);
					return newList;
				});
	}

	/**
	 * Upper-cases only the first char and keeps the rest as it is: "fooBar" gives "FooBar", and
	 * "URL" stays "URL".
	 */
	@NotNull
	public static String capitalizeFirstLetter(@NotNull String data) {
		if (data.isEmpty()) {
			return data;
		}
		// Locale.ROOT keeps 'i' from becoming a dotted capital under a Turkish default locale. An
		// empty string is returned unchanged.
		String firstLetter = data.substring(0, 1).toUpperCase(Locale.ROOT);
		String restLetters = data.substring(1);

		return firstLetter + restLetters;
	}

	/**
	 * Runs ReferencesSearch inside ProgressManager.runProcess with the given indicator, which the
	 * parameter allows to be null. The AtomicReference is only a mutable holder the lambda can
	 * write to; a null method skips the search and yields an empty ArrayList.
	 */
	@NotNull
	public static Collection<PsiReference> findRefs(PsiMethod method, GlobalSearchScope scope, @Nullable StatusBarProgress progress) {
		AtomicReference<Collection<PsiReference>> refs = new AtomicReference<>(new ArrayList<>());
		if (method != null) {
			// Compute references synchronously.
			ProgressManager.getInstance().runProcess(() -> {
				refs.set(ReferencesSearch.search(method, scope, false).findAll());
			}, progress);
		}
		return refs.get();
	}

	/**
	 * Takes list of (nullable)optional psi class and returns most specific psi class inheritor from the list.
	 * Calculates by checking of one psi class inheritance-dependency to another.
	 *
	 * @param list list contains at least one nullable optional psi class
	 */
	@NotNull
	public static Optional<PsiClass> getMostConcreteInheritorInList(@NotNull List<Optional<PsiClass>> list) {
		// A present class replaces the result only when it deep-inherits the current one, so
		// unrelated classes never displace the first one seen and the answer depends on order. [A,
		// B extends A] and [B, A] both give B, while [C, B, A] with C unrelated gives C; an empty
		// or all-empty list yields Optional.empty().
		PsiClass result = null;
		for (Optional<PsiClass> e : list) {
			if (!e.isPresent()) {
				continue;
			}
			if (result == null) {
				result = e.get();
			} else if (e.get().isInheritorDeep(result, null)) {
				result = e.get();
			}
		}
		return Optional.ofNullable(result);
	}

	/**
	 * Reads the first constructor argument of an enum constant, working on the source-side element
	 * when the constant comes from a class file. It returns null when there is no argument list,
	 * no argument, or a first argument that is not a literal; for FOO("abc", 1) it gives "abc".
	 */
	@Nullable
	public static String safeGetEnumFirstStringArgument(@NotNull PsiEnumConstant psiEnumConstant) {
		PsiExpressionList argumentList = decompileIfNeeded(psiEnumConstant).getArgumentList();
		if (argumentList == null) {
			return null;
		}
		if (argumentList.getExpressions().length < 1) {
			return null;
		}
		PsiExpression firstArgument = argumentList.getExpressions()[0];
		if (firstArgument instanceof PsiLiteralExpression) {
			return PsiLiteralUtil.getStringLiteralContent((PsiLiteralExpression) firstArgument);
		}
		return null;
	}

	/**
	 * For a constant read from a class file (ClsEnumConstantImpl) this returns its navigation
	 * element cast to PsiEnumConstant, so callers see source details such as the argument list;
	 * any other constant is returned unchanged.
	 */
	@NotNull
	public static PsiEnumConstant decompileIfNeeded(@NotNull PsiEnumConstant psiEnumConstant) {
		if (psiEnumConstant instanceof ClsEnumConstantImpl) {
			//decompile compiled enum constant
			PsiEnumConstant navigationElement = (PsiEnumConstant) ((ClsEnumConstantImpl) psiEnumConstant).getNavigationElement();
			return navigationElement;
		}
		return psiEnumConstant;
	}

	/**
	 * @param bcEnumServiceClass       anchor class( service class, whose method signatures we analyze)
	 * @param methodName               name of getter
	 * @param returnGenericBaseClassFQN base class of return type. <br/> for example{@code getDev(): Operacia<Dev>} => {@code Operacia.java}
	 * @return Optional class which is most specific inheritor of {@code returnGenericBaseClassFQN}.<br/>Inheritance is checked as follows: {@code deepInheritor.isInheritorDeep(somebase)}
	 */
	@NotNull
	public static Optional<PsiClass> findDeepMethodByNameAndReturnTypeIsDeepInheritorOf(
			@Nullable PsiClass bcEnumServiceClass,
			@NotNull Project project,
			@NotNull Module module,
			@NotNull String returnGenericBaseClassFQN,
			@NotNull String methodName) {

		// result holds the deepest accepted class so far. candidate is reset for every signature,
		// so a signature with another name leaves it null and is ignored at the selection step
		// below.
		PsiClass result = null;
		if (bcEnumServiceClass != null) {
			// Visible signatures include those inherited from supertypes, so a getter declared in
			// a generic base is found too, and overloads sharing the name are each considered.
			Collection<HierarchicalMethodSignature> visibleSignatures = PsiSuperMethodImplUtil
					.getVisibleSignatures(bcEnumServiceClass);
			for (HierarchicalMethodSignature methodSignature : visibleSignatures) {
				PsiClass candidate = null;
				if (methodSignature.getName().equals(methodName)) {
					PsiMethod method = methodSignature.getMethod();
					// A method from a class file is swapped for its source mirror when one is
					// returned, so its return type is read from source; otherwise the class-file
					// method is kept.
					if (method instanceof ClsMethodImpl) {
						//decompile compiled method
						PsiMethod sourceMirrorMethod = ((ClsMethodImpl) method).getSourceMirrorMethod();
						method = sourceMirrorMethod != null ? sourceMirrorMethod : method;
					}
					if (method == null) {
						continue;
					}
					PsiType returnType = method.getReturnType();
					if (returnType == null) {
						continue;
					}
					// The signature's substitutor maps type parameters of the declaring class to
					// the anchor's arguments: for getDev(): T in Base<T> and an anchor extending
					// Base<Dev>, T becomes Dev. Non-class results such as primitives or arrays are
					// skipped.
					PsiType subst = methodSignature.getSubstitutor().substitute(returnType);
					if (!(subst instanceof PsiClassType)) {
						continue;
					}
					PsiType dto = (PsiClassType) subst;
					if (dto instanceof PsiWildcardType) {
						PsiType bound = ((PsiWildcardType) dto).getBound();
						candidate = PsiUtil.resolveClassInClassTypeOnly(bound);
					} else {
						candidate = PsiUtil.resolveClassInClassTypeOnly(dto);
					}
					if (candidate == null) {
						continue;
					}
					JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
					// The base class is found by fully qualified name in the candidate's resolve
					// scope, so it must be visible from where the candidate lives; if it is not
					// found, the signature is skipped.
					PsiClass dtoBaseClass = javaPsiFacade.findClass(returnGenericBaseClassFQN, candidate.getResolveScope());
					if (dtoBaseClass == null) {
						continue;
					}
					if (!candidate.isInheritorDeep(dtoBaseClass, null)) {
						continue;
					}
				}
				// Same most-concrete rule as getMostConcreteInheritorInList: a later candidate
				// replaces the result only if it deep-inherits it, so among unrelated matches the
				// first in signature order wins.
				if (candidate != null) {
					if (result == null) {
						result = candidate;
					} else if (candidate.isInheritorDeep(result, null)) {
						result = candidate;
					}
				}
			}
		}
		return Optional.ofNullable(result);
	}

	// Collects the types of the method's return statements; intersection types are split into their conjuncts
	private static PsiType[] getReturnTypeCandidates(@NotNull PsiMethod method) {
		PsiType result = null;
		boolean hasVoid = false;
		// Folds the types of all value-returning statements into their least upper bound, while a
		// bare return only sets hasVoid. If the first value has a null type, the next type seen
		// takes its place because result is still null then.
		for (PsiReturnStatement statement : PsiUtil.findReturnStatements(method)) {
			PsiExpression value = statement.getReturnValue();
			if (value == null) {
				hasVoid = true;
			} else {
				PsiType type = value.getType();
				if (result == null) {
					result = type;
				} else if (type != null) {
					result = GenericsUtil.getLeastUpperBound(result, type, method.getManager());
				}
			}
		}

		// void is reported only when every return is bare. A mix of bare and value returns keeps
		// the value type, and a method with no return statements found gives an empty array.
		if (hasVoid && result == null) {
			result = new PsiPrimitiveType(JvmPrimitiveTypeKind.VOID, PsiAnnotation.EMPTY_ARRAY);
		}
		// Two returned classes that share only two interfaces can give an intersection; its
		// conjuncts come back separately, and the callers here read only the first element.
		if (result instanceof PsiIntersectionType) {
			return ((PsiIntersectionType) result).getConjuncts();
		}
		return result == null ? PsiType.EMPTY_ARRAY : new PsiType[]{result};
	}

	/**
	 * It's similar to {@link #findDeepMethodByNameAndReturnTypeIsDeepInheritorOf}
	 * but it operates with method return statement types instead of use of method return types.
	 *
	 * @see #findDeepMethodByNameAndReturnTypeIsDeepInheritorOf(PsiClass, Project, Module, String, String)
	 */
	@NotNull
	public static Optional<PsiClass> findDeepMethodByNameAndReturnStatementTypeIsDeepInheritorOf(
			@Nullable PsiClass bcEnumServiceClass,
			@NotNull Project project,
			@NotNull Module module,
			@NotNull String returnGenericBaseClassFQN,
			@NotNull String methodName) {

		// Same flow as the declared-return-type variant, but the type comes from
		// getReturnTypeCandidates, that is, from what the body returns. A method declared to
		// return Base whose body returns new Dev() therefore yields Dev.
		PsiClass result = null;
		if (bcEnumServiceClass != null) {
			Collection<HierarchicalMethodSignature> visibleSignatures = PsiSuperMethodImplUtil
					.getVisibleSignatures(bcEnumServiceClass);
			for (HierarchicalMethodSignature methodSignature : visibleSignatures) {
				PsiClass candidate = null;
				if (methodSignature.getName().equals(methodName)) {
					PsiMethod method = methodSignature.getMethod();
					if (method instanceof ClsMethodImpl) {
						//decompile compiled method
						PsiMethod sourceMirrorMethod = ((ClsMethodImpl) method).getSourceMirrorMethod();
						method = sourceMirrorMethod != null ? sourceMirrorMethod : method;
					}
					PsiType[] returnTypes = getReturnTypeCandidates(method);
					if (returnTypes == null || returnTypes.length == 0) {
						continue;
					}
					// Only the first candidate is used, which for an intersection is its first
					// conjunct. Substitution still applies, so a returned T in a generic base maps
					// to the anchor's argument.
					PsiType subst = methodSignature.getSubstitutor().substitute(returnTypes[0]);
					if (!(subst instanceof PsiClassType)) {
						continue;
					}
					PsiType dto = (PsiClassType) subst;
					if (dto instanceof PsiWildcardType) {
						PsiType bound = ((PsiWildcardType) dto).getBound();
						candidate = PsiUtil.resolveClassInClassTypeOnly(bound);
					} else {
						candidate = PsiUtil.resolveClassInClassTypeOnly(dto);
					}
					if (candidate == null) {
						continue;
					}
					JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
					PsiClass dtoBaseClass = javaPsiFacade.findClass(returnGenericBaseClassFQN, candidate.getResolveScope());
					if (dtoBaseClass == null) {
						continue;
					}
					if (!candidate.isInheritorDeep(dtoBaseClass, null)) {
						continue;
					}
				}
				if (candidate != null) {
					if (result == null) {
						result = candidate;
					} else if (candidate.isInheritorDeep(result, null)) {
						result = candidate;
					}
				}
			}
		}
		return Optional.ofNullable(result);
	}

	/**
	 * It's similar to {@link #findDeepMethodByNameAndReturnStatementTypeIsDeepInheritorOf}
	 * but it operates with first generic for method return statement type.
	 *
	 * @see #findDeepMethodByNameAndReturnStatementTypeIsDeepInheritorOf(PsiClass, Project, Module, String, String)
	 */
	@NotNull
	public static Optional<PsiClass> findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(
			@Nullable PsiClass bcEnumServiceClass,
			@NotNull Project project,
			@NotNull Module module,
			@NotNull String returnGenericBaseClassFQN,
			@NotNull String methodName) {

		// Uses the same body-based return type as the previous variant, but takes the class from
		// that type's single type argument: returning new Operacia<Dev>() yields Dev.
		PsiClass result = null;
		if (bcEnumServiceClass != null) {
			Collection<HierarchicalMethodSignature> visibleSignatures = PsiSuperMethodImplUtil
					.getVisibleSignatures(bcEnumServiceClass);
			for (HierarchicalMethodSignature methodSignature : visibleSignatures) {
				PsiClass candidate = null;
				if (methodSignature.getName().equals(methodName)) {
					PsiMethod method = methodSignature.getMethod();
					if (method instanceof ClsMethodImpl) {
						//decompile compiled method
						PsiMethod sourceMirrorMethod = ((ClsMethodImpl) method).getSourceMirrorMethod();
						method = sourceMirrorMethod != null ? sourceMirrorMethod : method;
					}
					if (method == null) {
						continue;
					}
					PsiType[] returnTypes = getReturnTypeCandidates(method);
					if (returnTypes == null || returnTypes.length == 0) {
						continue;
					}
					PsiType subst = methodSignature.getSubstitutor().substitute(returnTypes[0]);
					if (!(subst instanceof PsiClassType)) {
						continue;
					}
					PsiClassType psiClassType = (PsiClassType) subst;
					PsiType[] parameters = psiClassType.getParameters();
					// Types with zero or several type arguments are skipped: Operacia<Dev> passes,
					// while a raw Operacia or a Map<K, V> does not. An argument of ? extends Dev
					// resolves through its bound, Dev.
					if (parameters.length != 1) {
						continue;
					}
					PsiType dto = parameters[0];
					if (dto instanceof PsiWildcardType) {
						PsiType bound = ((PsiWildcardType) dto).getBound();
						candidate = PsiUtil.resolveClassInClassTypeOnly(bound);
					} else {
						candidate = PsiUtil.resolveClassInClassTypeOnly(dto);
					}
					if (candidate == null) {
						continue;
					}
					JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
					PsiClass dtoBaseClass = javaPsiFacade.findClass(returnGenericBaseClassFQN, candidate.getResolveScope());
					if (dtoBaseClass == null) {
						continue;
					}
					if (!candidate.isInheritorDeep(dtoBaseClass, null)) {
						continue;
					}
				}
				if (candidate != null) {
					if (result == null) {
						result = candidate;
					} else if (candidate.isInheritorDeep(result, null)) {
						result = candidate;
					}
				}
			}
		}
		return Optional.ofNullable(result);
	}

	/**
	 * It's similar to {@link #findDeepMethodByNameAndReturnTypeIsDeepInheritorOf}
	 * but it operates with first generic for method return type.
	 *
	 * @see #findDeepMethodByNameAndReturnTypeIsDeepInheritorOf(PsiClass, Project, Module, String, String)
	 */
	@NotNull
	public static Optional<PsiClass> findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
			@Nullable PsiClass bcEnumServiceClass,
			@NotNull Project project,
			@NotNull Module module,
			@NotNull String returnGenericBaseClassFQN,
			@NotNull String methodName) {

		// Declared-return-type counterpart of the previous method: for getDev(): Operacia<Dev> the
		// single type argument Dev is the candidate. It is checked against the base class and
		// folded by the most-concrete rule.
		PsiClass result = null;
		if (bcEnumServiceClass != null) {
			Collection<HierarchicalMethodSignature> visibleSignatures = PsiSuperMethodImplUtil
					.getVisibleSignatures(bcEnumServiceClass);
			for (HierarchicalMethodSignature methodSignature : visibleSignatures) {
				PsiClass candidate = null;
				if (methodSignature.getName().equals(methodName)) {
					PsiMethod method = methodSignature.getMethod();
					if (method instanceof ClsMethodImpl) {
						//decompile compiled method
						PsiMethod sourceMirrorMethod = ((ClsMethodImpl) method).getSourceMirrorMethod();
						method = sourceMirrorMethod != null ? sourceMirrorMethod : method;
					}
					if (method == null) {
						continue;
					}
					PsiType returnType = method.getReturnType();
					if (returnType == null) {
						continue;
					}
					PsiType subst = methodSignature.getSubstitutor().substitute(returnType);
					if (!(subst instanceof PsiClassType)) {
						continue;
					}
					PsiClassType psiClassType = (PsiClassType) subst;
					PsiType[] parameters = psiClassType.getParameters();
					if (parameters.length != 1) {
						continue;
					}
					PsiType dto = parameters[0];
					if (dto instanceof PsiWildcardType) {
						PsiType bound = ((PsiWildcardType) dto).getBound();
						candidate = PsiUtil.resolveClassInClassTypeOnly(bound);
					} else {
						candidate = PsiUtil.resolveClassInClassTypeOnly(dto);
					}
					if (candidate == null) {
						continue;
					}
					JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
					PsiClass dtoBaseClass = javaPsiFacade.findClass(returnGenericBaseClassFQN, candidate.getResolveScope());
					if (dtoBaseClass == null) {
						continue;
					}
					if (!candidate.isInheritorDeep(dtoBaseClass, null)) {
						continue;
					}
				}
				if (candidate != null) {
					if (result == null) {
						result = candidate;
					} else if (candidate.isInheritorDeep(result, null)) {
						result = candidate;
					}
				}
			}
		}
		return Optional.ofNullable(result);
	}

	/**
	 * Returns psiMethod with name {@code methodName} when the psiClass inherited from somewhere
	 */
	@Nullable
	public static PsiMethod getMethodThatOverridesParentMethod(PsiClass psiClass, String methodName) {
		// Looks only at psiClass.getSuperClass() and that class's own supertypes, so an interface
		// psiClass implements directly contributes nothing. Among psiClass's methods of that name,
		// inherited ones included, the first in findMethodsByName order with any of those as a
		// super method is returned. Otherwise, or when there is no superclass, the result is null.
		PsiMethod result = null;
		PsiClass superClass = psiClass.getSuperClass();
		if (superClass != null) {
			PsiMethod[] superMethods = superClass.findMethodsByName(methodName, true);
			result = Arrays.stream(psiClass.findMethodsByName(methodName, true))
					.filter(m -> Arrays.stream(superMethods).anyMatch(sm -> PsiSuperMethodUtil.isSuperMethod(m, sm)))
					.findFirst()
					.orElse(null);
		}
		return result;
	}

	/**
	 * Finds inheritors of the class in its use scope, or functional expressions implementing it when there are none.
	 */
	public static List<NavigatablePsiElement> getInterfaceImplementaions(@NotNull PsiClass aClass, @Nullable final Module module) {
		// Inheritor and functional-expression searches rely on indices, which are unavailable in
		// dumb mode, so the user gets a notification and an empty list instead.
		if (DumbService.isDumb(aClass.getProject())) {
			DumbService.getInstance(aClass.getProject())
					.showDumbModeNotification(JavaBundle.message("notification.navigation.to.overriding.methods"));
			return new ArrayList<>();
		}
		SearchScope scp = aClass.getUseScope();
		List<NavigatablePsiElement> inheritors = new ArrayList<>();
		// true requests a deep search, so indirect inheritors are included with direct ones.
		// Lambdas and method references are searched only when no class inheritor exists, so the
		// list never mixes both kinds.
		Collection<PsiClass> all = ClassInheritorsSearch.search(aClass, scp, true).findAll();
		inheritors.addAll(all);
		if (all.isEmpty()) {//functional expressions
			inheritors.addAll(FunctionalExpressionSearch.search(aClass).findAll());
		}
		return inheritors;
	}

	/**
	 * Returns any implementation of psiclass or psiclass itself if Aclass is not interface
	 */
	@Nullable
	public static PsiClass getAnyImplementationIfInterfaceOrElseClass(
			@Nullable PsiClass bcEnumServiceClass,
			@NotNull Module module) {
		// Takes the first element of the search result. If that element is a functional expression
		// rather than a class, or the search found nothing or hit dumb mode, the result is null. A
		// non-interface class, abstract or not, is returned as is.
		PsiClass bcEnumServiceImplClass = null;
		if (bcEnumServiceClass == null) {
			return null;
		}
		if (bcEnumServiceClass.isInterface()) {
			List<NavigatablePsiElement> list = JavaUtil.getInterfaceImplementaions(bcEnumServiceClass, module);
			if (!list.isEmpty() && list.get(0) instanceof PsiClass) {
				bcEnumServiceImplClass = (PsiClass) list.get(0);
			}
		} else {
			bcEnumServiceImplClass = bcEnumServiceClass;
		}
		return bcEnumServiceImplClass;
	}

	/**
	 * Looks at the this(...) or super(...) call in the constructor and returns the first X.class
	 * argument whose class X is psiClass itself or inherits from it at any depth. Example:
	 * super(Foo.class, "x") with Foo extends Bar and psiClass Bar gives Foo. Primitive literals
	 * such as int.class drop out because their type is not a class reference.
	 */
	@Nullable
	public static PsiClass getConstructorSuperCallParamWithTypeInheritedFromClass(PsiMethod constructor, PsiClass psiClass) {
		if (constructor == null || psiClass == null) {
			return null;
		}
		PsiMethodCallExpression thisOrSuperCallInConstructor = JavaPsiConstructorUtil.findThisOrSuperCallInConstructor(constructor);
		if (thisOrSuperCallInConstructor != null) {
			PsiExpressionList argumentList = thisOrSuperCallInConstructor.getArgumentList();
			PsiExpression[] expressions = argumentList.getExpressions();
			PsiManager manager = psiClass.getManager();
			return Arrays.stream(expressions)
					.filter(PsiClassObjectAccessExpression.class::isInstance)
					.map(PsiClassObjectAccessExpression.class::cast)
					.filter(expression -> expression.getOperand().getType() instanceof PsiClassReferenceType)
					.map(expression -> ((PsiClassReferenceType) expression.getOperand().getType()))
					.map(PsiUtil::resolveClassInClassTypeOnly)
					.filter(Objects::nonNull)
					.filter(metaBuilderCandidateClass -> metaBuilderCandidateClass.isInheritor(psiClass, true)
							|| manager.areElementsEquivalent(metaBuilderCandidateClass, psiClass))
					.findFirst().orElse(null);
		} else {
			return null;
		}
	}

	/**
	 * Static factories for Java element patterns that match literal arguments.
	 */
	public static class PsiJavaElementPatternFacade {

		@NotNull
		public static PsiJavaElementPattern.Capture<PsiLiteral> psiLiteralString() {
			// Combines the platform's psiLiteral pattern with a filter that passes only literal
			// expressions whose first token is a text literal and whose value is a String. So
			// "abc" passes, while 'c' (value a Character) and numbers fail; isClassAcceptable
			// returns true, so the filter never narrows by element class.
			PsiJavaElementPattern.Capture<PsiLiteral> capture = PsiJavaPatterns.psiLiteral()
					.and(new FilterPattern(new ElementFilter() {
						@Override
						public boolean isAcceptable(Object element, @Nullable PsiElement context) {
							return element instanceof PsiLiteral &&
									(isStringOrCharacterLiteral((PsiLiteral) element)
											&& ((PsiLiteral) element).getValue() instanceof String);
						}

						@Override
						public boolean isClassAcceptable(Class hintClass) {
							return true;
						}
					}));
			return capture;
		}

		/**
		 * Tests the literal's first child token against ElementType.TEXT_LITERALS; anything that
		 * is not a PsiLiteralExpression is rejected.
		 */
		public static boolean isStringOrCharacterLiteral(PsiElement place) {
			return place instanceof PsiLiteralExpression &&
					PsiUtil.isJavaToken(place.getFirstChild(), ElementType.TEXT_LITERALS);
		}

		/**
		 * Alternative(extended variant) of
		 *
		 * @param methodCallParameterPattern method call argument pattern extraction
		 * @param methodPattern              pattern for psiMethod the parameter belongs to
		 * @param methodParamAnnotations     annotations that the method parameters should have
		 * @return extended psiLiteralPattern that also satisfies passed method param pattern
		 * @see PsiJavaElementPattern#methodCallParameter(int, ElementPattern)
		 */
		public static <T extends PsiLiteral>
		PsiJavaElementPattern<T, ?> methodCallParameter(@NotNull PsiJavaElementPattern<T, ?> methodCallParameterPattern,
														@NotNull ElementPattern<? extends PsiMethod> methodPattern,
														@NotNull final List<String> methodParamAnnotations) {
			// The name condition, if methodPattern has one, is pulled out once when the pattern is
			// built. Calls to a differently named method are then rejected by a name comparison
			// before any resolution.
			PsiNamePatternCondition nameCondition =
					ContainerUtil.findInstance(methodPattern.getCondition().getConditions(), PsiNamePatternCondition.class);

			return methodCallParameterPattern.with(new PatternCondition<T>("methodCallParameter") {

				@Override
				public boolean accepts(@NotNull final T methodCallParameter, ProcessingContext context) {

					// An empty annotation list can never be satisfied, so every element is
					// rejected.
					if (methodParamAnnotations.isEmpty()) {
						return false;
					}

					PsiElement parent = methodCallParameter.getParent();
					// The element must be a direct argument whose parent is an expression list;
					// the instanceof check also makes the cast to PsiExpression below valid.
					if (!(parent instanceof PsiExpressionList) || !(methodCallParameter instanceof PsiExpression)) {
						return false;
					}

					PsiExpressionList psiExpressionList = (PsiExpressionList) parent;
					PsiExpression methodParameterTyped = (PsiExpression) methodCallParameter;

					PsiElement element = psiExpressionList.getParent();
					// Arguments of new Foo(...) fail here because their list's parent is not a
					// PsiMethodCallExpression.
					if (!(element instanceof PsiMethodCallExpression)) {
						return false;
					}

					PsiMethodCallExpression psiMethodCallExpression = (PsiMethodCallExpression) element;
					PsiReferenceExpression methodExpression = psiMethodCallExpression.getMethodExpression();
					if (nameCondition != null && !nameCondition.getNamePattern().accepts(methodExpression.getReferenceName())) {
						return false;
					}
					// Resolution candidates are tried in order, and the first PsiMethod accepted
					// by methodPattern decides the outcome; later candidates are not consulted.
					// For foo("x") with foo(@a.b.Ann String s) and the list ["a.b.Ann"], the
					// pattern matches.
					for (JavaResolveResult result : methodExpression.multiResolve(false)) {
						PsiElement psiMethodCandidate = result.getElement();
						if (methodPattern.accepts(psiMethodCandidate, context) && psiMethodCandidate instanceof PsiMethod) {
							PsiParameter parameterForArgument =
									MethodCallUtils.getParameterForArgument(methodParameterTyped);
							// If no parameter can be mapped to this argument, the element is
							// rejected.
							if (parameterForArgument == null) {
								return false;
							}
							PsiAnnotation[] annotations = parameterForArgument.getAnnotations();
							return Arrays.stream(annotations).anyMatch(
									annotation -> methodParamAnnotations.stream().anyMatch(annotation::hasQualifiedName)
							);
						}
					}
					// Unresolved calls, and calls whose targets all fail methodPattern, end here.
					return false;
				}
			});
		}

	}
}
