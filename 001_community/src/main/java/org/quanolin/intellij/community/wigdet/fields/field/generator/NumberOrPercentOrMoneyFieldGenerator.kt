/*
 * Builds the generated code for "number", "percent" and "money" fields, all three of which use
 * java.lang.Long in both the DTO and the entity. prepareNumberOrPercent resolves the Long type
 * within the module scope of the DTO class. It then fills a fresh Result in a fixed order: DTO
 * field, meta-model field, entity field, then the meta, update and mapping snippets. The DTO and
 * entity steps live in open methods that receive the same type and the shared Result, so a
 * subclass can change those fields and keep the rest of the snippets. The remaining entries come
 * from the shared basic helpers, with the field name and meta class name passed to each.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import java.util.function.Function
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicBeanMapperPutLine
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicEntityField
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getDtoConstructorMapFromEntityBasic
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getDtoMetaModelFieldBasic
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowDependentBasicEnabled
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowIndependentBasicEnableFilter
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.basicFieldDoUpdate

abstract class NumberOrPercentOrMoneyFieldGenerator(
	prj: Project,
	fieldNameLiteral: JsonStringLiteral
) : ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {
	override fun fieldTypes(): List<String> = listOf("number", "percent", "money")
	override fun prepareFieldCreation(): Result = prepareNumberOrPercent(prj, contextResponseServiceGenerator)
	private fun prepareNumberOrPercent(prj: Project, contextResponseServiceGenerator: ContextResponseServiceGenerator): Result {
		// A DTO class that belongs to no module stops generation with an IllegalStateException
		// that carries no message.
		val module = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.dtoPsiClz) ?: throw IllegalStateException()
		val scope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
		val result = Result()
		// This single Long type is reused for the DTO field, the meta-model field and the entity
		// field, so all three stay the same type.
		val dtoFieldType = PsiType.getTypeByName("java.lang.Long", prj, scope)
		// Appends to result.dtoFields rather than returning a value, so an override must add its
		// own field to keep the DTO populated.
		generateFieldDTO(contextResponseServiceGenerator, dtoFieldType, result)
		val metaField = FieldWithAnnotation().also {
			it.field = getDtoMetaModelFieldBasic(
				contextResponseServiceGenerator.dtoPsiClz,
				contextResponseServiceGenerator.pkg,
				contextResponseServiceGenerator.fieldName,
				dtoFieldType
			)
		}
		result.dtoMetaModelFields += metaField

		// It runs after the meta-model field is added, and an override gets the same Long type and
		// Result.
		generateFieldEntity(contextResponseServiceGenerator, dtoFieldType, result)

		result.rowIndependentMeta += Function<FieldMetaBuilderUtil.RowIndependentMetaprms, String> { prms ->
			getRowIndependentBasicEnableFilter(
				contextResponseServiceGenerator.dtoMetaPsiClzFQN,
				contextResponseServiceGenerator.fieldName,
				prms
			)
		}
		result.rowDependentMeta += Function<FieldMetaBuilderUtil.RowDependentMetaprms, String> { prms ->
			getRowDependentBasicEnabled(
				contextResponseServiceGenerator.dtoMetaPsiClzFQN,
				contextResponseServiceGenerator.fieldName,
				prms
			)
		}
		// The update snippet also receives persistenceVersion. It builds this from the meta class
		// name and field name the same way the other field types here do.
		result.versionAwareDoUpdate += Function<VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto, String> { prms ->
			basicFieldDoUpdate(
				contextResponseServiceGenerator.dtoMetaPsiClzFQN,
				contextResponseServiceGenerator.fieldName,
				prms,
				contextResponseServiceGenerator.persistenceVersion
			)
		}
		result.dtoConstructorMapFormEntity += Function<DataResponseDTOUtil.DtoConstructorprms, String> { prms ->
			getDtoConstructorMapFromEntityBasic(contextResponseServiceGenerator.fieldName, prms)
		}
		// This is a finished string, not a Function, because the mapper line needs no
		// caller-supplied names.
		result.mapperBuilderPutLines +=
			getBasicBeanMapperPutLine(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName)
		return result
	}

	/**
	 * Adds one entity field of the given type with a bare Column annotation, so the column takes
	 * the persistence defaults for name and nullability.
	 */
	open fun generateFieldEntity(
		contextResponseServiceGenerator: ContextResponseServiceGenerator,
		dtoFieldType: PsiClassType,
		result: Result
	) {
		val entityField = FieldWithAnnotation().also {
			it.field = getBasicEntityField(
				contextResponseServiceGenerator.fieldName,
				dtoFieldType
			)
			it.annotations.add("@${contextResponseServiceGenerator.persistenceVersion}.Column")
		}
		result.entityFields += entityField
	}

	open fun generateFieldDTO(
		contextResponseServiceGenerator: ContextResponseServiceGenerator,
		dtoFieldType: PsiClassType,
		result: Result
	) {
		val dtoField = FieldWithAnnotation().also {
			it.field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
			// The SearchParameter filters by the field's own name through BigDecimalValueProvider,
			// which is the same for number, percent and money.
			it.annotations.add(("@" + contextResponseServiceGenerator.pkg) +
					".core.util.filter.SearchParameter" +
					"(name = \"" + contextResponseServiceGenerator.fieldName + "\", provider = " +
					contextResponseServiceGenerator.pkg + ".core.util.filter.provider.impl.BigDecimalValueProvider.class)")
		}
		result.dtoFields += dtoField
	}
}
