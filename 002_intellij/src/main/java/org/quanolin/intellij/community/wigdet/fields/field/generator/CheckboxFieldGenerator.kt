/*
 * Builds the code fragments needed to add a checkbox widget field as a Boolean property across
 * generated sources. prepareFieldCreation gathers the DTO field and its search annotation, the DTO
 * meta model field, the entity column and the mapper put line into one Result. It also stores
 * deferred builders for row metadata, service updates and DTO construction. Those builders are
 * filled in later with parameters supplied by whoever consumes the Result.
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

internal class CheckboxFieldGenerator(prj: Project, fieldNameLiteral: JsonStringLiteral) : AbstractVersionAwareWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    /**
     * Only the checkbox type name is returned, so this generator handles just that one widget
     * field type.
     */
    override fun fieldTypes() = listOf(StandardFieldType.checkbox.name)

    override fun prepareFieldCreation() = prepareCheckBox(prj, pkg, persistenceVersion, fieldName, dtoPsiClz, dtoMetaPsiClzFQN)

    companion object {
        // Resolves the DTO class's module and throws a bare IllegalStateException if the class
        // belongs to no module. The run block makes the widened search scope the receiver, so
        // `this` below is that scope.
        private fun prepareCheckBox(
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
            // The boxed Boolean is resolved once in that scope and reused for the DTO, meta model
            // and entity fields, which keeps all three typed the same.
            val dtoFieldType = PsiType.getTypeByName("java.lang.Boolean", prj, this)
            result.dtoFields += FieldWithAnnotation().also {
                it.field = getBasicDtoField(fieldName, dtoFieldType)
                // For fieldName "active" and pkg "com.acme", this yields
                // @com.acme.core.util.filter.SearchParameter(name = "active", provider =
                // com.acme.core.util.filter.provider.impl.BooleanValueProvider.class).
                it.annotations += "@$pkg.core.util.filter.SearchParameter(name = \"$fieldName\", provider = $pkg.core.util.filter.provider.impl.BooleanValueProvider.class)"
            }
            result.dtoMetaModelFields += FieldWithAnnotation().also {
                it.field = getDtoMetaModelFieldBasic(dtoPsiClass, pkg, fieldName, dtoFieldType)
            }
            result.entityFields += FieldWithAnnotation().also {
                it.field = getBasicEntityField(fieldName, dtoFieldType)
                // persistenceVersion is used as a package prefix, so "jakarta.persistence" gives
                // @jakarta.persistence.Column.
                it.annotations += "@$persistenceVersion.Column"
            }
            // This Function and the three after it are stored, not invoked. For now they capture
            // only dtoMetaPsiClzFQN and fieldName; their prms arrive later when the Result is
            // consumed.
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
            // Unlike the deferred entries above, the mapper put line is built right away as a
            // finished string.
            result.mapperBuilderPutLines += getBasicBeanMapperPutLine(dtoMetaPsiClzFQN, fieldName)
            result
        }
    }
}
