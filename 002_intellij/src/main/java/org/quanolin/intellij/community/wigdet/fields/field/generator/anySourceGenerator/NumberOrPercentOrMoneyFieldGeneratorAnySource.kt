/*
 * Produces the entity and DTO fields for a numeric widget field, delegating entity generation to
 * NumberOrPercentOrMoneyFieldGenerator only for entities that extend BaseEntity. Each call appends
 * to the shared Result from the caller. The fallback entity field and the DTO field are both built
 * by getBasicDtoField from the same name and type, so in that case the two sides match.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.wigdet.fields.field.generator.NumberOrPercentOrMoneyFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.PlatformDisplayName
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField

/**
 * Apart from this label and the parent class, the body matches the with-digits variant below. The
 * field type itself comes only from dtoFieldType, whatever the label describes.
 */
@PlatformDisplayName(name = "integer without digits after comma in UI")
class NumberOrPercentOrMoneyFieldGeneratorAnySource(prj: Project, fieldNameLiteral: JsonStringLiteral) :
    NumberOrPercentOrMoneyFieldGenerator(prj, fieldNameLiteral) {

    override fun generateFieldEntity(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result,
    ) {
        // The test is written as equality with true, so only a definite true uses the parent.
        // Every other outcome adds exactly one unannotated entity field.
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
        // The DTO side has no BaseEntity check. One plain field is appended on every call.
        result.dtoFields.add(
            FieldWithAnnotation().apply {
                field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
            },
        )
    }
}
