/*
 * Builds the entity-side and DTO-side field for one widget field on top of
 * HiddenOrHintFieldGenerator. It keeps the parent's entity logic only when the entity extends
 * BaseEntity. Both overrides return nothing and add to the Result the caller passes in: the entity
 * override writes to entityFields and the DTO override to dtoFields. Every field created here
 * comes from getBasicDtoField, using the context's field name and the DTO field type, and has no
 * annotation set.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.wigdet.fields.field.generator.HiddenOrHintFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField

class HiddenOrHintFieldGeneratorAnySource(prj: Project, fieldNameLiteral: JsonStringLiteral) :
    HiddenOrHintFieldGenerator(prj, fieldNameLiteral) {

    override fun generateFieldEntity(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result,
    ) {
        // Only an exact true reaches the parent. False, or null if the check can return it, gets
        // one bare field instead.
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
        // The parent's DTO generation is never used here, so the DTO always gets one bare field
        // whatever the entity's base class.
        result.dtoFields.add(
            FieldWithAnnotation().apply {
                field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
            },
        )
    }
}
