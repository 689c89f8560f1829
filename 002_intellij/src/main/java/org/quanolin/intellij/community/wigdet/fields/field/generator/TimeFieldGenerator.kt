/*
 * Generates the code fragments for a "date" widget field backed by java.time.LocalDateTime, using
 * the context supplied by ResponseServiceWidgetNewFieldGenerator. prepareFieldCreation first
 * checks that the TimeValueProvider class exists under the context package. If it is missing, it
 * returns a Result carrying only a message. Otherwise prepareTime fills one Result with several
 * pieces: a DTO field, a meta-model field and an entity column, plus deferred builders for filter
 * and enabled metadata, doUpdate, DTO-from-entity mapping and a mapper put line. The DTO and
 * entity parts go through open hooks that subclasses may override.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import java.util.function.Function
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.JavaUtil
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

abstract class TimeFieldGenerator(prj: Project, fieldNameLiteral: JsonStringLiteral) : ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {
    /**
     * The only field type this generator handles.
     */
    override fun fieldTypes(): List<String> {
        return listOf("date")
    }

    /**
     * This is a suffix appended to the context package; for pkg "org.demo" it gives
     * "org.demo.core.util.filter.provider.impl.TimeValueProvider".
     */
    private val timeValueProviderFqn = ".core.util.filter.provider.impl.TimeValueProvider"

    override fun prepareFieldCreation(): Result {
        // Looks up the class in the context module's project sources and libraries; the same class
        // is later named as the filter provider in the DTO annotation.
        val hasTimeValueProvider = JavaUtil.hasClassInProjectAndLibrariesByFqn(prj, contextResponseServiceGenerator.module, contextResponseServiceGenerator.pkg + timeValueProviderFqn)
        return if (hasTimeValueProvider) {
            prepareTime(prj, contextResponseServiceGenerator)
        } else {
            // No fields are added to this Result; only the message is set.
            Result().apply {
                this.msgIfNotNeedFenerate = "To use this feature, QUANOLIN version 2.0.13 or higher is required."
            }
        }
    }

    private fun prepareTime(prj: Project, contextResponseServiceGenerator: ContextResponseServiceGenerator): Result {
        // The scope comes from the module that contains the DTO class, extended by its parents,
        // children and libraries; an IllegalStateException is thrown when no module is found for
        // that class.
        val scp = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.dtoPsiClz)
            ?.let { SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(it, prj) }
                ?: throw IllegalStateException()
        val result = Result()
        // One resolved type is shared by the DTO, meta-model and entity fields, so all of them use
        // the same LocalDateTime type.
        val dtoFieldType = PsiType.getTypeByName("java.time.LocalDateTime", prj, scp)
        generateFieldDTO(contextResponseServiceGenerator, dtoFieldType, result)
        result.dtoMetaModelFields.add(FieldWithAnnotation().apply {
            field = getDtoMetaModelFieldBasic(contextResponseServiceGenerator.dtoPsiClz, contextResponseServiceGenerator.pkg, contextResponseServiceGenerator.fieldName, dtoFieldType)
        })

        generateFieldEntity(contextResponseServiceGenerator, dtoFieldType, result)

        // The metadata entries are Functions that capture the meta FQN and field name now and
        // receive their parameter objects later, from whoever builds the metadata.
        result.rowIndependentMeta.add(Function { prms: FieldMetaBuilderUtil.RowIndependentMetaprms ->
            getRowIndependentBasicEnableFilter(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName, prms)
        })
        result.rowDependentMeta.add(Function { prms: FieldMetaBuilderUtil.RowDependentMetaprms ->
            getRowDependentBasicEnabled(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName, prms)
        })
        // The persistence version is captured with the field, so the generated update code targets
        // the same persistence package as the entity's Column annotation.
        result.versionAwareDoUpdate.add(Function { prms: VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto ->
            basicFieldDoUpdate(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName, prms, contextResponseServiceGenerator.persistenceVersion)
        })
        result.dtoConstructorMapFormEntity.add(Function { prms: DataResponseDTOUtil.DtoConstructorprms -> getDtoConstructorMapFromEntityBasic(contextResponseServiceGenerator.fieldName, prms) })
        // Unlike the entries above, the mapper put line is computed immediately as a value, not
        // deferred as a Function.
        result.mapperBuilderPutLines.add(getBasicBeanMapperPutLine(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName))
        return result
    }

    open fun generateFieldEntity(contextResponseServiceGenerator: ContextResponseServiceGenerator, dtoFieldType: PsiClassType, result: Result) {
        result.entityFields.add(FieldWithAnnotation().apply {
            field = getBasicEntityField(contextResponseServiceGenerator.fieldName, dtoFieldType)
            // persistenceVersion is used as the qualifying prefix, giving
            // "@<persistenceVersion>.Column".
            annotations.add("@${contextResponseServiceGenerator.persistenceVersion}.Column")
        })
    }

    open fun generateFieldDTO(contextResponseServiceGenerator: ContextResponseServiceGenerator, dtoFieldType: PsiClassType, result: Result) {
        // Example: pkg "org.demo" and fieldName "createdAt" give
        // @org.demo.core.util.filter.SearchParameter(name = "createdAt", provider =
        // org.demo.core.util.filter.provider.impl.TimeValueProvider.class). The ".class" form is
        // Java syntax for the generated source.
        val dtoAnnotation = "@${contextResponseServiceGenerator.pkg}.core.util.filter.SearchParameter(name = \"${contextResponseServiceGenerator.fieldName}\", provider = ${contextResponseServiceGenerator.pkg}.core.util.filter.provider.impl.TimeValueProvider.class)"
        result.dtoFields.add(FieldWithAnnotation().apply {
            field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
            annotations.add(dtoAnnotation)
        })
    }

}
