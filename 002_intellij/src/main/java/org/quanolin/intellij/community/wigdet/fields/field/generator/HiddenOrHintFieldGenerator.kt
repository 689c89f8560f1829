/*
 * Builds the code-generation parts for hidden and hint fields, which share a single String field
 * named fieldName. prepareFieldCreation passes the inherited generator state to
 * prepareHiddenOrHint, which adds one DTO field with a search annotation, one DTO meta model
 * field, one Column-annotated entity field, and deferred Function callbacks for row-dependent
 * metadata, the update step and the DTO constructor. Unlike the file upload generator, it adds no
 * row-independent metadata and never edits the widget JSON.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiType
import java.util.function.Function
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil.DtoConstructorprms
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.RowDependentMetaprms
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType

/** Generates code parts for hidden or hint field. */
class HiddenOrHintFieldGenerator(prj: Project, fieldNameLiteral: JsonStringLiteral
) : AbstractVersionAwareWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    override fun fieldTypes(): List<String> {
        // Both hidden and hint type names are claimed, so one generator produces the same output
        // for either type.
        return listOf(StandardFieldType.hidden.name, StandardFieldType.hint.name)
    }

    override fun prepareFieldCreation(): Result {
        return prepareHiddenOrHint(prj, pkg, persistenceVersion, fieldName, dtoPsiClz, dtoMetaPsiClzFQN)
    }

    companion object {

        /** prepare components for hidden or hint type fields generation. */
        private fun prepareHiddenOrHint(prj: Project,
                pkg: String,
                persistenceVersion: String,
                fieldName: String,
                dtoPsiClass: PsiClass,
                dtoMetaPsiClzFQN: String): Result {
            // A DTO class outside any module cannot be given a search scope, so generation stops
            // with an exception.
            val module = ModuleUtil.findModuleForPsiElement(dtoPsiClass)
                                    ?: throw IllegalStateException()
            val scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
            val result = AbstractVersionAwareWidgetNewFieldGenerator.Result()
            val dtoFieldType = PsiType.getTypeByName("java.lang.String", prj, scp)
            // With pkg "com.ex" and fieldName "note" this yields
            // @com.ex.core.util.filter.SearchParameter(name = "note", provider =
            // com.ex.core.util.filter.provider.impl.StringValueProvider.class).
            val dtoAnnotation = (("@" + pkg + ".core.util.filter.SearchParameter(name = \"" + fieldName) + "\", provider = " + pkg) + ".core.util.filter.provider.impl.StringValueProvider.class)"
            val dtoField = FieldWithAnnotation()
            dtoField.field = getBasicDtoField(fieldName, dtoFieldType)
            dtoField.annotations.add(dtoAnnotation)
            result.dtoFields.add(dtoField)
            val dtoMetaField = FieldWithAnnotation()
            dtoMetaField.field = getDtoMetaModelFieldBasic(dtoPsiClass, pkg, fieldName, dtoFieldType)
            result.dtoMetaModelFields.add(dtoMetaField)
            val entityField = FieldWithAnnotation()
            // The entity field reuses the DTO String type, so the DTO and entity sides always
            // agree on type.
            entityField.field = getBasicEntityField(fieldName, dtoFieldType)
            entityField.annotations.add("@" + persistenceVersion + ".Column")
            result.entityFields.add(entityField)
            // The callback captures dtoMetaPsiClzFQN and fieldName now and renders text only when
            // later called with its parameter object; no row-independent callback is added for
            // these types.
            result.rowDependentMeta.add(object : Function<RowDependentMetaprms, String> {

                override fun apply(prms: RowDependentMetaprms): String {
                    return getRowDependentBasicEnabled(dtoMetaPsiClzFQN, fieldName, prms)
                }
            }
            )
            result.versionAwareDoUpdate.add(object : Function<VersionAwareServiceDoUpdateEntityDto, String> {

                override fun apply(prms: VersionAwareServiceDoUpdateEntityDto): String {
                    return basicFieldDoUpdate(dtoMetaPsiClzFQN, fieldName, prms, persistenceVersion)
                }
            }
            )
            result.dtoConstructorMapFormEntity.add(object : Function<DtoConstructorprms, String> {

                override fun apply(prms: DtoConstructorprms): String {
                    return getDtoConstructorMapFromEntityBasic(fieldName, prms)
                }
            }
            )
            // The mapper put line is built right away as plain text, unlike the callbacks above,
            // which are rendered later.
            result.mapperBuilderPutLines.add(getBasicBeanMapperPutLine(dtoMetaPsiClzFQN, fieldName))
            return result
        }
    }
}
