/*
 * Produces the entity and DTO fields for a numeric widget field on top of
 * NumberOrPercentOrMoneyFieldWithDigitsGenerator. The parent's entity logic runs only when the
 * context reports an entity extending BaseEntity. Otherwise, and always for the DTO, the code
 * appends a single FieldWithAnnotation whose field comes from getBasicDtoField, with no annotation
 * set. Both methods mutate the Result passed in and return nothing.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.wigdet.fields.field.generator.NumberOrPercentOrMoneyFieldWithDigitsGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.PlatformDisplayName
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField

/**
 * The label speaks of N digits, but nothing in this class reads a digit count. The generated field
 * takes its type from dtoFieldType alone.
 */
@PlatformDisplayName(name = "double with N digits after comma in UI")
class NumberOrPercentOrMoneyFieldWithDigitsGeneratorAnySource(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : NumberOrPercentOrMoneyFieldWithDigitsGenerator(prj, fieldNameLiteral) {

    override fun generateFieldEntity(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result,
    ) {
        // Only true delegates to the parent. False, or null if the check can return it, leads to
        // the single bare field below.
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
        // The DTO field is always the bare mapping, regardless of the entity check above.
        result.dtoFields.add(
            FieldWithAnnotation().apply {
                field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
            },
        )
    }
}
