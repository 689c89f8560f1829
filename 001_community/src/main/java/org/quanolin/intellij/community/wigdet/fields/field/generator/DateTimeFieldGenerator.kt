/*
 * Prepares the generated pieces for fields whose JSON type is "dateTime" or "dateTimeWithSeconds",
 * and collects them into one Result. It follows the same steps as the date generator: find the
 * DTO's module, resolve java.time.LocalDateTime in a wide search scope, then add the DTO,
 * meta-model and entity fields plus deferred meta, update and constructor lambdas. The only
 * difference in output is the search provider, which is DateTimeValueProvider here. Both type
 * names produce exactly the same pieces, because nothing below checks which one matched.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import com.intellij.psi.search.GlobalSearchScope
import java.util.function.Function
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.basicFieldDoUpdate
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicBeanMapperPutLine
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicEntityField
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getDtoConstructorMapFromEntityBasic
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getDtoMetaModelFieldBasic
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowDependentBasicEnabled
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowIndependentBasicEnableFilter

/**
 * Abstract generator shared by both date-time variants. Subclasses may override the two open hooks
 * to change the DTO or entity output.
 */
abstract class DateTimeFieldGenerator(prj: Project, fieldNameLiteral: JsonStringLiteral) :
    ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {
    override fun fieldTypes(): List<String> {
        // Both names map to this generator. The "WithSeconds" variant gets no different handling
        // in the code below.
        return listOf("dateTime", "dateTimeWithSeconds")
    }

    /**
     * Delegates to the private builder with the inherited project and context. Each call builds a
     * new Result.
     */
    override fun prepareFieldCreation(): Result = prepareDateTime(prj, contextResponseServiceGenerator)
    private fun prepareDateTime(
        prj: Project,
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
    ): Result {
        // If the DTO class has no module, this throws IllegalStateException before any entry is
        // created.
        val module = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.dtoPsiClz)
            ?: throw IllegalStateException()
        // The scope covers the module, its parents, its children and libraries, so LocalDateTime
        // can resolve from what the module can see.
        val scp: GlobalSearchScope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        val result = Result()

        // One resolved type feeds the DTO, meta-model and entity fields, so they stay consistent.
        val dtoFieldType: PsiClassType = PsiType.getTypeByName("java.time.LocalDateTime", prj, scp)
        // The DTO field goes in first. The order of entries in each Result list follows the order
        // of these calls.
        generateFieldDTO(contextResponseServiceGenerator, dtoFieldType, result)

        result.dtoMetaModelFields.add(
            FieldWithAnnotation().apply {
                field =
                    getDtoMetaModelFieldBasic(
                        contextResponseServiceGenerator.dtoPsiClz,
                        contextResponseServiceGenerator.pkg,
                        contextResponseServiceGenerator.fieldName,
                        dtoFieldType
                    )
            }
        )

        generateFieldEntity(contextResponseServiceGenerator, dtoFieldType, result)
        // These entries are stored as functions. They capture the meta class FQN and the field
        // name now, and get their prms only when a later builder runs them.
        result.rowIndependentMeta.add(
            Function { prms: FieldMetaBuilderUtil.RowIndependentMetaprms ->
                getRowIndependentBasicEnableFilter(
                    contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                    contextResponseServiceGenerator.fieldName,
                    prms
                )
            })
        result.rowDependentMeta.add(
            Function { prms: FieldMetaBuilderUtil.RowDependentMetaprms ->
                getRowDependentBasicEnabled(
                    contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                    contextResponseServiceGenerator.fieldName,
                    prms
                )
            })
        // The update lambda also carries persistenceVersion, which is the same prefix used for the
        // entity's Column annotation.
        result.versionAwareDoUpdate.add(
            Function { prms: VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto ->
                basicFieldDoUpdate(
                    contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                    contextResponseServiceGenerator.fieldName,
                    prms,
                    contextResponseServiceGenerator.persistenceVersion
                )
            }
        )
        // The constructor mapping needs only the field name and the prms passed in when it runs.
        result.dtoConstructorMapFormEntity.add(
            Function { prms: DataResponseDTOUtil.DtoConstructorprms ->
                getDtoConstructorMapFromEntityBasic(
                    contextResponseServiceGenerator.fieldName,
                    prms
                )
            }
        )
        // The mapper put line is a plain value computed immediately, not a deferred function.
        result.mapperBuilderPutLines.add(
            getBasicBeanMapperPutLine(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName
            )
        )
        return result
    }
    open fun generateFieldEntity(contextResponseServiceGenerator: ContextResponseServiceGenerator, dtoFieldType: PsiClassType, result: Result) {
        result.entityFields.add(
            FieldWithAnnotation().apply {
                field =
                    getBasicEntityField(contextResponseServiceGenerator.fieldName, dtoFieldType)
                annotations.add(
                    "@${contextResponseServiceGenerator.persistenceVersion}.Column"
                )
            }
        )
    }
    open fun generateFieldDTO(contextResponseServiceGenerator: ContextResponseServiceGenerator, dtoFieldType: PsiClassType, result: Result) {
        result.dtoFields.add(
            FieldWithAnnotation().apply {
                field =
                    getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
                annotations.add(
                    "@${contextResponseServiceGenerator.pkg}.core.util.filter.SearchParameter(name = \"" +
                        contextResponseServiceGenerator.fieldName +
                        "\", provider = " +
                        "${contextResponseServiceGenerator.pkg}.core.util.filter.provider.impl.DateTimeValueProvider.class)"
                )
            })
    }
}
