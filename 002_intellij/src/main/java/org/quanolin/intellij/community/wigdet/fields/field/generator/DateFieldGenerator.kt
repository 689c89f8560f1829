/*
 * Collects what is needed to add a date widget field, typed as java.time.LocalDateTime, to the
 * DTO, the DTO meta model and the entity. The search annotation on the DTO field names a date
 * value provider. Code that depends on later context is not produced here. Row metadata, the
 * service update step and the DTO-from-entity mapping are kept as Functions inside the returned
 * Result and evaluated by its consumer. The mapper put line is produced eagerly.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiType
import java.util.function.Function
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType

internal class DateFieldGenerator(prj: Project, fieldNameLiteral: JsonStringLiteral) : AbstractVersionAwareWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    /**
     * Just the date type name is claimed here; date-time variants are not included.
     */
    override fun fieldTypes() = listOf(StandardFieldType.date.name)

    override fun prepareFieldCreation() = prepareDate(prj, pkg, persistenceVersion, fieldName, dtoPsiClz, dtoMetaPsiClzFQN)

    companion object {
        // The search scope spans the DTO class's module and its parents, children and libraries. A
        // DTO class outside any module stops generation with IllegalStateException.
        private fun prepareDate(
            prj: Project,
            pkg: String,
            persistenceVersion: String,
            fieldName: String,
            dtoPsiClass: PsiClass,
            dtoMetaPsiClzFQN: String,
        ) = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(
            ModuleUtil.findModuleForPsiElement(dtoPsiClass) ?: throw IllegalStateException(),
            prj
        ).run {
            val result = Result()
            // LocalDateTime is looked up by name in the scope receiver and is shared by the DTO,
            // meta model and entity fields.
            val dtoFieldType = PsiType.getTypeByName("java.time.LocalDateTime", prj, this)
            // The annotation text is built once, before use. With fieldName "birthDate" and pkg
            // "com.acme", it reads @com.acme.core.util.filter.SearchParameter(name = "birthDate",
            // provider = com.acme.core.util.filter.provider.impl.DateValueProvider.class).
            val dtoAnnotation = "@$pkg.core.util.filter.SearchParameter(name = \"$fieldName\", provider = $pkg.core.util.filter.provider.impl.DateValueProvider.class)"
            result.dtoFields += FieldWithAnnotation().also {
                it.field = getBasicDtoField(fieldName, dtoFieldType)
                it.annotations += dtoAnnotation
            }
            result.dtoMetaModelFields += FieldWithAnnotation().also {
                it.field = getDtoMetaModelFieldBasic(dtoPsiClass, pkg, fieldName, dtoFieldType)
            }
            result.entityFields += FieldWithAnnotation().also {
                // The entity field takes the same resolved type as the DTO field, with a Column
                // annotation placed under the persistenceVersion package.
                it.field = getBasicEntityField(fieldName, dtoFieldType)
                it.annotations += "@$persistenceVersion.Column"
            }
            // Each Function registered from here on defers its string until the caller supplies
            // prms. Only the field name and the meta class name are bound now.
            result.rowIndependentMeta += Function<FieldMetaBuilderUtil.RowIndependentMetaprms, String> { prms ->
                getRowIndependentBasicEnableFilter(dtoMetaPsiClzFQN, fieldName, prms)
            }
            result.rowDependentMeta += Function<FieldMetaBuilderUtil.RowDependentMetaprms, String> { prms ->
                getRowDependentBasicEnabled(dtoMetaPsiClzFQN, fieldName, prms)
            }
            result.versionAwareDoUpdate += Function<VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto, String> { prms ->
                basicFieldDoUpdate(dtoMetaPsiClzFQN, fieldName, prms, persistenceVersion)
            }
            result.dtoConstructorMapFormEntity += Function<DataResponseDTOUtil.DtoConstructorprms, String> { prms ->
                getDtoConstructorMapFromEntityBasic(fieldName, prms)
            }
            result.mapperBuilderPutLines += getBasicBeanMapperPutLine(dtoMetaPsiClzFQN, fieldName)
            // The populated Result is the last expression of run and so becomes the return value
            // of prepareDate.
            result
        }
    }
}
