/*
 * Generates entity and DTO fields for a dictionary field backed by list-of-values entries, in the
 * any-source generator family. The entity override branches on whether the entity extends the base
 * entity. The DTO override, whose signature also takes a dictionary type name, appends a single
 * plain field built from the context's field name.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType

import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.wigdet.fields.field.generator.DictionaryLOVFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.PlatformDisplayName
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField

/**
 * The label describes where the values are stored, but the code below still emits only plain
 * fields when the entity does not extend the base entity.
 */
@PlatformDisplayName(name = "generate using LOV (e.g. available values will be stored in DICTIONARY_ITEM db table)")
class DictionaryLOVFieldGeneratorAnySource(prj: Project, fieldNameLiteral: JsonStringLiteral) :
    DictionaryLOVFieldGenerator(prj, fieldNameLiteral) {

    override fun generateFieldEntity(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        entityFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result
    ) {
        // The type parameter here is named entityFieldType, but it is used just as dtoFieldType is
        // in the sibling generators: it is passed either to the parent or to the plain-field
        // helper.
        if (contextResponseServiceGenerator.isEntityInheritedBaseEntity() == true) {
            super.generateFieldEntity(contextResponseServiceGenerator, entityFieldType, result)
        } else {
            result.entityFields.add(
                FieldWithAnnotation().apply {
                    field = getBasicDtoField(
                        contextResponseServiceGenerator.fieldName,
                        entityFieldType
                    )
                }
            )
        }
    }

    override fun generateFieldDTO(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result,
        iDictionaryTypeQN: String
    ) {
        // The DTO entry is built regardless of the base-entity check, and only its field is set.
        result.dtoFields.add(
            FieldWithAnnotation().apply {
                field = getBasicDtoField(
                    contextResponseServiceGenerator.fieldName,
                    dtoFieldType
                )
            }
        )
    }
}
