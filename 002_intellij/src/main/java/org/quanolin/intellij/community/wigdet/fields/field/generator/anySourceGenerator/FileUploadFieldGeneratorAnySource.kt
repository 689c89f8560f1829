/*
 * Generates entity and DTO fields for a file-upload widget field in the any-source variant. Unlike
 * the single-field generators, each override handles two fields: the value field named by the
 * context and a companion file-id field whose name and type the caller passes in. Both fields are
 * appended to the Result in the same order on the entity and DTO sides.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.anySourceGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType

import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.wigdet.fields.field.generator.FileUploadFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField

class FileUploadFieldGeneratorAnySource(prj: Project, fieldNameLiteral: JsonStringLiteral) :
    FileUploadFieldGenerator(prj, fieldNameLiteral) {

    override fun generateFieldEntity(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result,
        fieldFileIdName: String,
        dtoFieldFileIdType: PsiClassType
    ) {
        // When the entity extends the base entity, all five arguments are forwarded untouched, so
        // the parent decides both fields. Otherwise both fields are created here as plain,
        // unannotated fields.
        if (contextResponseServiceGenerator.isEntityInheritedBaseEntity() == true) {
            super.generateFieldEntity(
                contextResponseServiceGenerator,
                dtoFieldType,
                result,
                fieldFileIdName,
                dtoFieldFileIdType
            )
        } else {
            result.entityFields.add(
                FieldWithAnnotation().apply {
                    field = getBasicDtoField(
                        contextResponseServiceGenerator.fieldName,
                        dtoFieldType
                    )
                }
            )

            // The file-id field is added second, after the main field. It uses fieldFileIdName and
            // dtoFieldFileIdType instead of the context values.
            result.entityFields.add(
                FieldWithAnnotation().apply {
                    field = getBasicDtoField(
                        fieldFileIdName,
                        dtoFieldFileIdType
                    )
                }
            )
        }
    }

    override fun generateFieldDTO(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: ResponseServiceWidgetNewFieldGenerator.Result,
        fieldFileIdName: String,
        dtoFieldFileIdType: PsiClassType
    ) {
        result.dtoFields.add(
            FieldWithAnnotation().apply {
                field = getBasicDtoField(
                    contextResponseServiceGenerator.fieldName,
                    dtoFieldType
                )
            }
        )

        // This mirrors the entity branch: the file-id DTO field follows the main one, so dtoFields
        // grows by exactly two entries per call, main field first.
        result.dtoFields.add(
            FieldWithAnnotation().apply {
                field = getBasicDtoField(
                    fieldFileIdName,
                    dtoFieldFileIdType
                )
            }
        )
    }
}
