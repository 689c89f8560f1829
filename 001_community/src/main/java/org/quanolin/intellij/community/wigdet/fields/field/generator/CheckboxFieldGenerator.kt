/*
 * Builds the code pieces for a new "checkbox" field, typed java.lang.Boolean, into a Result. The
 * pieces are a DTO field with a search annotation, a DTO metamodel field and an entity column
 * field. It also adds lambdas for row-independent and row-dependent meta, a versioned update, DTO
 * constructor mapping and a mapper put line. The lambdas are not run here: they capture the
 * generator context and run later, when whatever consumes the Result passes in its parameter
 * objects. Subclasses can replace the entity and DTO fields through the two open hooks, while the
 * other pieces stay fixed.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicBeanMapperPutLine
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicEntityField
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getDtoConstructorMapFromEntityBasic
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getDtoMetaModelFieldBasic
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowDependentBasicEnabled
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowIndependentBasicEnableFilter
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.basicFieldDoUpdate

abstract class CheckboxFieldGenerator(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {
    /**
     * The widget field type this generator serves.
     */
    override fun fieldTypes(): List<String> = listOf("checkbox")

    /**
     * Uses the prj and contextResponseServiceGenerator inherited from the base generator.
     */
    override fun prepareFieldCreation(): Result {
        return prepareCheckBox(prj, contextResponseServiceGenerator)
    }

    private fun prepareCheckBox(
        prj: Project,
        contextResponseServiceGenerator: ContextResponseServiceGenerator
    ): Result {
        // The scope is the DTO class's module together with its parents, children and libraries.
        // If the DTO class belongs to no module, this throws an IllegalStateException with no
        // message.
        val scp = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.dtoPsiClz)?.let {
            SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(
                it, prj
            )
        } ?: throw IllegalStateException()
        val result = Result()

        // One Boolean type is shared by the DTO, metamodel and entity fields, so all three are
        // declared with the same type.
        val dtoFieldType = PsiType.getTypeByName("java.lang.Boolean", prj, scp)
        // The DTO field is built through the overridable hook, so a subclass can change it without
        // touching the other pieces.
        generateFieldDTO(contextResponseServiceGenerator, dtoFieldType, result)

        val fieldWithAnnotation = FieldWithAnnotation()
        // The metamodel field is built from the DTO class, the package and the field name, with
        // the same Boolean type.
        fieldWithAnnotation.field = getDtoMetaModelFieldBasic(
            contextResponseServiceGenerator.dtoPsiClz,
            contextResponseServiceGenerator.pkg,
            contextResponseServiceGenerator.fieldName,
            dtoFieldType
        )

        result.dtoMetaModelFields.add(fieldWithAnnotation)

        // The entity field goes through its own hook and uses the same Boolean type.
        generateFieldEntity(contextResponseServiceGenerator, dtoFieldType, result)
        // The filter meta, enabled meta, update and constructor mapping below are deferred lambdas
        // that close over the context; each runs only when a consumer supplies its prms.
        result.rowIndependentMeta.add { prms: FieldMetaBuilderUtil.RowIndependentMetaprms ->
            getRowIndependentBasicEnableFilter(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName,
                prms
            )
        }
        result.rowDependentMeta.add { prms: FieldMetaBuilderUtil.RowDependentMetaprms ->
            getRowDependentBasicEnabled(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName, prms
            )
        }
        // Unlike the other lambdas, the update also passes the persistence version from the
        // context.
        result.versionAwareDoUpdate.add { prms: VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto ->
            basicFieldDoUpdate(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName, prms,
                contextResponseServiceGenerator.persistenceVersion
            )
        }
        result.dtoConstructorMapFormEntity.add { prms: DataResponseDTOUtil.DtoConstructorprms ->
            getDtoConstructorMapFromEntityBasic(contextResponseServiceGenerator.fieldName, prms)
        }
        // The mapper put line is computed right away as a value, unlike the deferred lambdas
        // above.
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
        val fieldWithAnnotation = FieldWithAnnotation()
        fieldWithAnnotation.field = getBasicEntityField(contextResponseServiceGenerator.fieldName, dtoFieldType)
        fieldWithAnnotation.annotations.add("@" + contextResponseServiceGenerator.persistenceVersion + ".Column")
        result.entityFields.add(fieldWithAnnotation)
    }

    /**
     * By default the DTO gets a plain field plus a SearchParameter annotation whose provider is
     * BooleanValueProvider. Both class names are built from the context's pkg.
     */
    open fun generateFieldDTO(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: Result
    ) {
        val fieldWithAnnotation = FieldWithAnnotation()
        fieldWithAnnotation.field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
        // With pkg "org.quanolin" and field "active" this gives
        // @org.quanolin.core.util.filter.SearchParameter(name = "active", provider =
        // org.quanolin.core.util.filter.provider.impl.BooleanValueProvider.class).
        fieldWithAnnotation.annotations.add(
            ("@" + contextResponseServiceGenerator.pkg
                    + ".core.util.filter.SearchParameter(name = \"" + contextResponseServiceGenerator.fieldName + "\", "
                    + "provider = "
                    + contextResponseServiceGenerator.pkg + ".core.util.filter.provider.impl.BooleanValueProvider.class"
                    + ")")
        )
        result.dtoFields.add(fieldWithAnnotation)
    }
}
