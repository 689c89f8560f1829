/*
 * Generates the field declarations for a date widget field when the entity is not tied to one
 * source. The entity step chooses between the inherited generator and a bare field, while the DTO
 * step always appends one bare field; both write into the given Result.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType

import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.wigdet.fields.field.generator.DateFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField

class DateFieldGeneratorAnySource(prj: Project, fieldNameLiteral: JsonStringLiteral) :
    DateFieldGenerator(prj, fieldNameLiteral) {

    override fun generateFieldEntity(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result
    ) {
        // In the base-entity case, result gets whatever the parent DateFieldGenerator adds. Any
        // outcome of the check other than true yields one unannotated field instead.
        if (contextResponseServiceGenerator.isEntityInheritedBaseEntity() == true) {
            super.generateFieldEntity(contextResponseServiceGenerator, dtoFieldType, result)
        } else {
            result.entityFields.add(
                FieldWithAnnotation().apply {
                    // The entity field is built by the same helper, from the same name and type,
                    // as the DTO field below, so both sides end up with one matching name and
                    // type.
                    field = getBasicDtoField(
                        contextResponseServiceGenerator.fieldName,
                        dtoFieldType
                    )
                }
            )
        }
    }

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
