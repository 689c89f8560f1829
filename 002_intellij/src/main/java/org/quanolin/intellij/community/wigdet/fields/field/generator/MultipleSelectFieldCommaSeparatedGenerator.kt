/*
 * Plans a "multipleSelect" field whose entity column is a String of enum constant names, while the
 * DTO holds a MultivalueField. It creates an enum for the field through createEnum and reuses the
 * returned qualified name in every generated Java snippet. The update snippet joins the selected
 * constants' names into the column text. The shared entityToDto snippet splits that text back into
 * a MultivalueField, and it is used for both the DTO constructor and the mapper put line.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiType
import com.intellij.psi.search.GlobalSearchScope
import java.util.function.Function
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.JavaUtil
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType

@PlatformDisplayName(name = "(not recommended) Enum stored in Entity as comma separated string")
class MultipleSelectFieldCommaSeparatedGenerator(prj: Project, fieldNameLiteral: JsonStringLiteral) :
    AbstractVersionAwareWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    override fun fieldTypes(): List<String> {
        return listOf(StandardFieldType.multipleSelect.name)
    }

    override fun prepareFieldCreation(): Result {
        return prepareMultipleSelect(prj, pkg, persistenceVersion, fieldName, dtoPsiClz, dtoMetaPsiClzFQN, entityPsiClz)
    }

    private fun prepareMultipleSelect(
        prj: Project,
        pkg: String,
        persistenceVersion: String,
        fieldName: String,
        dtoPsiClass: PsiClass,
        dtoMetaPsiClzFQN: String,
        entityPsiClass: PsiClass
    ): Result {
        // For example, "tags" becomes "Tags", which forms the getTags/setTags calls written into
        // the generated code.
        val capitalizeFirstLetterFieldName = JavaUtil.capitalizeFirstLetter(fieldName)

        // A module is needed to resolve the MultivalueField and String types; without one the call
        // fails with IllegalStateException.
        val module = ModuleUtil.findModuleForPsiElement(dtoPsiClass)
            ?: throw IllegalStateException()
        val scp: GlobalSearchScope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        val result = Result()

        val dtoFieldType = PsiType.getTypeByName("$pkg.core.dto.multivalue.MultivalueField", prj, scp)
        result.dtoFields.add(
            FieldWithAnnotation().also {
                it.field = getBasicDtoField(
                    fieldName,
                    dtoFieldType
                )
                // The filter annotation sets multiFieldKey instead of the provider attribute used
                // for plain input fields.
                it.annotations.add(
                    "@$pkg.core.util.filter.SearchParameter(name = \"$fieldName\", multiFieldKey = " +
                            pkg + ".core.util.filter.provider.impl.StringValueProvider.class)"
                )
            }
        )

        result.dtoMetaModelFields.add(FieldWithAnnotation().also {
            it.field = getDtoMetaModelFieldBasic(dtoPsiClass, pkg, fieldName, dtoFieldType)
        })

        // The enum is created before the entity field so that the column annotation's comment can
        // name it.
        val enumQN = createEnum(prj, fieldName, dtoPsiClass, entityPsiClass)
        result.entityFields.add(
            FieldWithAnnotation().also {
                // The entity stores a String, not the DTO's MultivalueField type, so conversion
                // code is generated both ways.
                it.field = getBasicEntityField(
                    fieldName,
                    PsiType.getTypeByName("java.lang.String", prj, scp)
                )
                it.annotations.add("@$persistenceVersion.Column /* comma separated enum keys @see $enumQN */")
            }
        )

        result.rowIndependentMeta.add { getRowIndependentBasicEnableFilter(dtoMetaPsiClzFQN, fieldName, it) }
        result.rowDependentMeta.add { getRowDependentBasicEnabled(dtoMetaPsiClzFQN, fieldName, it) }
        // This second row-dependent entry makes the field's dictionary the getValue() of each enum
        // constant.
        result.rowDependentMeta.add { prms: FieldMetaBuilderUtil.RowDependentMetaprms ->
            prms.getFields() + ".setDictionaryTypeWithCustomValues(" + dtoMetaPsiClzFQN + "." + fieldName + ", java.util.Arrays.stream(" + enumQN + ".values())\n" +
                    "                .map(" + enumQN + "::getValue)\n" +
                    "                .toArray(java.lang.String[]::new));"
        }


        // Each value is turned into its enum constant by getByValue and stored by name. Joining
        // with "," as the separator, prefix and suffix turns constants A and B into ",A,B,", so
        // every key is enclosed in commas.
        result.versionAwareDoUpdate.add { prms: VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto ->
            """if (${prms.data}.isFieldChanged(${dtoMetaPsiClzFQN}.${fieldName})) {
                ${prms.entity}.set${capitalizeFirstLetterFieldName}(
                    ${prms.data}.get${capitalizeFirstLetterFieldName}().getValues()
                        .stream()
                        .map(v -> $enumQN.getByValue(v.getValue()))
                        .map(java.lang.Enum::name)
                        .collect(java.util.stream.Collectors.joining(",",",",","))); 
            }"""
        }

        // Splitting trims and omits empty strings, so ",A,B," yields [A, B] for valueOf. A null
        // column goes through Optional and becomes a null DTO field.
        val entityToDto = Function<String, String> { entity ->
            "java.util.Optional.ofNullable($entity.get$capitalizeFirstLetterFieldName())\n" +
                    "                .map(el -> com.google.common.base.Splitter.on(\",\").trimResults().omitEmptyStrings().splitToList(el).stream()\n" +
                    "                .map($enumQN::valueOf)\n" +
                    "                .collect(${dtoFieldType.getCanonicalText()}.toMultivalueField(Enum::name,$enumQN::getValue)))\n" +
                    "            .orElse(null)"
        }
        result.dtoConstructorMapFormEntity.add { prms -> "this." + fieldName + " = " + entityToDto.apply(prms.getEntity()) + ";" }

        // The argument "e" matches the entity parameter of the generated (m, e) lambda.
        result.mapperBuilderPutLines.add(
            ".put(" + dtoMetaPsiClzFQN + "." + fieldName + ", (m, e) -> " + entityToDto.apply("e") + ")"
        )
        return result
    }
}
