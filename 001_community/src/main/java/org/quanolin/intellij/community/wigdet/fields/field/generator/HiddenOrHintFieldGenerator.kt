/*
 * Builds the code fragments for widget fields of type "hidden" or "hint", each producing a single
 * String property. prepareFieldCreation passes the shared context to prepareHiddenOrHint. That
 * method resolves the module scope from the DTO class, then fills one Result with a DTO field, a
 * meta-model field and an entity field, plus deferred lambdas for row-dependent metadata, doUpdate
 * and DTO-from-entity mapping, and one mapper put line. Unlike the file-upload generator, it adds
 * no companion property, registers no row-independent filter entry and does not edit the widget's
 * JSON. generateFieldDTO and generateFieldEntity are open for subclasses to replace.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import com.intellij.psi.search.GlobalSearchScope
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

abstract class HiddenOrHintFieldGenerator(
        prj: Project, fieldNameLiteral: JsonStringLiteral) : ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    /**
     * Both type names share this one generation path. Nothing below branches on which of the two
     * was matched.
     */
    override fun fieldTypes(): List<String> = listOf("hidden", "hint")

    override fun prepareFieldCreation(): Result {

        return prepareHiddenOrHint(prj, contextResponseServiceGenerator)
    }

    private fun prepareHiddenOrHint(
            prj: Project,
            contextResponseServiceGenerator: ContextResponseServiceGenerator
    ): Result {

        // When the DTO class has no module, an IllegalStateException is thrown before any Result
        // exists.
        val module: Module = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.dtoPsiClz) ?: throw IllegalStateException()

        val scp: GlobalSearchScope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)

        // generate fields

        val result = Result()

        // The property is typed as java.lang.String for both type names, resolved in the
        // module-based scope.
        val dtoFieldType: PsiClassType = PsiType.getTypeByName("java.lang.String", prj, scp)
        generateFieldDTO(contextResponseServiceGenerator, dtoFieldType, result)

        // DTO meta model
        val dtoMetaField: FieldWithAnnotation = FieldWithAnnotation()
        dtoMetaField.field = getDtoMetaModelFieldBasic(contextResponseServiceGenerator.dtoPsiClz,
                contextResponseServiceGenerator.pkg,
                contextResponseServiceGenerator.fieldName,
                dtoFieldType
        )

        result.dtoMetaModelFields.add(dtoMetaField)

        // The entity field is appended after the DTO and meta-model fields. Each goes into its own
        // Result list, so this order only matters within a list.
        generateFieldEntity(contextResponseServiceGenerator, dtoFieldType, result)

        // Only a row-dependent entry is registered. With no row-independent filter entry, these
        // fields get no filter metadata from this generator.
        result.rowDependentMeta.add { prms: FieldMetaBuilderUtil.RowDependentMetaprms ->
            getRowDependentBasicEnabled(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName, prms)
        }

        // doUpdate
        result.versionAwareDoUpdate.add { prms: VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto ->
            basicFieldDoUpdate(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName, prms, contextResponseServiceGenerator.persistenceVersion)

        }

        // Like the other entries, this lambda captures the context and runs later when the builder
        // supplies its parameter object.
        result.dtoConstructorMapFormEntity.add { e: DataResponseDTOUtil.DtoConstructorprms ->
            getDtoConstructorMapFromEntityBasic(contextResponseServiceGenerator.fieldName, e)
        }

        // The mapper put line is built immediately, not deferred.
        result.mapperBuilderPutLines.add(getBasicBeanMapperPutLine(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName))

        return result
    }

    open fun generateFieldEntity(contextResponseServiceGenerator: ContextResponseServiceGenerator,
                                    dtoFieldType: PsiClassType,
                                    result: Result) {
        val entityField: FieldWithAnnotation = FieldWithAnnotation()
        entityField.field = getBasicEntityField(contextResponseServiceGenerator.fieldName, dtoFieldType)
        entityField.annotations.add("@" + contextResponseServiceGenerator.persistenceVersion + ".Column")
        result.entityFields.add(entityField)

    }

    open fun generateFieldDTO(contextResponseServiceGenerator: ContextResponseServiceGenerator,
                                 dtoFieldType: PsiClassType,
                                 result: Result) {
        // For example, pkg "demo" and fieldName "note" yield
        // "@demo.core.util.filter.SearchParameter(name = \"note\", provider =
        // demo.core.util.filter.provider.impl.StringValueProvider.class)". The name argument is
        // always the raw field name.
        val dtoAnnotation = "@${contextResponseServiceGenerator.pkg}.core.util.filter.SearchParameter(name = \"${contextResponseServiceGenerator.fieldName}\", provider = ${contextResponseServiceGenerator.pkg}.core.util.filter.provider.impl.StringValueProvider.class)"

        val dtoField: FieldWithAnnotation = FieldWithAnnotation()
        dtoField.field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
        dtoField.annotations.add(dtoAnnotation)
        result.dtoFields.add(dtoField)
    }

}
