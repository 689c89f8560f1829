/*
 * Prepares the sources for a date-time widget field, covering both the plain and the with-seconds
 * variants through one shared routine. The field is typed java.time.LocalDateTime in the DTO, the
 * DTO meta model and the entity. Its filter annotation points at a date-time value provider.
 * Everything is collected into a Result: some entries are ready strings, while others are
 * Functions that render code later from parameters the consumer provides.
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

internal class DateTimeFieldGenerator(prj: Project, fieldNameLiteral: JsonStringLiteral) : AbstractVersionAwareWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    /**
     * Both names map to this one generator, so dateTime and dateTimeWithSeconds fields get
     * identical generated code.
     */
    override fun fieldTypes() = listOf(StandardFieldType.dateTime.name, StandardFieldType.dateTimeWithSeconds.name)

    override fun prepareFieldCreation() = prepareDateTime(prj, pkg, persistenceVersion, fieldName, dtoPsiClz, dtoMetaPsiClzFQN)

    companion object {
        // The meta class name is accepted as nullable here and is passed unchanged to every helper
        // that takes it. A missing module for the DTO class raises IllegalStateException before
        // any fragment is built.
        private fun prepareDateTime(
            prj: Project,
            pkg: String,
            persistenceVersion: String,
            fieldName: String,
            dtoPsiClass: PsiClass,
            dtoMetaPsiClzFQN: String?,
        ) = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(
            ModuleUtil.findModuleForPsiElement(dtoPsiClass) ?: throw IllegalStateException(),
            prj
        ).run {
            val result = Result()
            // The scope from run is the receiver used to resolve LocalDateTime, and that one type
            // is applied to all three generated fields.
            val dtoFieldType = PsiType.getTypeByName("java.time.LocalDateTime", prj, this)
            result.dtoFields += FieldWithAnnotation().also {
                it.field = getBasicDtoField(fieldName, dtoFieldType)
                // For fieldName "createdAt" and pkg "com.acme", the result is
                // @com.acme.core.util.filter.SearchParameter(name = "createdAt", provider =
                // com.acme.core.util.filter.provider.impl.DateTimeValueProvider.class).
                it.annotations += "@$pkg.core.util.filter.SearchParameter(name = \"$fieldName\", provider = $pkg.core.util.filter.provider.impl.DateTimeValueProvider.class)"
            }
            result.dtoMetaModelFields += FieldWithAnnotation().also {
                it.field = getDtoMetaModelFieldBasic(dtoPsiClass, pkg, fieldName, dtoFieldType)
            }
            result.entityFields += FieldWithAnnotation().also {
                it.field = getBasicEntityField(fieldName, dtoFieldType)
                it.annotations += "@$persistenceVersion.Column"
            }
            // Row-independent metadata is registered as a lambda. It yields its filter-enabling
            // code only once prms are passed in.
            result.rowIndependentMeta += Function<FieldMetaBuilderUtil.RowIndependentMetaprms, String> { prms ->
                getRowIndependentBasicEnableFilter(dtoMetaPsiClzFQN, fieldName, prms)
            }
            result.rowDependentMeta += Function<FieldMetaBuilderUtil.RowDependentMetaprms, String> { prms ->
                getRowDependentBasicEnabled(dtoMetaPsiClzFQN, fieldName, prms)
            }
            // The update step captures persistenceVersion in addition to the field and meta class
            // names.
            result.versionAwareDoUpdate += Function<VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto, String> { prms ->
                basicFieldDoUpdate(dtoMetaPsiClzFQN, fieldName, prms, persistenceVersion)
            }
            result.dtoConstructorMapFormEntity += Function<DataResponseDTOUtil.DtoConstructorprms, String> { prms ->
                getDtoConstructorMapFromEntityBasic(fieldName, prms)
            }
            // The put line is computed immediately from the meta class name and the field name,
            // and is appended as plain text.
            result.mapperBuilderPutLines += getBasicBeanMapperPutLine(dtoMetaPsiClzFQN, fieldName)
            result
        }
    }
}
