/*
 * Generates the entity and DTO fields for a time widget field, extending TimeFieldGenerator. The
 * entity side delegates to the parent only for entities inheriting BaseEntity and otherwise adds
 * one plain field. The DTO side always adds one plain field. All output is appended to the
 * caller's Result, entityFields and dtoFields respectively, and plain fields come from
 * getBasicDtoField with the context's field name and the DTO field type.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.wigdet.fields.field.generator.TimeFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField

class TimeFieldGeneratorAnySource(prj: Project, fieldNameLiteral: JsonStringLiteral) :
    TimeFieldGenerator(prj, fieldNameLiteral) {
    override fun generateFieldEntity(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result,
    ) {
        // Comparing with true means that false, or a possible null, both fall to the plain
        // mapping, which copies the DTO field's name and type into the entity.
        if (contextResponseServiceGenerator.isEntityInheritedBaseEntity() == true) {
            super.generateFieldEntity(contextResponseServiceGenerator, dtoFieldType, result)
        } else {
            // если не наследник BaseEntity, то самый простой маппинг
            result.entityFields.add(
                FieldWithAnnotation().apply {
                    field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
                },
            )
        }
    }

    override fun generateFieldDTO(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result,
    ) {
        // No check is made here. The parent's DTO logic is bypassed for every entity.
        result.dtoFields.add(
            FieldWithAnnotation().apply {
                field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
            },
        )
    }
}
