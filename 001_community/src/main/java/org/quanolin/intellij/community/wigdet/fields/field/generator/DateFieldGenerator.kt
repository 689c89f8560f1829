/*
 * Prepares all generated pieces for a field whose JSON type is "date" and holds them in one
 * Result. It finds the module of the DTO class, resolves java.time.LocalDateTime in that module's
 * scope, and uses that one type for the DTO, meta-model and entity fields. Entries that depend on
 * later data are stored as Function lambdas. Each lambda captures the context and runs later, when
 * a builder passes in its own prms object. Subclasses can change the DTO and entity output by
 * overriding the two open hooks.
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
 * Abstract generator for date fields. Subclasses inherit prepareFieldCreation and may override
 * generateFieldEntity and generateFieldDTO to change the annotations or add extra entries to the
 * Result.
 */
abstract class DateFieldGenerator(prj: Project, fieldNameLiteral: JsonStringLiteral) : ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {
    /**
     * The generator answers only to the single type name "date".
     */
    override fun fieldTypes(): List<String> {
        return listOf("date")
    }

    /**
     * Passes the inherited prj and contextResponseServiceGenerator to the private builder, so each
     * call returns a fresh Result.
     */
    override fun prepareFieldCreation(): Result = prepareDate(prj, contextResponseServiceGenerator)
    private fun prepareDate(
        prj: Project,
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
    ): Result {
        // The DTO class must belong to a module. If it does not, this throws IllegalStateException
        // with no message, before anything is added to the Result.
        val module = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.dtoPsiClz)
            ?: throw IllegalStateException()
        // The scope also covers parent modules, child modules and libraries, so the type name
        // below can resolve against the JDK or library classes that the module can see.
        val scp: GlobalSearchScope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        val result = Result()

        // This LocalDateTime type is shared by the DTO field, the meta-model field and the entity
        // field, so all three carry the same Java type.
        val dtoFieldType: PsiClassType = PsiType.getTypeByName("java.time.LocalDateTime", prj, scp)
        // The DTO field is added before the meta-model and entity entries. Each list in Result
        // keeps the order in which entries are added.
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
        // The row-independent and row-dependent meta entries are deferred. They take the meta
        // class FQN and field name from the context now, and the prms object only when a builder
        // applies them.
        result.rowIndependentMeta.add(Function { prms: FieldMetaBuilderUtil.RowIndependentMetaprms ->
            getRowIndependentBasicEnableFilter(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName, prms)
        })
        result.rowDependentMeta.add(Function { prms: FieldMetaBuilderUtil.RowDependentMetaprms ->
            getRowDependentBasicEnabled(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName, prms)
        })
        // The update step also receives persistenceVersion, the same prefix that the entity hook
        // uses for its Column annotation.
        result.versionAwareDoUpdate.add(Function { prms: VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto ->
            basicFieldDoUpdate(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName,
                prms,
                contextResponseServiceGenerator.persistenceVersion
            )
        })
        // Maps the entity value into the DTO constructor using only the field name and the prms
        // supplied at call time.
        result.dtoConstructorMapFormEntity.add(Function { prms: DataResponseDTOUtil.DtoConstructorprms ->
            getDtoConstructorMapFromEntityBasic(contextResponseServiceGenerator.fieldName, prms)
        })
        // Unlike the Function entries above, the mapper put line is built right away from the meta
        // FQN and the field name.
        result.mapperBuilderPutLines.add(getBasicBeanMapperPutLine(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName))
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
        // With pkg com.example and fieldName birthDate, this gives
        // @com.example.core.util.filter.SearchParameter(name = "birthDate", provider =
        // com.example.core.util.filter.provider.impl.DateValueProvider.class). The name attribute
        // is the raw field name, wrapped in quotes.
        val dtoAnnotation = "@${contextResponseServiceGenerator.pkg}.core.util.filter.SearchParameter(name = \"" +
            contextResponseServiceGenerator.fieldName +
            "\", provider = " + contextResponseServiceGenerator.pkg + ".core.util.filter.provider.impl.DateValueProvider.class)"
        result.dtoFields.add(
            FieldWithAnnotation().apply {
                field =
                    getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
                annotations.add(
                    dtoAnnotation
                )
            }
        )
    }
}
