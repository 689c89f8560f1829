/*
 * Maps the enum constants of every enum that inherits the platform's EnumBcIdentifier to their
 * service classes, and from there to DTO and entity classes, to feed IDE completion and
 * navigation. getAllEnumBc caches the constant list on the module through CachedValuesManager,
 * tied to PsiModificationTracker.MODIFICATION_COUNT and the ProjectRootManager; name lookup and
 * completion both read through it. getBcServiceClass takes the service from a class literal among
 * a constant's arguments. getBcServiceDtoClass asks ResponseServiceUtils first and falls back to
 * getCrudmaDto, which gathers fourteen DTO candidates from crudma method signatures and return
 * statements. getLinkAndAutocompletionByFieldNameAndBcName chains these steps to resolve a DTO
 * field and list its completions.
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
 * Holds no state of its own; the only cache is the value CachedValuesManager stores on the Module.
 */
public class EnumBcUtil {

	/**
	 * Полуение автодополнения, и псевдонимов (в нашем случае это перечисления)
	 */
	public static List<Pair<String, ? extends LookupElement>> getEnumBcAutocompletion(@NotNull final Project project,
			@NotNull final Module module) {
		// Null constants are dropped; each remaining constant becomes a pair of its name and a
		// lookup element with its icon, shown with greyed type text "enum rest-endpoint".
		return getAllEnumBc(project, module).stream()
				.filter(Objects::nonNull)
				.map(e -> Pair.pair(e.getName(), LookupElementBuilder.createWithIcon(e)
						.withTypeText("enum rest-endpoint", true)))
				.collect(Collectors.toList());
	}

	/**
	 * Полуение объекта перчесления по его имени
	 */
	@NotNull
	public static Optional<PsiEnumConstant> getEnumBc(@Nullable final String bc, @NotNull final Project project, @NotNull final Module module) {
		// A null name returns before the cached list is read or built.
		if (bc == null) {
			return Optional.empty();
		}
		// Matching is exact and case-sensitive; if two enums declare a constant with the same
		// name, findAny does not promise which one is returned.
		return getAllEnumBc(project, module).stream().filter(bcPsi -> bcPsi != null && bc.equals(bcPsi.getName()))
				.findAny();
	}

	/**
	 * Константы всех перечислений-наследников EnumBcIdentifier, кэшируются по модулю
	 */
	public static List<PsiEnumConstant> getAllEnumBc(@NotNull final Project project, @NotNull final Module module) {
		// The manager comes from the project passed in, while the value is stored on the module,
		// so each module keeps its own list.
		final CachedValuesManager valuesManager = CachedValuesManager.getManager(project);

		// The provider lambda runs on the first call and again only after the PSI modification
		// count or the project roots change; until then every caller gets the same stored list.
		return valuesManager.getCachedValue(module,
				() -> CachedValueProvider.Result.create(getAllEnumBcNoCache(module), PsiModificationTracker.MODIFICATION_COUNT,
						ProjectRootManager.getInstance(module.getProject())));
	}

	
	/**
	 * Константы всех перечислений-наследников EnumBcIdentifier без кэша
	 */
	private static List<PsiEnumConstant> getAllEnumBcNoCache(final @NotNull Module module) {
		final Project project = module.getProject();
		final JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
		// The search scope from SearchScopeUtil is used both to find the base class and to search
		// for its inheritors, so an enum outside this scope is never collected.
		final GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
		// The base class name is the project's platform root package plus
		// ".core.crudma.bc.EnumBcIdentifier"; when that class is not found, no inheritor search
		// runs and the result is an empty list.
		final PsiClass aClass = javaPsiFacade.findClass(Cache.getPlatformRootPackageWithoutDot(project, module) + ".core.crudma.bc.EnumBcIdentifier", scp);
		// The search is deep (true), so indirect inheritors count too, and only classes that are
		// enums are kept.
		final Collection<PsiClass> all = aClass != null ? ClassInheritorsSearch.search(aClass, scp, true).filtering(PsiClass::isEnum).findAll() : Collections.emptyList();
		final List<PsiEnumConstant> codeCompletionsNotFiltered = new ArrayList<>();
		for (PsiClass enumClass : all) {
			//Если перчесления попали в compiledElement то конвертировать в psi.
			if (enumClass instanceof ClsClassImpl compiledElement) {
				// A class found in a compiled library is swapped for its source mirror when one
				// exists; otherwise the compiled class is kept and its constants are read from it.
				final PsiClass decompiled = compiledElement.getSourceMirrorClass();
				enumClass = decompiled != null ? decompiled : enumClass;
			}

			if (enumClass != null) {
				// getAllFields also returns ordinary and inherited fields, so only PsiEnumConstant
				// instances are kept, in the order each enum returns them.
				codeCompletionsNotFiltered.addAll(Arrays.stream(enumClass.getAllFields())
						.filter(PsiEnumConstant.class::isInstance)
						.map(PsiEnumConstant.class::cast)
						.toList()
				);
			}
		}

		// Enums come in the order the search returned them, and nothing removes constants that
		// share a name.
		return codeCompletionsNotFiltered;
	}

