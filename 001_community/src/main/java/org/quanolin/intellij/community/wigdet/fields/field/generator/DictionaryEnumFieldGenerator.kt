/*
 * Generates the pieces of code needed to add an enum-typed field to a DTO, its entity and its
 * meta-model. `prepareFieldCreation` gets an enum's qualified name from `createEnum`. It resolves
 * that name to a type within the DTO's module scope and fills one `Result` with the DTO,
 * meta-model and entity fields. It also adds lambdas that later render filter, enum-value, update
 * and mapping lines from the `prms` the caller passes. `generateFieldDTO` and
 * `generateFieldEntity` are open hooks, so a subclass can change the annotations while keeping the
 * rest of the pipeline.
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

abstract class DictionaryEnumFieldGenerator(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral
) : ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    /**
     * Both names, "dictionary" and "radio", are reported for this generator; a subclass can narrow
     * or replace them.
     */
    override fun fieldTypes(): List<String> {
        return listOf("dictionary", "radio")
    }

    override fun prepareFieldCreation(): Result {
        return prepareDictionary(prj, contextResponseServiceGenerator)
    }

    /**
     * Builds a fresh `Result` on each call and reads everything from the given context, so it
     * holds no state between calls.
     */
    private fun prepareDictionary(prj: Project,
                                  contextResponseServiceGenerator: ContextResponseServiceGenerator
    ): Result {
        val result = Result()

        // `createEnum` returns a qualified name, which is used below both to resolve the field
        // type and as the `values()` receiver inside the generated lines.
        val enumQN = createEnum(
            prj,
            contextResponseServiceGenerator.fieldName,
            contextResponseServiceGenerator.dtoPsiClz,
            contextResponseServiceGenerator.entityPsiClz
        )
        // The scope is rooted at the DTO class's module and widened to parents, children and
        // libraries. If the DTO class belongs to no module, this throws an `IllegalStateException`
        // with no message before anything is added to `result`.
        val scp: GlobalSearchScope =
            SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(
                ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.dtoPsiClz)
                    ?: throw IllegalStateException(),
                prj
            )
        // `PsiType.getTypeByName` always returns a class type; if the enum is not visible in
        // `scp`, the type simply does not resolve rather than failing here.
        val dtoFieldType: PsiClassType = (
            PsiType
                .getTypeByName(
                    enumQN,
                    prj,
                    scp
                )
            )
        // The DTO field and the meta-model field both use the enum type, so the DTO and its meta
        // model agree on the field's type.
        generateFieldDTO(contextResponseServiceGenerator, dtoFieldType, result)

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

        // Called after the DTO and meta-model entries, through the open hook, so an override
        // changes only the entity field.
        generateFieldEntity(contextResponseServiceGenerator, dtoFieldType, result)

        result.rowIndependentMeta.add({ prms ->
            getRowIndependentBasicEnableFilter(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName,
                prms
            )
        })
        // With `prms.fields` = "fields", meta FQN "a.FooDTO_", field "status" and enum "a.Status",
        // this yields "fields.setEnumFilterValues(fields, a.FooDTO_.status, a.Status.values());".
        // Here `prms.fields` appears both as receiver and as first argument.
        result.rowIndependentMeta.add({ prms ->
            "${prms.fields}.setEnumFilterValues(" +
                    "${prms.fields}, " +
                    "${contextResponseServiceGenerator.dtoMetaPsiClzFQN}." +
                    "${contextResponseServiceGenerator.fieldName}, " +
                    "$enumQN.values()" +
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

        // The row-dependent form passes only the meta-model field and the enum values, e.g.
        // "fields.setEnumValues(a.FooDTO_.status, a.Status.values());".
        result.rowDependentMeta.add({ prms ->
            "${prms.fields}.setEnumValues(" +
                    "${contextResponseServiceGenerator.dtoMetaPsiClzFQN}." +
                    "${contextResponseServiceGenerator.fieldName}, " +
                    "$enumQN.values()" +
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

        // Unlike the other entries, this line is built immediately rather than deferred in a
        // lambda, because it needs no `prms`.
        result.mapperBuilderPutLines.add(
            getBasicBeanMapperPutLine(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName
            )
        )
        return result
    }

    open fun generateFieldEntity(contextResponseServiceGenerator: ContextResponseServiceGenerator, dtoFieldType: PsiClassType, result: Result) {
        result.entityFields.add(
            FieldWithAnnotation().apply {
                field = getBasicEntityField(
                    contextResponseServiceGenerator.fieldName, dtoFieldType
                )
                // `persistenceVersion` is used as a package prefix for the annotations; for
                // example, "jakarta.persistence" gives "@jakarta.persistence.Column".
                annotations.add("@${contextResponseServiceGenerator.persistenceVersion}.Column")
                // With `EnumType.STRING`, the entity column stores the enum constant's name rather
                // than its ordinal.
                annotations.add(
                    "@${contextResponseServiceGenerator.persistenceVersion}.Enumerated(value = ${contextResponseServiceGenerator.persistenceVersion}.EnumType.STRING)"
                )
            }
        )
    }

    open fun generateFieldDTO(contextResponseServiceGenerator: ContextResponseServiceGenerator, dtoFieldType: PsiClassType, result: Result) {
        result.dtoFields.add(
            FieldWithAnnotation().apply {
                field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
                // The search parameter name equals the field name, and the provider class is
                // looked up under `pkg`; for example, pkg "com.acme" gives
                // "com.acme.core.util.filter.provider.impl.EnumValueProvider.class".
                annotations.add(
                    "@${contextResponseServiceGenerator.pkg}.core.util.filter.SearchParameter(" +
                            "name = \"${contextResponseServiceGenerator.fieldName}\", " +
                            "provider = ${contextResponseServiceGenerator.pkg}.core.util.filter.provider.impl.EnumValueProvider.class)"
                )
            }
        )
    }
}
