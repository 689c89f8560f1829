/*
 * Builds the Java source pieces for a "multipleSelect" widget field. The DTO holds a
 * MultivalueField, and the entity stores the chosen enum constant names as one comma-separated
 * String column. prepareFieldCreation first creates an enum through createEnum, then fills a
 * Result with DTO, meta-model and entity fields. It also adds lambdas that emit filter,
 * enablement, dictionary, update and entity-to-DTO mapping code, all referring to that enum by its
 * qualified name. The write path stores constant names joined by commas. The read path splits on
 * commas, drops empty parts and maps each name back with valueOf, so the two directions match.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiType
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.JavaUtil
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.PlatformDisplayName
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicEntityField
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getDtoMetaModelFieldBasic
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowDependentBasicEnabled
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowIndependentBasicEnableFilter

@PlatformDisplayName(name = "(not recommended) Enum stored in Entity as comma separated string")
abstract class MultipleSelectFieldCommaSeparatedGenerator(prj: Project, fieldNameLiteral: JsonStringLiteral) :
        ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    /**
     * This is the only widget type handled here.
     */
    override fun fieldTypes(): List<String> = listOf(
            "multipleSelect"
    )

    override fun prepareFieldCreation() = prepareMultipleSelect(prj, contextResponseServiceGenerator)

    private fun prepareMultipleSelect(
            prj: Project,
            contextResponseServiceGenerator: ContextResponseServiceGenerator
    ): Result {
        // Used to build getter and setter names in the generated code; for example, "colors"
        // becomes getColors and setColors.
        val capitalizeFirstLetterFieldName = JavaUtil.capitalizeFirstLetter(contextResponseServiceGenerator.fieldName)
        val module = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.dtoPsiClz)
                ?: throw IllegalStateException()
        val scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        val result = Result()
        // The DTO field type is looked up by name under pkg's core.dto.multivalue package within
        // the module scope.
        val dtoFieldType = PsiType.getTypeByName(
                "${contextResponseServiceGenerator.pkg}.core.dto.multivalue.MultivalueField",
                prj,
                scp
        )
        FieldWithAnnotation().apply {
            field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
            // The SearchParameter here uses multiFieldKey with StringValueProvider rather than
            // provider, unlike the plain string field.
            annotations.add(
                    "@${contextResponseServiceGenerator.pkg}.core.util.filter.SearchParameter(name = \"${contextResponseServiceGenerator.fieldName}\", multiFieldKey = ${contextResponseServiceGenerator.pkg}" +
                            ".core.util.filter.provider.impl.StringValueProvider.class)"
            )
        }.let(result.dtoFields::add)
        FieldWithAnnotation().apply {
            field = getDtoMetaModelFieldBasic(
                    contextResponseServiceGenerator.dtoPsiClz,
                    contextResponseServiceGenerator.pkg,
                    contextResponseServiceGenerator.fieldName,
                    dtoFieldType
            )
        }.let(result.dtoMetaModelFields::add)
        // The enum is created before the entity field, because its qualified name enumQN goes into
        // the column comment and into every generated snippet below.
        val enumQN = ResponseServiceWidgetNewFieldGenerator.createEnum(
                prj,
                contextResponseServiceGenerator.fieldName,
                contextResponseServiceGenerator.dtoPsiClz,
                contextResponseServiceGenerator.entityPsiClz
        )
        // The entity field is a String, not the enum type; the annotation appends a block comment
        // that points to enumQN with @see.
        FieldWithAnnotation().apply {
            field = getBasicEntityField(
                    contextResponseServiceGenerator.fieldName,
                    PsiType.getTypeByName("java.lang.String", prj, scp)
            )
            annotations.add(
                    "@${contextResponseServiceGenerator.persistenceVersion}.Column" +
                            " /* comma separated enum keys @see $enumQN */"
            )
        }.let(result.entityFields::add)
        result.rowIndependentMeta.add {
            getRowIndependentBasicEnableFilter(
                    contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                    contextResponseServiceGenerator.fieldName, it
            )
        }
        result.rowDependentMeta.add {
            getRowDependentBasicEnabled(
                    contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                    contextResponseServiceGenerator.fieldName, it
            )
        }
        // A third row-dependent entry lists the allowed values: each enum constant's getValue is
        // used as both arguments of a SimpleDictionary, so constants with values "Red" and "Blue"
        // give two entries, ("Red","Red") and ("Blue","Blue").
        result.rowDependentMeta.add {
            """
${it.fields}.setConcreteValues(${contextResponseServiceGenerator.dtoMetaPsiClzFQN}.${contextResponseServiceGenerator.fieldName}, java.util.Arrays.stream($enumQN.values())
                .map($enumQN::getValue)
                .map(e ->  new ${contextResponseServiceGenerator.pkg}.api.data.dictionary.SimpleDictionary(e, e))
                .toList());""".trimIndent()
        }
        // The generated update runs only when the field changed; each incoming value maps through
        // getByValue to a constant, then to its name, joined with "," between and "," before and
        // after; RED and BLUE give ",RED,BLUE,".
        result.versionAwareDoUpdate.add {
            """if (${it.data}.isFieldChanged(${contextResponseServiceGenerator.dtoMetaPsiClzFQN}.${contextResponseServiceGenerator.fieldName})) {
                ${it.entity}.set$capitalizeFirstLetterFieldName(
                    ${it.data}.get$capitalizeFirstLetterFieldName().getValues()
                        .stream()
                        .map(v -> $enumQN.getByValue(v.getValue()))
                        .map(java.lang.Enum::name)
                        .collect(java.util.stream.Collectors.joining(",",",",",")); 
            }""".trimIndent()
        }
        // Returns Java expression text for a given entity variable name: a null column gives null,
        // and ",RED,BLUE," is split by Guava's Splitter with omitEmptyStrings into RED and BLUE,
        // then collected with toMultivalueField using Enum::name and the enum's getValue.
        val entityToDto = { entity: String ->
            """java.util.Optional.ofNullable($entity.get${capitalizeFirstLetterFieldName}())
                .map(el -> com.google.common.base.Splitter.on(",").trimResults().omitEmptyStrings().splitToList(el).stream()
                .map($enumQN::valueOf)
                .collect(${dtoFieldType.canonicalText}.toMultivalueField(Enum::name,$enumQN::getValue)))
            .orElse(null)"""
        }
        // The constructor mapping applies entityToDto to the entity variable name supplied by the
        // context.
        result.dtoConstructorMapFormEntity.add {
            "this.${contextResponseServiceGenerator.fieldName} = ${entityToDto(it.entity)};"
        }
        // The mapper line reuses the same expression with the lambda parameter "e", so it can be
        // built now as a finished string.
        result.mapperBuilderPutLines.add(
                ".put(${contextResponseServiceGenerator.dtoMetaPsiClzFQN}.${contextResponseServiceGenerator.fieldName}, (m, e) -> ${
                    entityToDto(
                            "e"
                    )
                })"
        )
        return result
    }
}