	/**
	 * Получение сервиса по объекту перчесления
	 * Description: Класс сервиса берётся из последнего или предпоследнего аргумента вида XXX.class
	 *
	 * @param bcPsiElement Объект перечисления
	 */
	@Nullable
	public static PsiClass getBcServiceClass(@Nullable final PsiEnumConstant bcPsiElement,
			@NotNull final Project project, @NotNull final Module module) {
		// Stays null when the constant is null, has no argument list, or has no class literal in
		// either of its last two argument positions.
		PsiClass bcEnumServiceClass = null;

		if (bcPsiElement != null) {
			final PsiExpressionList argumentList = bcPsiElement.getArgumentList();
			if (argumentList != null) {
				final PsiExpression[] bcEnumArgs = argumentList.getExpressions();
				PsiClassObjectAccessExpression bcEnumServiceArg = null;
				// The last argument wins over the one before it: FOO("a", XService.class) gives
				// XService, FOO(XService.class, "b") gives XService from the second-to-last slot,
				// and FOO(AService.class, BService.class) gives BService.
				if (bcEnumArgs.length >= 1 && bcEnumArgs[bcEnumArgs.length - 1] instanceof PsiClassObjectAccessExpression expr) {
					bcEnumServiceArg = expr;
				} else if (bcEnumArgs.length >= 2 && bcEnumArgs[bcEnumArgs.length-2] instanceof PsiClassObjectAccessExpression expr1) {
					bcEnumServiceArg = expr1;
				}
				if (bcEnumServiceArg != null) {
					// The operand's type is resolved to a class only when it is a class type;
					// anything else leaves null.
					bcEnumServiceClass = PsiUtil.resolveClassInClassTypeOnly(bcEnumServiceArg.getOperand().getType());
				}
			}
		}

		// The result, null included, goes to JavaUtil, which decides whether to replace an
		// interface with one of its implementations.
		return JavaUtil.getAnyImplementationIfInterfaceOrElseClass(bcEnumServiceClass, module);
	}

