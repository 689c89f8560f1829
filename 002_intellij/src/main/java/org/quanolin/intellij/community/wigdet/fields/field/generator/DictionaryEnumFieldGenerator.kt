/*
 * Builds the code fragments needed to add an enum-backed field to a widget's DTO, DTO meta model,
 * entity and field-meta code. prepareFieldCreation passes the inherited generator state to
 * prepareDictionary. That method gets the enum's qualified name from createEnum and resolves it to
 * a PsiClassType within the DTO's module scope. It then fills one Result with field declarations
 * carrying annotation strings, plus lambdas that later render Java statements from a context
 * object exposing fields.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import com.intellij.psi.search.GlobalSearchScope
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType

@PlatformDisplayName(
    name = "generate using Enum (e.g. available values will be stored in Enum)",
)
class DictionaryEnumFieldGenerator(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) :
    AbstractVersionAwareWidgetNewFieldGenerator(prj, fieldNameLiteral) {
    /**
     * Lists the field types this generator declares it handles, here dictionary and radio.
     */
    override fun fieldTypes(): List<String> {
        return listOf(StandardFieldType.dictionary.name, StandardFieldType.radio.name)
    }

    override fun prepareFieldCreation(): Result {
        return prepareDictionary(
            prj,
            pkg,
            persistenceVersion,
            fieldName,
            dtoPsiClz,
            dtoMetaPsiClzFQN,
            entityPsiClz,
        )
    }

    private fun prepareDictionary(
        prj: Project,
        pkg: String,
        persistenceVersion: String,
        fieldName: String,
        dtoPsiClass: PsiClass,
        dtoMetaPsiClzFQN: String,
        entityPsiClass: PsiClass,
    ): Result {
        val result = Result()
        val enumQN = createEnum(
            prj,
            fieldName,
            dtoPsiClass,
            entityPsiClass,
        )
        // The search scope cannot be built without a module, so generation stops with an exception
        // that carries no message.
        val module = ModuleUtil.findModuleForPsiElement(dtoPsiClass) ?: throw IllegalStateException()
        val scp: GlobalSearchScope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        // The same resolved enum type is used for the DTO, meta model and entity fields, so the
        // entity holds the enum directly.
        val dtoFieldType: PsiClassType = PsiType.getTypeByName(enumQN, prj, scp)
        result.dtoFields.add(
            FieldWithAnnotation().also {
                it.field = getBasicDtoField(fieldName, dtoFieldType)
                it.annotations.add(
                    "@$pkg.core.util.filter.SearchParameter(" +
                        "name = \"$fieldName\", " +
                        "provider = $pkg.core.util.filter.provider.impl.EnumValueProvider.class)",
                )
            },
        )
        result.dtoMetaModelFields.add(
            FieldWithAnnotation().also {
                it.field = getDtoMetaModelFieldBasic(
                    dtoPsiClass,
                    pkg,
                    fieldName,
                    dtoFieldType,
                )
            },
        )
        result.entityFields.add(
            FieldWithAnnotation().also {
                it.field = getBasicEntityField(fieldName, dtoFieldType)
                // For persistenceVersion "jakarta.persistence" this renders
                // @jakarta.persistence.Enumerated(value = jakarta.persistence.EnumType.STRING), so
                // JPA stores values by enum constant name.
                it.annotations.add("@$persistenceVersion.Column")
                it.annotations.add(
                    "@$persistenceVersion.Enumerated" +
                        "(value = $persistenceVersion.EnumType.STRING)",
                )
            },
        )
        // Row-independent lambdas are rendered later against a context. With fields "fields", meta
        // "a.B_" and field "status", the second one yields fields.setEnumFilterValues(fields,
        // a.B_.status, E.values()); where E is enumQN.
        result.rowIndependentMeta.add { getRowIndependentBasicEnableFilter(dtoMetaPsiClzFQN, fieldName, it) }
        result.rowIndependentMeta.add {
            "${it.fields}.setEnumFilterValues(${it.fields}, $dtoMetaPsiClzFQN.$fieldName," +
                " $enumQN.values());"
        }
        // This is the row-dependent counterpart; unlike the filter call, its setEnumValues call
        // has no leading fields argument.
        result.rowDependentMeta.add { getRowDependentBasicEnabled(dtoMetaPsiClzFQN, fieldName, it) }
        result.rowDependentMeta.add {
            "${it.fields}.setEnumValues($dtoMetaPsiClzFQN.$fieldName, $enumQN.values());"
        }
        result.versionAwareDoUpdate.add {
            basicFieldDoUpdate(dtoMetaPsiClzFQN, fieldName, it, persistenceVersion)
        }
        result.dtoConstructorMapFormEntity.add {
            getDtoConstructorMapFromEntityBasic(
                fieldName, it,
            )
        }
        // Unlike the entries above, the mapper put line is built immediately rather than deferred
        // as a lambda.
        result.mapperBuilderPutLines.add(getBasicBeanMapperPutLine(dtoMetaPsiClzFQN, fieldName))
        return result
    }
}
