/*
 * Builds the code fragments for number, percent and money fields, all of which use java.lang.Long
 * for the DTO, meta-model and entity fields. prepareFieldCreation forwards the superclass state to
 * a companion function that fills a single Result. Apart from the filter annotation on the DTO
 * field, every entry comes from the shared basic helpers for filter enabling, updating, DTO
 * construction and mapper lines.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiType
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType

@PlatformDisplayName(name = "integer without digits after comma in UI")
class NumberOrPercentOrMoneyFieldGenerator(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral
) : AbstractVersionAwareWidgetNewFieldGenerator(
    prj,
    fieldNameLiteral
) {

    override fun fieldTypes(): List<String> {
        // Three field types share this generator, so they all produce identical Long-based code.
        return listOf(StandardFieldType.number.name, StandardFieldType.percent.name, StandardFieldType.money.name)
    }

    override fun prepareFieldCreation(): Result {
        return prepareNumberOrPercent(
            prj,
            pkg,
            persistenceVersion,
            fieldName,
            dtoPsiClz,
            dtoMetaPsiClzFQN
        )
    }

    companion object {
        private fun prepareNumberOrPercent(
            prj: Project,
            pkg: String,
            persistenceVersion: String,
            fieldName: String,
            dtoPsiClass: PsiClass,
            dtoMetaPsiClzFQN: String
        ): Result {
            // A DTO class with no module stops generation with an IllegalStateException, because
            // the search scope needs a module.
            val module: Module = ModuleUtil.findModuleForPsiElement(dtoPsiClass) ?: throw IllegalStateException()
            val scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
            val result = Result()
            // The one resolved Long type is reused for the DTO, meta-model and entity fields.
            val dtoFieldType = PsiType.getTypeByName(
                "java.lang.Long",
                prj,
                scp
            )

            result.dtoFields += FieldWithAnnotation().apply {
                field = getBasicDtoField(fieldName, dtoFieldType)
                // Filter input for this Long field is handled by BigDecimalValueProvider.
                annotations += "@${pkg}.core.util.filter.SearchParameter(name = \"$fieldName\", " +
                    "provider = ${pkg}.core.util.filter.provider.impl.BigDecimalValueProvider.class)"
            }

            result.dtoMetaModelFields += FieldWithAnnotation().apply {
                field = getDtoMetaModelFieldBasic(dtoPsiClass, pkg, fieldName, dtoFieldType)
            }

            result.entityFields += FieldWithAnnotation().apply {
                field = getBasicEntityField(fieldName, dtoFieldType)
                // A bare Column annotation is added, with no name or nullability attributes,
                // unlike the multi-select entity field.
                annotations += "@$persistenceVersion.Column"
            }

            result.rowIndependentMeta += { f ->
                getRowIndependentBasicEnableFilter(dtoMetaPsiClzFQN, fieldName, f)
            }

            result.rowDependentMeta += { f ->
                getRowDependentBasicEnabled(dtoMetaPsiClzFQN, fieldName, f)
            }

            // Unlike the other helpers, the update helper also receives persistenceVersion.
            result.versionAwareDoUpdate += { f ->
                basicFieldDoUpdate(dtoMetaPsiClzFQN, fieldName, f, persistenceVersion)
            }

            result.dtoConstructorMapFormEntity += { f ->
                getDtoConstructorMapFromEntityBasic(fieldName, f)
            }

            result.mapperBuilderPutLines +=
                getBasicBeanMapperPutLine(dtoMetaPsiClzFQN, fieldName)

            return result
        }
    }
}