	/**
	 * Получение DTO класса по сервису
	 * Description: Сначала ищется DTO ResponseService, иначе DTO по методам crudma
	 *
	 * @param bcEnumServiceClass Класс сервиса, перечисления
	 */
	@Nullable
	public static PsiClass getBcServiceDtoClass(@Nullable final PsiClass bcEnumServiceClass,
			@NotNull final Project project, @NotNull final Module module) {
		// orElseGet makes the crudma search run only when ResponseServiceUtils finds no DTO.
		return ResponseServiceUtils.getResponseServiceDto(bcEnumServiceClass, project, module)
				.orElseGet(() -> getCrudmaDto(bcEnumServiceClass, project, module).orElse(null));
	}

	
	/**
	 * Получение Entity класса по сервису
	 *
	 * @param bcEnumServiceClass Класс сервиса, перечисления
	 */
	@Nullable
	public static PsiClass getBcServiceEntityClass(@Nullable final PsiClass bcEnumServiceClass,
			final @NotNull Project project, final @NotNull Module module) {
		// Unlike the DTO lookup there is no crudma fallback; if ResponseServiceUtils finds no
		// entity, the result is null.
		return ResponseServiceUtils.getResponseServiceEntity(bcEnumServiceClass, project, module).orElse(null);
	}

	
	/**
	 * Получение DTO класса по сервису
	 * Description: DTO ищется по методам сервиса (getAll, get, invokeAction, update, delete, preview, create),
	 * выбирается самый конкретный наследник из найденных
	 *
	 * @param bcEnumServiceClass Класс сервиса, перечисления
	 */
	public static Optional<PsiClass> getCrudmaDto(@Nullable final PsiClass bcEnumServiceClass,
			@NotNull final Project project, @NotNull final Module module) {
		// Each candidate may be empty; the seven signature-based lookups come first, then seven
		// lookups that read return statements of the same method names, and JavaUtil reduces the
		// list to a single class.
		final List<Optional<PsiClass>> candidates = new ArrayList<>();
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

	private static @NotNull PsiClass getInheritor(final PsiClass dtoClass1, final PsiClass dtoClass2) {
		// Returns dtoClass1 only when it inherits from dtoClass2 at some depth; otherwise
		// dtoClass2. For example, with UserDto extends BaseDto, getInheritor(BaseDto, UserDto)
		// gives UserDto, and two unrelated classes give the second. Both arguments must be
		// non-null.
		final PsiClass pc = dtoClass1.isInheritor(dtoClass2, true) ? dtoClass1 : dtoClass2;
		return pc;
	}

	private static @NotNull Optional<PsiClass> getCreateDto(@Nullable final PsiClass bcEnumServiceClass, @NotNull final Project project, @NotNull final Module module) {
		// Every signature-based lookup below builds the same DataResponseDTO name from the
		// platform root package and differs only in the method name it passes to JavaUtil.
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "create";
		return JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	private static @NotNull Optional<PsiClass> getPreviewDto(@Nullable final PsiClass bcEnumServiceClass, @NotNull final Project project, @NotNull final Module module) {
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "preview";
		return JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	private static @NotNull Optional<PsiClass> getDeleteDto(@Nullable final PsiClass bcEnumServiceClass, @NotNull final Project project, @NotNull final Module module) {
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "delete";
		return JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	private static @NotNull Optional<PsiClass> getUpdateDto(@Nullable final PsiClass bcEnumServiceClass, @NotNull final Project project, @NotNull final Module module) {
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "update";
		return JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	private static @NotNull Optional<PsiClass> getInvokeActionDto(@Nullable final PsiClass bcEnumServiceClass, @NotNull final Project project, @NotNull final Module module) {
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "invokeAction";
		return JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	/**
	 * The ...FromReturnStatments lookups use the JavaUtil variant named after return statements,
	 * so they read the types of returned expressions rather than the declared return type.
	 */
	private static @NotNull Optional<PsiClass> getAllMethodDtoFromReturnStatments(@Nullable final PsiClass bcEnumServiceClass, @NotNull final Project project, @NotNull final Module module) {
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "getAll";
		return JavaUtil.findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	private static @NotNull Optional<PsiClass> getUpdateDtoFromReturnStatments(@Nullable final PsiClass bcEnumServiceClass, @NotNull final Project project, @NotNull final Module module) {
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "update";
		return JavaUtil.findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	private static @NotNull Optional<PsiClass> getDeleteDtoFromReturnStatments(@Nullable final PsiClass bcEnumServiceClass, @NotNull final Project project, @NotNull final Module module) {
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "delete";

		return JavaUtil.findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	private static @NotNull Optional<PsiClass> getPreviewDtoFromReturnStatments(@Nullable final PsiClass bcEnumServiceClass, @NotNull final Project project, @NotNull final Module module) {
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "preview";
		return JavaUtil.findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	private static @NotNull Optional<PsiClass> getCreateDtoFromReturnStatments(@Nullable final PsiClass bcEnumServiceClass, @NotNull final Project project, @NotNull final Module module) {
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "create";
		return JavaUtil.findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	private static @NotNull Optional<PsiClass> getInvokeActionDtoFromReturnStatments(@Nullable final PsiClass bcEnumServiceClass, @NotNull final Project project, @NotNull final Module module) {
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "invokeAction";
		return JavaUtil.findDeepMethodByNameAndReturnStatementTypeFirstGenericArgumentIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	private static @NotNull Optional<PsiClass> getOneMethodDtoFromReturnStatments(@Nullable final PsiClass bcEnumServiceClass, @NotNull final Project project, @NotNull final Module module) {
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "get";
		// For "get" this calls findDeepMethodByNameAndReturnStatementTypeIsDeepInheritorOf,
		// without the FirstGenericArgument part used for the other method names.
		return JavaUtil.findDeepMethodByNameAndReturnStatementTypeIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	private static @NotNull Optional<PsiClass> getOneMethodDto(@Nullable final PsiClass bcEnumServiceClass, @NotNull final Project project, @NotNull final Module module) {
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "get";
		// The same split holds for the signature lookup of "get": it calls the
		// ReturnTypeIsDeepInheritorOf variant, while every other method name uses the
		// FirstGenericArgument one.
		return JavaUtil.findDeepMethodByNameAndReturnTypeIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	/**
	 * Найди метод сервиса, по сигнативам методов сервиса
	 */
	private static @NotNull Optional<PsiClass> getAllMethodDto(@Nullable final PsiClass bcEnumServiceClass,
			@NotNull final Project project, @NotNull final Module module) {
		// Looks for "getAll", with the same base DTO name as the other lookups.
		final String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		final String methodName = "getAll";
		return JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
				bcEnumServiceClass, project, module, returnGenericBaseClassFQN, methodName);
	}

	/**
	 * Получить результат и автодополнение по имени bc
	 */
	@NotNull
	public static Pair<PsiEnumConstant, List<Pair<String, ? extends LookupElement>>> getLinkAndAutocompletionByBc(@Nullable final String bc,
			@NotNull final Project project, @NotNull final Module module) {
		// Both halves are always computed, so the completion list is built even when bc is null or
		// matches nothing; in those cases the first element is null.
		return new Pair<>(getEnumBc(bc, project, module).orElse(null), getEnumBcAutocompletion(project, module));
	}

	
	/**
	 * Получить ссылку и автодополнение по имени поля DTO для заданного bc
	 */
	@NotNull
	public static Pair<Optional<? extends PsiNamedElement>, List<Pair<String, ? extends LookupElement>>> getLinkAndAutocompletionByFieldNameAndBcName(
			@NotNull final String fieldName, @Nullable final String bc, @NotNull final Project project, @NotNull final Module module) {
		// A null bc skips every lookup and falls through to the empty result.
		if (bc != null) {
			// Only the constant is used here; the completion list built inside
			// getLinkAndAutocompletionByBc is discarded.
			final PsiEnumConstant bcPsiElement = getLinkAndAutocompletionByBc(bc, project, module).getFirst();
			final PsiClass bcEnumServiceClass = getBcServiceClass(bcPsiElement, project, module);
			final PsiClass dtoClass = getBcServiceDtoClass(bcEnumServiceClass, project, module);

			if (dtoClass != null) {
				// The link ignores case and takes the first match in getAllFields order, so
				// "userName" finds a field named "username". It is not filtered the way
				// completions are, so it can point to "errors" or to a field marked JsonIgnore.
				final Optional<PsiField> link = Arrays.stream(dtoClass.getAllFields())
						.filter(f -> f.getName().equalsIgnoreCase(fieldName))
						.findFirst();
				// Completions leave out any field named exactly "errors" and any field carrying
				// Jackson's JsonIgnore annotation; each one shows the field type's short form as
				// greyed type text.
				final List<Pair<String, ? extends LookupElement>> completions = Arrays.stream(dtoClass.getAllFields())
						.filter(e -> !e.getName().equals("errors") && !e.hasAnnotation("com.fasterxml.jackson.annotation.JsonIgnore"))
						.map(e -> Pair.pair(e.getName(), LookupElementBuilder.createWithIcon(e)
								.withTypeText(e.getType().getPresentableText(), true)))
						.collect(Collectors.toList());
				return Pair.pair(link, completions);
			}
		}
		// Reached when bc is null or no DTO class could be resolved; the completion list is then
		// immutable and empty.
		return Pair.pair(Optional.empty(), List.of());
	}
}
