/*
 * Supplies the entity and DTO fields for a date-time widget field in the any-source family of
 * generators. Each call adds entries to the lists held by the passed Result. Calling both
 * overrides on one Result therefore yields one DTO field plus either one plain entity field or
 * whatever the parent adds.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType

import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.wigdet.fields.field.generator.DateTimeFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField

class DateTimeFieldGeneratorAnySource(prj: Project, fieldNameLiteral: JsonStringLiteral) :
    DateTimeFieldGenerator(prj, fieldNameLiteral) {

    override fun generateFieldEntity(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result
    ) {
        // Anything other than true from the base-entity check skips the parent's logic entirely
        // and takes the plain-field branch.
        if (contextResponseServiceGenerator.isEntityInheritedBaseEntity() == true) {
            super.generateFieldEntity(contextResponseServiceGenerator, dtoFieldType, result)
        } else {
            result.entityFields.add(
                FieldWithAnnotation().apply {
                    field = getBasicDtoField(
                        contextResponseServiceGenerator.fieldName,
                        dtoFieldType
                    )
                }
            )
        }
    }

    /**
     * The DTO side has no branch. It always adds exactly one field, named after the context's
     * fieldName, typed with dtoFieldType and with no annotations set.
     */
    override fun generateFieldDTO(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result
    ) {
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
