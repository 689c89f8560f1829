/*
 * Builds the generated code for a "multipleSelect" field, where the entity stores a set of enum
 * constants and the DTO exposes them as a MultivalueField. prepareMultipleSelect finds the module
 * and search scope of the DTO class, resolves the MultivalueField type and creates the enum
 * through createEnum. It then appends the DTO, meta-model and entity fields to a fresh Result,
 * followed by template lambdas for meta builders, updates and mapping. Most snippets are Functions
 * over parameter objects, so whoever consumes the Result supplies the variable names later. Only
 * the name returned by createEnum ties the pieces to the enum.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.google.common.base.CaseFormat
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiType
import java.util.function.Function
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.JavaUtil
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.PlatformDisplayName
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicEntityFieldWithInit
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getDtoMetaModelFieldBasic
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowDependentBasicEnabled
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowIndependentBasicEnableFilter

@PlatformDisplayName(name = "(recommended) Enum stored in Entity as Set<>")
abstract class MultipleSelectFieldGenerator(
	prj: Project,
	fieldNameLiteral: JsonStringLiteral
) : ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {
	override fun fieldTypes(): List<String> = listOf("multipleSelect")
	override fun prepareFieldCreation(): Result = prepareMultipleSelect(prj, contextResponseServiceGenerator)
	private fun prepareMultipleSelect(prj: Project, contextResponseServiceGenerator: ContextResponseServiceGenerator): Result {
		val capitalizeFirstFieldName = JavaUtil.capitalizeFirstLetter(contextResponseServiceGenerator.fieldName)
		// A DTO class that belongs to no module stops generation with an IllegalStateException
		// that carries no message.
		val module = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.dtoPsiClz) ?: throw IllegalStateException()
		// The scope takes in parent modules, child modules and libraries, so MultivalueField can
		// be resolved from a module other than the DTO's own.
		val scope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
		val result = Result()
		val dtoFieldType =
			PsiType.getTypeByName(contextResponseServiceGenerator.pkg + ".core.dto.multivalue.MultivalueField", prj, scope)
		// The returned string is spliced into annotations and Java snippets as a qualified type
		// name, for example "$enumQN.class" and "$enumQN::getValue".
		val enumQN = createEnum(
			prj,
			contextResponseServiceGenerator.fieldName,
			contextResponseServiceGenerator.dtoPsiClz,
			contextResponseServiceGenerator.entityPsiClz
		)
		val dtoField = FieldWithAnnotation().also {
			it.field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
			// BaseEnum ties the DTO field to the enum, and SearchParameter sets EnumValueProvider
			// as the multiFieldKey and MultiFieldValueProvider as the provider, so filtering
			// resolves values through the enum.
			it.annotations.add(("@" + contextResponseServiceGenerator.pkg) +
					".core.util.filter.provider.impl.EnumValueProvider.BaseEnum(value = " + enumQN + ".class)")
			it.annotations.add((("@" + contextResponseServiceGenerator.pkg) +
					".core.util.filter.SearchParameter(name = \"" + contextResponseServiceGenerator.fieldName + "\", multiFieldKey = ") +
					contextResponseServiceGenerator.pkg +
					".core.util.filter.provider.impl.EnumValueProvider.class, provider = " +
					contextResponseServiceGenerator.pkg +
					".core.util.filter.provider.impl.MultiFieldValueProvider.class)")
		}
		result.dtoFields += dtoField
		val metaField = FieldWithAnnotation().also {
			it.field = getDtoMetaModelFieldBasic(
				contextResponseServiceGenerator.dtoPsiClz,
				contextResponseServiceGenerator.pkg,
				contextResponseServiceGenerator.fieldName,
				dtoFieldType
			)
		}
		result.dtoMetaModelFields += metaField
		// The entity field starts as an empty HashSet, and its Column is nullable = false.
		val entityField = FieldWithAnnotation().also {
			it.field = getBasicEntityFieldWithInit(
				contextResponseServiceGenerator.fieldName,
				JavaPsiFacade.getElementFactory(prj).createTypeFromText("java.util.Set<$enumQN>", null),
				"new java.util.HashSet<>()"
			)
			it.annotations.add("@${contextResponseServiceGenerator.persistenceVersion}.Column(name = \"VALUE\", nullable = false)")
			it.annotations.add("@${contextResponseServiceGenerator.persistenceVersion}.ElementCollection(targetClass = $enumQN.class)")
			val entityName = contextResponseServiceGenerator.entityPsiClz.name
			// An entity named ClientOrder gives the join column CLIENT_ORDER_ID, and a class with
			// no name falls back to PARENT_ID.
			val joinColumn = (entityName?.let { CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, it) }
				?: "PARENT") + "_ID"
			// The table name is the field name with the capitalised bc appended, then turned into
			// upper underscore. For example, fieldName "tags" and bc "sale" give "tagsSale" and
			// then TAGS_SALE.
			it.annotations.add(
				"@${contextResponseServiceGenerator.persistenceVersion}.CollectionTable(name = \"${
					CaseFormat.LOWER_CAMEL.to(
						CaseFormat.UPPER_UNDERSCORE,
						contextResponseServiceGenerator.fieldName + contextResponseServiceGenerator.bc.replaceFirstChar { it.uppercase() }
					)
				}\", joinColumns = @${contextResponseServiceGenerator.persistenceVersion}.JoinColumn(name = \"$joinColumn\"))")
			// EnumType.STRING stores constants by name, so renaming a constant changes which
			// database rows map to it.
			it.annotations.add(
				"@${contextResponseServiceGenerator.persistenceVersion}.Enumerated(value = ${contextResponseServiceGenerator.persistenceVersion}.EnumType.STRING)")
		}
		result.entityFields += entityField
		result.rowIndependentMeta += Function<FieldMetaBuilderUtil.RowIndependentMetaprms, String> { prms ->
			getRowIndependentBasicEnableFilter(
				contextResponseServiceGenerator.dtoMetaPsiClzFQN,
				contextResponseServiceGenerator.fieldName,
				prms
			)
		}
		// Filter options are pairs of each constant's name() and getValue(), in the order of
		// values().
		result.rowIndependentMeta += Function<FieldMetaBuilderUtil.RowIndependentMetaprms, String> { prms ->
			prms.fields + ".setConcreteFilterValues(" +
					contextResponseServiceGenerator.dtoMetaPsiClzFQN + "." + contextResponseServiceGenerator.fieldName +
					", java.util.Arrays.stream(${enumQN}.values())\n" +
					"                .map(en -> new ${contextResponseServiceGenerator.pkg}.api.data.dictionary.SimpleDictionary(en.name(), en.getValue()))\n\t\t\t\t" +
					".collect(java.util.stream.Collectors.toList()));"
		}
		result.rowDependentMeta += Function<FieldMetaBuilderUtil.RowDependentMetaprms, String> { prms ->
			getRowDependentBasicEnabled(
				contextResponseServiceGenerator.dtoMetaPsiClzFQN,
				contextResponseServiceGenerator.fieldName,
				prms
			)
		}
		// Unlike the filter values, each row option uses getValue() as both key and label.
		result.rowDependentMeta += Function<FieldMetaBuilderUtil.RowDependentMetaprms, String> { prms ->
			prms.fields +
					".setConcreteValues(" +
					contextResponseServiceGenerator.dtoMetaPsiClzFQN + "." + contextResponseServiceGenerator.fieldName +
					", java.util.Arrays.stream(${enumQN}.values())\n" +
					"                .map(${enumQN}::getValue)\n" +
					"                .map(e ->  new ${contextResponseServiceGenerator.pkg}.api.data.dictionary.SimpleDictionary(e, e))\n" +
					"                .toList());"
		}

		// The entity set is replaced only when the field changed. Each incoming value goes back
		// through getByValue, and collecting to a Set merges duplicates.
		result.versionAwareDoUpdate += Function<VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto, String> { prms ->
			"if (${prms.data}.isFieldChanged(${contextResponseServiceGenerator.dtoMetaPsiClzFQN}.${contextResponseServiceGenerator.fieldName})) {\n" +
					"                ${prms.entity}.set$capitalizeFirstFieldName(\n" +
					"                    ${prms.data}.get$capitalizeFirstFieldName().getValues()\n" +
					"                        .stream()\n" +
					"                        .map(v -> $enumQN.getByValue(v.getValue()))\n" +
					"                        .collect(java.util.stream.Collectors.toSet())); \n" +
					"            }"
		}

		// This one expression serves both the DTO constructor and the mapper line, so the two
		// mappings stay the same: Enum::name becomes the key and getValue the display value.
		val entityToDto: (String) -> String = { entity ->
			"$entity.get$capitalizeFirstFieldName().stream().collect(${dtoFieldType.canonicalText}.toMultivalueField(Enum::name,${enumQN}::getValue))"
		}
		result.dtoConstructorMapFormEntity += Function<DataResponseDTOUtil.DtoConstructorprms, String> { prms ->
			"this." + contextResponseServiceGenerator.fieldName + " = " + entityToDto(prms.entity) + ";"
		}
		// Here the entity expression is the lambda parameter e of the generated (m, e) mapper.
		result.mapperBuilderPutLines += ".put(${contextResponseServiceGenerator.dtoMetaPsiClzFQN}.${contextResponseServiceGenerator.fieldName}, (m, e) -> ${
			entityToDto(
				"e"
			)
		})"

		return result
	}
}
