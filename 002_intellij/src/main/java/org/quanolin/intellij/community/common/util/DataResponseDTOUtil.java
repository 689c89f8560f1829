/*
 * Finds the DTO constructor that takes a single entity argument, and edits that constructor and
 * the DTO meta-model class through PSI. getDtoConstructorMapper returns the constructor.
 * addEntityToDtoFieldMapping then turns each producer's text into a statement and appends it to
 * that constructor's body through addLastStatementToDtoConstructorMapper. addFieldToDtoMetaModel
 * adds a typed DtoField constant to the meta-model class. Each edit shortens class references and
 * reformats the containing file.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParameterList;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiType;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.util.PsiUtil;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.UtilityClass;
import org.quanolin.intellij.community.common.Cache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@UtilityClass
@SuppressWarnings("checkstyle:HideUtilityClassConstructor")
public class DataResponseDTOUtil {

	/**
	 * Carries the name of the mapper constructor's entity parameter to the callbacks that build
	 * statement text.
	 */
	@Getter
	@Setter
	public static class DtoConstructorprms {
		private String entity;
	}

	@Nullable
	public static PsiMethod getDtoConstructorMapper(@Nullable final PsiClass dtoPsiClass,
		@Nullable final PsiClass entityPsiClass) {
		if (dtoPsiClass == null || entityPsiClass == null) {
			return null;
		}
		return Arrays.stream(dtoPsiClass.getConstructors())
			.filter(constructor -> {
				final PsiParameterList parameterList = constructor.getParameterList();
				// Only single-parameter constructors qualify, and the first match in declaration
				// order is returned; null if none.
				if (parameterList.getParameters().length != 1) {
					return false;
				}
				final PsiParameter parameter = parameterList.getParameter(0);
				final PsiType parameterType = parameter.getType();
				final PsiClass parameterClass = PsiUtil.resolveClassInClassTypeOnly(parameterType);
				if (parameterClass == null) {
					return false;
				}
				final PsiManager manager = parameterClass.getManager();
				// Accepts a parameter type that is the entity class itself or any direct or
				// indirect subclass of it, since the deep isInheritor check excludes the class
				// itself.
				return
					(
						parameterClass.isInheritor(entityPsiClass, true)
					)
						||
						(
							manager.areElementsEquivalent(entityPsiClass, parameterClass)
						);
			})
			.findFirst()
			.orElse(null);
	}

	public void addLastStatementToDtoConstructorMapper(
		@NotNull final Project project,
		final PsiMethod dtoConstructorMapper,
		final Function<DtoConstructorprms, PsiStatement> entityParamToStatment
	) {
		// Assumes the constructor has at least one parameter, as one from getDtoConstructorMapper
		// does.
		final String entityParam = dtoConstructorMapper.getParameterList().getParameter(0).getName();
		final DtoConstructorprms prms = new DtoConstructorprms();
		prms.setEntity(entityParam);
		final PsiStatement statement = entityParamToStatment.apply(prms);
		final JavaCodeStyleManager instance = JavaCodeStyleManager.getInstance(project);
		final PsiJavaToken rBrace = dtoConstructorMapper.getBody().getRBrace();
		// Inserting before the closing brace makes the statement the last one in the body.
		final PsiElement newStatement = dtoConstructorMapper.getBody().addBefore(statement, rBrace);
		instance.shortenClassReferences(newStatement);
		CodeStyleManager.getInstance(project).reformat(dtoConstructorMapper.getContainingFile());
	}

	public void addFieldToDtoMetaModel(
		@NotNull final Project project,
		@NotNull final Module module,
		final PsiClass dtoPsiClass,
		final PsiClass dtoMetaModelClass,
		@Nullable final String fieldName,
		@Nullable final PsiType dtoFieldTypeByName
	) {
		if (fieldName == null) {
			return;
		}
		if (dtoFieldTypeByName == null) {
			return;
		}
		final PsiElementFactory dtoElementFactory = JavaPsiFacade.getElementFactory(project);
		// With root package p, DTO a.MyDto, type String and name "title", this yields: public
		// static final p.constgen.DtoField<a.MyDto, java.lang.String> title = new
		// p.constgen.DtoField("title");
		final String s = "public static final "
			+ Cache.getPlatformRootPackageWithoutDot(project, module) + ".constgen.DtoField<" + dtoPsiClass.getQualifiedName()
			+ ", " + dtoFieldTypeByName.getCanonicalText() + "> "
			+ fieldName
			+ " = new " + Cache.getPlatformRootPackageWithoutDot(project, module) + ".constgen.DtoField(\""
			+ fieldName
			+ "\");";
		final PsiField dtoField = dtoElementFactory.createFieldFromText(s, null);
		// The lookup includes superclasses, so a field with this name anywhere in the hierarchy
		// leaves the class unchanged.
		final PsiField alreadyExistingDtoField = dtoMetaModelClass.findFieldByName(fieldName, true);
		if (alreadyExistingDtoField == null) {
			final PsiElement newDtoField = dtoMetaModelClass.add(dtoField);
			final JavaCodeStyleManager instance = JavaCodeStyleManager.getInstance(dtoMetaModelClass.getProject());
			instance.shortenClassReferences(newDtoField);
			CodeStyleManager.getInstance(project).reformat(dtoMetaModelClass.getContainingFile());
		}

	}

	public static void addEntityToDtoFieldMapping(
		@NotNull final Project project,
		final PsiMethod dtoConstructorMapper,
		@NotNull final List<Function<DtoConstructorprms, String>> producers,
		final PsiElementFactory entityElementFactory
	) {
		// Each producer adds one statement, in list order, and each addition reformats the whole
		// file; an empty list changes nothing.
		if (!producers.isEmpty()) {
			producers.forEach(producer -> {
				addLastStatementToDtoConstructorMapper(
					project,
					dtoConstructorMapper,
					prms -> entityElementFactory.createStatementFromText(producer.apply(prms), null)
				);
			});
		}
	}

}
