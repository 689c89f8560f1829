/*
 * Finds, for a module, the classes implementing the platform's AnySourceResponseService and
 * ResponseService interfaces, located under the platform root package, and pairs each one with the
 * entity and DTO types that its getTypeOfEntity and getTypeOfDTO methods declare.
 * getAllResponseServiceDataNoCache builds this list and getAllResponseServiceData caches it per
 * module. getEntityByDto then searches the cached list to map a DTO class back to its service and
 * entity. An implementation whose entity or DTO cannot be resolved is left out of the list.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.quanolin.intellij.community.common.Cache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResponseServiceUtils {

	@NotNull
	public static Optional<ResponseServiceData> getEntityByDto(@Nullable PsiClass dto, @NotNull Module module) {
		// A null dto, or one without a qualified name such as an anonymous or local class, gives
		// an empty result without building the service list.
		if (dto != null && dto.getQualifiedName() != null) {
			List<ResponseServiceData> allResponseServiceData = getAllResponseServiceData(module.getProject(), module);
			// An entry matches when its DTO is the same class as dto or deep-inherits from it. The
			// first match in list order wins, so AnySourceResponseService implementations are
			// tried before ResponseService ones.
			Optional<ResponseServiceData> found = allResponseServiceData.stream()
				.filter(f -> f.responseServiceDtoPsiClass.getManager().areElementsEquivalent(f.responseServiceDtoPsiClass, dto) ||
					f.responseServiceDtoPsiClass.isInheritorDeep(dto, null))
				.findFirst();
			return found;
		}
		return Optional.empty();
	}


	@NotNull
	public static List<ResponseServiceData> getAllResponseServiceData(@NotNull Project project, @NotNull Module module) {
		CachedValuesManager cachedValuesManager = CachedValuesManager.getManager(project);
		// The value is cached on the module and recomputed after any PSI modification or project
		// root change, since both trackers are declared as dependencies.
		return cachedValuesManager.getCachedValue(
			module,
			() -> new CachedValueProvider.Result<>(
				getAllResponseServiceDataNoCache(module),
				PsiModificationTracker.MODIFICATION_COUNT,
				ProjectRootManager.getInstance(module.getProject())
			)
		);
	}

	@NotNull
	private static List<ResponseServiceData> getAllResponseServiceDataNoCache(@NotNull Module module) {
		List<PsiClass> l = new ArrayList<>();
		// AnySource implementations are added first, and this order decides which entry
		// getEntityByDto finds first.
		l.addAll(getAllAnySourceResponseServiceImplementationsNoCache(module));
		l.addAll(getAllResponseServiceImplementationsNoCache(module));

		// Entries for which getResponseServiceData returned null, because the entity or DTO was
		// unresolved, are removed here.
		var res = l.stream()
			.map(f -> getResponseServiceData(f, module))
			.filter(Objects::nonNull)
			.toList();

		return res;
	}

	@Nullable
	public static ResponseServiceData getResponseServiceData(@NotNull PsiClass responseServicePsiClass, @NotNull Module module) {
		// The entity is resolved first, so when it is missing the DTO lookup is never run.
		PsiClass responseServiceEntityPsiClass =
			getResponseServiceEntity(responseServicePsiClass, module.getProject(), module).orElse(null);
		if (responseServiceEntityPsiClass == null) {
			return null;
		}

		PsiClass responseServiceDtoPsiClass =
			getResponseServiceDto(responseServicePsiClass, module.getProject(), module).orElse(null);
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

	@NotNull
	private static List<PsiClass> getAllResponseServiceImplementationsNoCache(@NotNull Module module) {
		// When the ResponseService interface cannot be found under the platform root package, the
		// module contributes no implementations.
		PsiClass ser = getResponseServiceInterface(module);
		if (ser == null) {
			return Collections.emptyList();
		}

		// Only PsiClass elements of the implementation search are kept.
		var res = JavaUtil.getInterfaceImplementaions(ser, module).stream()
			.filter(PsiClass.class::isInstance)
			.map(PsiClass.class::cast)
			.toList();

		return res;
	}

	@NotNull
	private static List<PsiClass> getAllAnySourceResponseServiceImplementationsNoCache(@NotNull Module module) {
		PsiClass ser = getAnySourceResponseServiceInterface(module);
		if (ser == null) {
			return Collections.emptyList();
		}

		var res = JavaUtil.getInterfaceImplementaions(ser, module).stream()
			.filter(PsiClass.class::isInstance)
			.map(PsiClass.class::cast)
			.toList();

		return res;
	}

	@Nullable
	public static PsiClass getResponseServiceInterface(@NotNull Module module) {
		// The interface name is the platform root package followed by
		// ".core.service.ResponseService". The method returns null when no such class is found.
		return Cache.findPsiClassByName(
			Cache.getPlatformRootPackageWithoutDot(module.getProject(), module) + ".core.service.ResponseService",
			module
		);
	}

	@Nullable
	public static PsiClass getAnySourceResponseServiceInterface(@NotNull Module module) {
		return Cache.findPsiClassByName(
			Cache.getPlatformRootPackageWithoutDot(module.getProject(), module) + ".core.service.AnySourceResponseService",
			module
		);
	}

	public static @Nullable PsiMethod getActions(PsiClass responseServiceServiceClass, @NotNull Module module) {
		// A null service class, a failed class resolution or no overriding getActions method each
		// give null.
		PsiClass bcEnumServiceImplClass = responseServiceServiceClass == null ? null
			: JavaUtil.getAnyImplementationIfInterfaceOrElseClass(responseServiceServiceClass, module);
		PsiMethod defaultBcgMethod = bcEnumServiceImplClass == null ? null : JavaUtil.getMethodThatOverridesParentMethod(
			bcEnumServiceImplClass,
			"getActions"
		);
		return defaultBcgMethod;
	}

	@NotNull
	public static Optional<PsiClass> getResponseServiceDto(@Nullable PsiClass responseServiceClass, @NotNull Project project,
			@NotNull Module module) {
		// The DTO is searched through the getTypeOfDTO method, and DataResponseDTO under the
		// platform root package is the base class it must deep-inherit.
		String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO";
		String methodName = "getTypeOfDTO";
		var res = JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
			responseServiceClass,
			project,
			module,
			returnGenericBaseClassFQN,
			methodName
		);
		return res;
	}

	@NotNull
	public static Optional<PsiClass> getResponseServiceEntity(@Nullable PsiClass responseServiceClass, @NotNull Project project,
			@NotNull Module module) {
		// The entity is searched through the getTypeOfEntity method, with BaseEntity under the
		// platform root package as the required base class.
		String returnGenericBaseClassFQN = Cache.getPlatformRootPackageWithoutDot(project, module) + ".model.core.entity.BaseEntity";
		String methodName = "getTypeOfEntity";
		var res = JavaUtil.findDeepMethodByNameAndReturnTypeFirstGenericArgumentIsDeepInheritorOf(
			responseServiceClass,
			project,
			module,
			returnGenericBaseClassFQN,
			methodName
		);
		return res;
	}

	/**
	 * Bundles a service class with its resolved entity and DTO classes and their qualified names,
	 * which are read once when the record is built.
	 */
	public record ResponseServiceData(
		@NotNull PsiClass responseServicePsiClass,
		PsiClass responseServiceEntityPsiClass,
		String responseServiceEntityFQN,
		PsiClass responseServiceDtoPsiClass,
		String responseServiceDtoFQN) {

	}
}
