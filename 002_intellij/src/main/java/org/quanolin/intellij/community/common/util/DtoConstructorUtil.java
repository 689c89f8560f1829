/*
 * Finds the mapper class that links a DTO to an entity, and adds put calls to that mapper's
 * builder. getDtoBeanMapper searches subclasses of the platform DtoConstructor for one whose first
 * constructor passes the given DTO and entity classes to its super call.
 * addEntityToDtoFieldMapping takes such a mapper and splices each line into the statement that
 * ends with ".build();" inside its buildValueSuppliers override, then reformats the file once.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;

import java.util.Arrays;
import java.util.List;

import lombok.experimental.UtilityClass;
import org.quanolin.intellij.community.common.Cache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@UtilityClass
@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public class DtoConstructorUtil {

	@Nullable
	public static PsiClass getDtoBeanMapper(@Nullable final PsiClass dtoPsiClass,
		@Nullable final PsiClass entityPsiClass) {
		if (dtoPsiClass == null || entityPsiClass == null) {
			return null;
		}
		final Project project = dtoPsiClass.getProject();
		final Module module = ModuleUtil.findModuleForPsiElement(dtoPsiClass);
		if (module == null) {
			// A DTO outside any module is treated as an error, not as "no mapper".
			throw new IllegalStateException();
		}
		final JavaPsiFacade javaPsiFacade = JavaPsiFacade.getInstance(project);
		final GlobalSearchScope scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, module.getProject());
		final PsiClass dtoBaseClass = javaPsiFacade.findClass(
			Cache.getPlatformRootPackageWithoutDot(project, module) + ".api.data.dto.DataResponseDTO", scp
		);
		final PsiClass entityBaseClass = javaPsiFacade.findClass(
			Cache.getPlatformRootPackageWithoutDot(project, module) + ".model.core.entity.BaseEntity", scp
		);
		final PsiClass dtoMapperParent = javaPsiFacade.findClass(
			Cache.getPlatformRootPackageWithoutDot(project, module) + ".core.dto.mapper.DtoConstructor", scp
		);
		// Returns null when the DtoConstructor base class cannot be found in the scope.
		if (dtoMapperParent != null) {
			return ClassInheritorsSearch.search(dtoMapperParent)
				.filtering(
					e -> {
						final PsiMethod[] constructors = e.getConstructors();
						if (constructors.length == 0) {
							return false;
						}
						// Only the first declared constructor is checked, and both the DTO and the
						// entity class must match exactly; the search returns null if no inheritor
						// matches.
						final PsiMethod constructor = constructors[0];
						final PsiClass constructorDtoClass = JavaUtil.getConstructorSuperCallParamWithTypeInheritedFromClass(constructor, dtoBaseClass);
						final PsiClass constructorEntityClass = JavaUtil.getConstructorSuperCallParamWithTypeInheritedFromClass(constructor, entityBaseClass);
						return
							(
								constructorDtoClass != null && constructorDtoClass.equals(dtoPsiClass)
							)
								&&
								(
									constructorEntityClass != null && constructorEntityClass.equals(entityPsiClass)
								);
					}
				)
				.findFirst();
		} else {
			return null;
		}
	}

	public static void addEntityToDtoFieldMapping(
		@NotNull final Project project,
		final List<String> mapperBuilderPutLines,
		final PsiClass dtoMapper
	) {
		if (!mapperBuilderPutLines.isEmpty()) {
			final PsiMethod buildValueSuppliersMethod = JavaUtil.getMethodThatOverridesParentMethod(dtoMapper, "buildValueSuppliers");
			final PsiCodeBlock body = buildValueSuppliersMethod.getBody();
			final PsiStatement[] statements = body.getStatements();
			// holds the current build statement; each replace invalidates the previous one
			final PsiStatement[] buildStatement = {Arrays.stream(statements)
				.filter(smt -> StringUtil.endsWith(smt.getText(), ".build();"))
				.findFirst()
				.orElse(null)};
			// If no statement ends with ".build();", nothing is added.
			if (buildStatement[0] == null) {
				return;
			}
			mapperBuilderPutLines.forEach(
				mapperBuilderPutLine -> {
					// Every occurrence of ".build();" in the statement text is replaced, so each
					// line must start with its own dot: "return b.build();" with ".put(X, e ->
					// e.getY())" becomes "return b.put(X, e -> e.getY()).build();".
					final String replaced = buildStatement[0].getText().replace(
						".build();",
						mapperBuilderPutLine + ".build();"
					);
					final PsiElementFactory entityElementFactory = JavaPsiFacade.getElementFactory(project);
					final PsiStatement statement = entityElementFactory.createStatementFromText(replaced, null);
					final PsiElement newStatement = buildStatement[0].replace(statement);
					// The next line is spliced into the new statement, so the lines keep their
					// list order in the chain.
					buildStatement[0] = (PsiStatement) newStatement;
					final JavaCodeStyleManager instance = JavaCodeStyleManager.getInstance(project);
					instance.shortenClassReferences(newStatement);
				}
			);
			// Reformatting runs once, after all lines are inserted.
			CodeStyleManager.getInstance(project).reformat(buildValueSuppliersMethod.getContainingFile());

		}
	}

}
