/*
 * Builds the entity and DTO field declarations for a checkbox widget field whose entity may come
 * from any source. Neither override returns anything: both append FieldWithAnnotation entries to
 * the shared Result, so the caller reads entityFields and dtoFields after the calls.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType

import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.wigdet.fields.field.generator.CheckboxFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField

class CheckboxFieldGeneratorAnySource(prj: Project, fieldNameLiteral: JsonStringLiteral) :
    CheckboxFieldGenerator(prj, fieldNameLiteral) {

    override fun generateFieldEntity(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result
    ) {
        // Only a result of exactly true reuses the parent's entity generation. False, or null if
        // the check can return it, falls through to a single plain field.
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
