/*
 * Builds the code fragments for a dictionary field whose DTO value is a String and whose entity
 * value is the target package's LOV type, rather than a Java enum type. prepareDictionary still
 * calls createEnum, but the returned name is used only as the dictionary type. That name goes into
 * the @AdministeredDictionary annotation and the meta calls. The resulting Result is shaped like
 * the enum generator's: field declarations with annotation strings, plus lambdas that render Java
 * statements against a context's fields.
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
import org.quanolin.intellij.community.common.util.camelToUpperSnakeCase

@PlatformDisplayName(
    name = "generate using LOV (e.g. available values will be stored in DICTIONARY_ITEM db table)",
)
class DictionaryLOVFieldGenerator(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) :
    AbstractVersionAwareWidgetNewFieldGenerator(prj, fieldNameLiteral) {
    /**
     * Returns no field types, unlike the enum generator, which lists dictionary and radio.
     */
    override fun fieldTypes(): List<String> {
        return emptyList()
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
        // The shared helper is reached here through the base class name.
        val enumQN = AbstractVersionAwareWidgetNewFieldGenerator.createEnum(
            prj,
            fieldName,
            dtoPsiClass,
            entityPsiClass,
        )
        // Generation halts with a message-less exception when the DTO class belongs to no module,
        // because the scope below needs one.
        val module = ModuleUtil.findModuleForPsiElement(dtoPsiClass) ?: throw IllegalStateException()
        val scp: GlobalSearchScope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        // The DTO and meta model carry a plain string value while the entity holds an LOV
        // instance, so the two sides get different types.
        val dtoFieldType: PsiClassType = PsiType.getTypeByName("java.lang.String", prj, scp)
        val entityFieldType: PsiClassType = PsiType.getTypeByName("$pkg.api.data.dictionary.LOV", prj, scp)
        val projectLevelDictionaryAnnotationQN = "@AdministeredDictionary"
        val iDictionaryTypeQN = enumQN
        result.dtoFields.add(
            FieldWithAnnotation().also {
                it.field = getBasicDtoField(fieldName, dtoFieldType)
                fieldName.camelToUpperSnakeCase()
                // With enumQN "a.Color" this yields @AdministeredDictionary(a.Color). The
                // annotation name itself is unqualified, so the generated file must be able to
                // resolve that simple name.
                it.annotations.add("$projectLevelDictionaryAnnotationQN(${iDictionaryTypeQN})")
                it.annotations.add(
                    "@$pkg.core.util.filter.SearchParameter(" +
                        "name = \"$fieldName\", " +
                        "provider = $pkg.core.util.filter.provider.impl.LovValueProvider.class)",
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
                // There is no @Enumerated here because the column maps the LOV type, not an enum.
                it.field = getBasicEntityField(fieldName, entityFieldType)
                it.annotations.add("@$persistenceVersion.Column")
            },
        )
        result.rowIndependentMeta.add { getRowIndependentBasicEnableFilter(dtoMetaPsiClzFQN, fieldName, it) }
        // The dictionary type is inserted as is. For example, field "color" with meta "a.B_" and
        // enumQN "a.Color" renders fields.setAllFilterValuesByLovType(a.B_.color, a.Color);.
        result.rowIndependentMeta.add {
            "${it.fields}.setAllFilterValuesByLovType($dtoMetaPsiClzFQN.$fieldName, $iDictionaryTypeQN);"
        }
        result.rowDependentMeta.add { getRowDependentBasicEnabled(dtoMetaPsiClzFQN, fieldName, it) }
        // The row-dependent meta passes the same dictionary type as the filter call above, through
        // setDictionaryTypeWithAllValues.
        result.rowDependentMeta.add {
            "${it.fields}.setDictionaryTypeWithAllValues(" +
                "$dtoMetaPsiClzFQN.$fieldName, $iDictionaryTypeQN);"
        }
        result.versionAwareDoUpdate.add {
            basicFieldDoUpdate(dtoMetaPsiClzFQN, fieldName, it, persistenceVersion)
        }
        result.dtoConstructorMapFormEntity.add {
            getDtoConstructorMapFromEntityBasic(
                fieldName, it,
            )
        }
        // As in the enum generator, this line is built eagerly, with no context lambda.
        result.mapperBuilderPutLines.add(getBasicBeanMapperPutLine(dtoMetaPsiClzFQN, fieldName))
        return result
    }
}
