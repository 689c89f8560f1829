/*
 * Supplies the entity and DTO fields for one widget field, and decides on each call whether the
 * entity logic of the parent InputFieldGenerator applies. The decision rests on the context's
 * isEntityInheritedBaseEntity check, and the DTO side ignores that check. Output goes into the
 * caller's Result object rather than being returned, split into entityFields and dtoFields.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.wigdet.fields.field.generator.InputFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField

/**
 * Генерация поля ввода.
 *
 * @see InputFieldGenerator
 */
class InputFieldGeneratorAnySource(prj: Project, fieldNameLiteral: JsonStringLiteral) :
    InputFieldGenerator(prj, fieldNameLiteral) {
    override fun generateFieldEntity(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result,
    ) {
        // Any result other than true, including false or a possible null, skips the parent and
        // adds a field named and typed like the DTO field.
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
        // There is no branch here: the DTO field is always the bare one from getBasicDtoField and
        // never the parent's DTO output.
        result.dtoFields.add(
            FieldWithAnnotation().apply {
                field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
            },
        )
    }
}
