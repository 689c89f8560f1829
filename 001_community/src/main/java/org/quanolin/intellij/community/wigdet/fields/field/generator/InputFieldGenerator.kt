/*
 * Builds the Java source pieces needed to add a plain string field of widget type "input" or
 * "text" to a DTO and its entity. prepareFieldCreation resolves java.lang.String in the DTO's
 * module scope. It then fills a Result with a DTO field, a DTO meta-model field and an entity
 * column, plus lambdas that later render filter, enablement, update and constructor-mapping code.
 * All inputs come from the inherited contextResponseServiceGenerator: package, field name, PSI
 * classes, meta-model name and persistence version. The two open methods let subclasses change how
 * the DTO and entity fields are written while keeping the rest of the steps.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.SearchScopeUtil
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

abstract class InputFieldGenerator(prj: Project, fieldNameLiteral: JsonStringLiteral) :
        ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    /**
     * Both widget type names map to the same string-backed field generation.
     */
    override fun fieldTypes(): List<String> = listOf(
            "input",
            "text"
    )

    override fun prepareFieldCreation() = prepareInputOrText(prj, contextResponseServiceGenerator)

    private fun prepareInputOrText(
            prj: Project,
            contextResponseServiceGenerator: ContextResponseServiceGenerator
    ): Result {
        // The DTO class must belong to a module, because the search scope below is built from it;
        // otherwise an IllegalStateException with no message is thrown.
        val module = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.dtoPsiClz)
                ?: throw IllegalStateException()
        // The scope spans the module, its parent and child modules and libraries, so the lookup by
        // name can resolve the type.
        val scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        val result = Result()
        // One String type object is shared by the DTO, meta-model and entity fields, so all three
        // declare the same type.
        val dtoFieldType = PsiType.getTypeByName("java.lang.String", prj, scp)
        // Each generated field goes into its own list on result, so the order between lists only
        // sets the order of calls to the helpers.
        generateFieldDTO(contextResponseServiceGenerator, dtoFieldType, result)
        FieldWithAnnotation().apply {
            field = getDtoMetaModelFieldBasic(
                    contextResponseServiceGenerator.dtoPsiClz,
                    contextResponseServiceGenerator.pkg,
                    contextResponseServiceGenerator.fieldName,
                    dtoFieldType
            )
        }.let(result.dtoMetaModelFields::add)
        generateFieldEntity(contextResponseServiceGenerator, dtoFieldType, result)
        // These entries are lambdas, not text: each takes a context argument when the Result is
        // rendered and passes it to the shared basic helper with the meta-model name and field
        // name.
        result.rowIndependentMeta.add {
            getRowIndependentBasicEnableFilter(
                    contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                    contextResponseServiceGenerator.fieldName, it
            )
        }
        result.rowDependentMeta.add {
            getRowDependentBasicEnabled(
                    contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                    contextResponseServiceGenerator.fieldName, it
            )
        }
        // The update snippet also gets the persistence version, unlike the filter and enablement
        // snippets.
        result.versionAwareDoUpdate.add {
            basicFieldDoUpdate(
                    contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                    contextResponseServiceGenerator.fieldName,
                    it,
                    contextResponseServiceGenerator.persistenceVersion
            )
        }
        result.dtoConstructorMapFormEntity.add {
            getDtoConstructorMapFromEntityBasic(contextResponseServiceGenerator.fieldName, it)
        }
        // Unlike the lambda lists, the mapper put line is a finished string now, since it needs
        // only the meta-model name and field name.
        result.mapperBuilderPutLines.add(
                getBasicBeanMapperPutLine(
                        contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                        contextResponseServiceGenerator.fieldName
                )
        )
        return result
    }

    open fun generateFieldEntity(
            contextResponseServiceGenerator: ContextResponseServiceGenerator,
            dtoFieldType: PsiClassType,
            result: Result
    ) {
        FieldWithAnnotation().apply {
            field = getBasicEntityField(contextResponseServiceGenerator.fieldName, dtoFieldType)
            annotations.add("@${contextResponseServiceGenerator.persistenceVersion}.Column")
        }.let(result.entityFields::add)
    }

    open fun generateFieldDTO(
            contextResponseServiceGenerator: ContextResponseServiceGenerator,
            dtoFieldType: PsiClassType,
            result: Result
    ) {
        // The annotation is fully qualified text under pkg; for example, pkg "org.example" and
        // field "title" give "@org.example.core.util.filter.SearchParameter(name = \"title\",
        // provider = org.example.core.util.filter.provider.impl.StringValueProvider.class)".
        val dtoAnnotation = "@${contextResponseServiceGenerator.pkg}.core.util.filter.SearchParameter(name = \"${contextResponseServiceGenerator.fieldName}\", provider = ${contextResponseServiceGenerator.pkg}" +
                ".core.util.filter.provider.impl.StringValueProvider.class)"
        FieldWithAnnotation().apply {
            field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
            annotations.add(dtoAnnotation)
        }.let(result.dtoFields::add)
    }
}
