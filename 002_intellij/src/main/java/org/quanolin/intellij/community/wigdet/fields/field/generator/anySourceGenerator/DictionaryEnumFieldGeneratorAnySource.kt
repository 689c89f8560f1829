/*
 * Generates entity and DTO fields for a dictionary field whose available values are kept in an
 * enum, for entities from any source. The overrides follow the same pattern as the other
 * any-source generators: they reuse the parent when the entity extends the base entity and
 * otherwise add one plain field.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType

import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.wigdet.fields.field.generator.DictionaryEnumFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.PlatformDisplayName
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField

/**
 * The name string is the human-readable label attached to this generator variant through
 * PlatformDisplayName.
 */
@PlatformDisplayName(name = "generate using Enum (e.g. available values will be stored in Enum)")
class DictionaryEnumFieldGeneratorAnySource(prj: Project, fieldNameLiteral: JsonStringLiteral) :
    DictionaryEnumFieldGenerator(prj, fieldNameLiteral) {

    override fun generateFieldEntity(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result
    ) {
        // A true result hands the whole entity step to DictionaryEnumFieldGenerator. Otherwise the
        // entity receives just a field of dtoFieldType, and no enum-specific annotations are added
        // here.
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
        // The DTO field always comes from the plain helper, whichever branch the entity step took,
        // so the DTO output never depends on the base-entity check.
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
