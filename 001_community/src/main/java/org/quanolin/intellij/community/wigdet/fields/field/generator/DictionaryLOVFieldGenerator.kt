/*
 * Generates the pieces of code for a dictionary field whose values come from a list-of-values type
 * rather than a Java enum. The DTO and meta model hold a `java.lang.String`, while the entity
 * holds the `LOV` type under the context's package. The name from `createEnum` is never used as a
 * field type; it becomes the dictionary type reference inside the DTO annotation and the generated
 * meta lines. As in the enum variant, `prepareFieldCreation` fills one `Result` with fields and
 * deferred lambdas, and the DTO and entity parts go through open hooks.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import com.intellij.psi.search.GlobalSearchScope
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.common.util.camelToUpperSnakeCase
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

abstract class DictionaryLOVFieldGenerator(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    /**
     * Returns an empty list, so this abstract generator reports no type names of its own until a
     * subclass overrides it.
     */
    override fun fieldTypes() = listOf<String>()

    override fun prepareFieldCreation(): Result {
        return prepareDictionary(prj, contextResponseServiceGenerator)
    }

    private fun prepareDictionary(prj: Project,
                                  contextResponseServiceGenerator: ContextResponseServiceGenerator
    ): Result {
        val result = Result()

        // The returned name serves only as a dictionary type reference (`iDictionaryTypeQN`
        // below), not as the type of any field.
        val enumQN = createEnum(
            prj,
            contextResponseServiceGenerator.fieldName,
            contextResponseServiceGenerator.dtoPsiClz,
            contextResponseServiceGenerator.entityPsiClz
        )
        // If the DTO class has no module, this throws before either type is resolved.
        val scp: GlobalSearchScope =
            SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(
                ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.dtoPsiClz)
                    ?: throw IllegalStateException(),
                prj
            )
        // The DTO side carries the plain string value, so the DTO field and the meta-model field
        // are both typed `String`.
        val dtoFieldType: PsiClassType = (
                PsiType
                    .getTypeByName(
                        "java.lang.String",
                        prj,
                        scp
                    )
                )
        // The entity type is built from the context package; for example, pkg "com.acme" resolves
        // "com.acme.api.data.dictionary.LOV" within `scp`, which stays unresolved if it is not
        // visible there.
        val entityFieldType: PsiClassType = (
                PsiType
                    .getTypeByName(
                        "${contextResponseServiceGenerator.pkg}.api.data.dictionary.LOV",
                        prj,
                        scp
                    )
                )
        val iDictionaryTypeQN = enumQN

        // The dictionary type name is passed in because the DTO annotation needs it, which the
        // enum variant's hook does not take.
        generateFieldDTO(contextResponseServiceGenerator, dtoFieldType, result, iDictionaryTypeQN)

        result.dtoMetaModelFields.add(
            FieldWithAnnotation().apply {
                field = getDtoMetaModelFieldBasic(
                    dtoPsiClass = contextResponseServiceGenerator.dtoPsiClz,
                    pkg = contextResponseServiceGenerator.pkg,
                    fieldName = contextResponseServiceGenerator.fieldName,
                    dtoFieldType = dtoFieldType
                )
            }
        )

        // The entity hook receives the `LOV` type, not `dtoFieldType`, so the entity and the DTO
        // deliberately differ in field type.
        generateFieldEntity(contextResponseServiceGenerator, entityFieldType, result)

        result.rowIndependentMeta.add({ prms ->
            getRowIndependentBasicEnableFilter(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName,
                prms
            )
        })
        // With meta FQN "a.FooDTO_", field "status" and type "a.StatusType", this yields
        // "fields.setAllFilterValuesByLovType(a.FooDTO_.status, a.StatusType);". The type name is
        // emitted as-is, with no `values()` call.
        result.rowIndependentMeta.add({ prms ->
            "${prms.fields}.setAllFilterValuesByLovType(" +
                    "${contextResponseServiceGenerator.dtoMetaPsiClzFQN}." +
                    "${contextResponseServiceGenerator.fieldName}, " +
                    "$iDictionaryTypeQN" +
                    ");"
        }
        )

        result.rowDependentMeta.add({ prms ->
            getRowDependentBasicEnabled(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName,
                prms
            )
        })

        // The row-dependent line has the same shape, e.g.
        // "fields.setDictionaryTypeWithAllValues(a.FooDTO_.status, a.StatusType);".
        result.rowDependentMeta.add({ prms ->
            "${prms.fields}.setDictionaryTypeWithAllValues(" +
                    "${contextResponseServiceGenerator.dtoMetaPsiClzFQN}." +
                    "${contextResponseServiceGenerator.fieldName}, " +
                    "$iDictionaryTypeQN" +
                    ");"
        })

        result.versionAwareDoUpdate.add({ prms ->
            basicFieldDoUpdate(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName,
                prms,
                contextResponseServiceGenerator.persistenceVersion
            )
        })

        result.dtoConstructorMapFormEntity.add({ prms ->
            getDtoConstructorMapFromEntityBasic(
                contextResponseServiceGenerator.fieldName,
                prms
            )
        })

        // Built eagerly, since the mapper line depends only on the meta FQN and the field name.
        result.mapperBuilderPutLines.add(
            getBasicBeanMapperPutLine(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName
            )
        )
        return result
    }

    /**
     * Adds only a `Column` annotation with the `persistenceVersion` prefix and no `Enumerated`,
     * because the entity field is of the `LOV` type rather than an enum.
     */
    open fun generateFieldEntity(contextResponseServiceGenerator: ContextResponseServiceGenerator, entityFieldType: PsiClassType, result: Result) {
        result.entityFields.add(
            FieldWithAnnotation().apply {
                field = getBasicEntityField(
                    contextResponseServiceGenerator.fieldName, entityFieldType
                )
                annotations.add("@${contextResponseServiceGenerator.persistenceVersion}.Column")
            }
        )
    }

    open fun generateFieldDTO(contextResponseServiceGenerator: ContextResponseServiceGenerator, dtoFieldType: PsiClassType, result: Result, iDictionaryTypeQN: String) {
        //TODO hardcoded
        val projectLevelDictionaryAnnotationQN = "@AdministeredDictionary"

        result.dtoFields.add(
            FieldWithAnnotation().apply {
                field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
                // result is not used
                contextResponseServiceGenerator.fieldName.camelToUpperSnakeCase()
                // For a type name "a.StatusType", this adds
                // "@AdministeredDictionary(a.StatusType)", with the annotation name used
                // unqualified.
                annotations.add("$projectLevelDictionaryAnnotationQN($iDictionaryTypeQN)")
                // Same search parameter pattern as for enums, but pointing at `LovValueProvider`
                // under `pkg`; for example, pkg "com.acme" gives
                // "com.acme.core.util.filter.provider.impl.LovValueProvider.class".
                annotations.add(
                    "@${contextResponseServiceGenerator.pkg}.core.util.filter.SearchParameter(" +
                            "name = \"${contextResponseServiceGenerator.fieldName}\", " +
                            "provider = ${contextResponseServiceGenerator.pkg}.core.util.filter.provider.impl.LovValueProvider.class)"
                )
            }
        )
    }
}
