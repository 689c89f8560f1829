/*
 * Builds the code fragments for a multi-select field. It creates an enum for the field, a DTO
 * field of a MultivalueField type with filter annotations, a meta-model field, and an entity field
 * that holds a Set of that enum, persisted as an element collection. prepareFieldCreation passes
 * the superclass state (project, package, persistence prefix, field name, PSI classes, bc) to
 * prepareMultipleSelect, which fills a single Result. Most entries are lambdas that take a holder
 * f, whose fields, data and entity members are variable names, and return Java source text, so
 * that text is built only when a caller invokes them.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.google.common.base.CaseFormat
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiType
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.JavaUtil
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType

@PlatformDisplayName(name = "(recommended) Enum stored in Entity as Set<>")
class MultipleSelectFieldGenerator(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral
) : AbstractVersionAwareWidgetNewFieldGenerator(
    prj,
    fieldNameLiteral
) {

    /**
     * Only the multipleSelect type is handled by this generator.
     */
    override fun fieldTypes(): List<String> {
        return listOf(StandardFieldType.multipleSelect.name)
    }

    override fun prepareFieldCreation(): Result {
        return prepareMultipleSelect(
            prj,
            pkg,
            persistenceVersion,
            fieldName,
            dtoPsiClz,
            dtoMetaPsiClzFQN,
            entityPsiClz,
            bc
        )
    }

    private fun prepareMultipleSelect(
        prj: Project,
        pkg: String,
        persistenceVersion: String,
        fieldName: String,
        dtoPsiClass: PsiClass,
        dtoMetaPsiClzFQN: String,
        entityPsiClass: PsiClass,
        bc: String
    ): Result {
        val capitalizeFirstLetterFieldName = JavaUtil.capitalizeFirstLetter(fieldName)
        // A DTO class outside any module stops generation here, because the search scope below
        // needs a module.
        val module: Module = ModuleUtil.findModuleForPsiElement(dtoPsiClass) ?: throw IllegalStateException()
        val scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        val result = Result()
        // The type name is built from pkg, so pkg "com.acme" looks up
        // "com.acme.core.dto.multivalue.MultivalueField" within scp.
        val dtoFieldType = PsiType.getTypeByName(
            "${pkg}.core.dto.multivalue.MultivalueField",
            prj,
            scp
        )

        // createEnum runs before any Result entry is built, and its qualified name is inlined into
        // every annotation and generated snippet below.
        val enumQN = createEnum(prj, fieldName, dtoPsiClass, entityPsiClass)

        result.dtoFields += FieldWithAnnotation().apply {
            field = getBasicDtoField(fieldName, dtoFieldType)
            // BaseEnum ties the filter to the generated enum, and SearchParameter then uses
            // MultiFieldValueProvider keyed by EnumValueProvider to filter on it.
            annotations += "@${pkg}.core.util.filter.provider.impl.EnumValueProvider.BaseEnum(value = $enumQN.class)"
            annotations += "@${pkg}.core.util.filter.SearchParameter(name = \"$fieldName\", " +
                "multiFieldKey = ${pkg}.core.util.filter.provider.impl.EnumValueProvider.class, " +
                "provider = ${pkg}.core.util.filter.provider.impl.MultiFieldValueProvider.class)"
        }

        result.dtoMetaModelFields += FieldWithAnnotation().apply {
            field = getDtoMetaModelFieldBasic(dtoPsiClass, pkg, fieldName, dtoFieldType)
        }

        // The Set is initialised with a new HashSet, which fits the nullable = false VALUE column
        // declared below.
        result.entityFields += FieldWithAnnotation().apply {
            field =
                getBasicEntityFieldWithInit(
                    fieldName,
                    JavaPsiFacade.getElementFactory(prj).createTypeFromText(
                        "java.util.Set<$enumQN>",
                        null
                    ),
                    "new java.util.HashSet<>()"
                )

            annotations += "@$persistenceVersion.Column(name = \"VALUE\", nullable = false)"

            annotations += "@$persistenceVersion.ElementCollection(targetClass = $enumQN.class)"

            // For example, fieldName "colors" with bc "order" joins to "colorsOrder", giving table
            // "COLORS_ORDER". An entity class named "Client" gives join column "CLIENT_ID", and a
            // null class name gives "PARENT_ID".
            annotations += "@$persistenceVersion.CollectionTable(" +
                "name = \"${CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, fieldName + bc.replaceFirstChar { it.uppercase() })}\", " +
                "joinColumns = @$persistenceVersion.JoinColumn(" +
                "name = \"${(entityPsiClass.name?.let { CaseFormat.UPPER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, it) } ?: "PARENT") + "_ID"}\"" +
                "))"

            // Enum constants are stored by name rather than by ordinal.
            annotations += "@$persistenceVersion.Enumerated(value = $persistenceVersion.EnumType.STRING)"
        }

        result.rowIndependentMeta += { f ->
            getRowIndependentBasicEnableFilter(dtoMetaPsiClzFQN, fieldName, f)
        }

        // Filter choices are built as SimpleDictionary pairs of each constant's name() and
        // getValue(), so the generated enum must expose getValue().
        result.rowIndependentMeta += { f ->
            f.fields + ".setConcreteFilterValues(" + dtoMetaPsiClzFQN + "." + fieldName + ", " +
                "java.util.Arrays.stream($enumQN.values())\n" +
                "                .map(en -> new $pkg.api.data.dictionary.SimpleDictionary(en.name(), en.getValue()))\n" +
                "\t\t\t\t.collect(java.util.stream.Collectors.toList()));"
        }

        result.rowDependentMeta += { f ->
            getRowDependentBasicEnabled(dtoMetaPsiClzFQN, fieldName, f)
        }
        // The row-dependent dictionary lists only the getValue() strings of the constants, in
        // declaration order.
        result.rowDependentMeta += { f ->
            f.fields + ".setDictionaryTypeWithCustomValues(" + dtoMetaPsiClzFQN + "." + fieldName + ", " +
                "java.util.Arrays.stream($enumQN.values())\n" +
                "                .map($enumQN::getValue)\n" +
                "                .toArray(java.lang.String[]::new));"
        }

        // The entity's Set is replaced only when the field is marked changed. Each incoming value
        // is mapped back through the enum's static getByValue, and duplicates collapse in the
        // resulting Set.
        result.versionAwareDoUpdate += { f ->
            "if (" + f.data + ".isFieldChanged(" + dtoMetaPsiClzFQN + "." + fieldName + ")) {\n" +
                "                " + f.entity + ".set" + capitalizeFirstLetterFieldName + "(\n" +
                "                    " + f.data + ".get" + capitalizeFirstLetterFieldName + "().getValues()\n" +
                "                        .stream()\n" +
                "                        .map(v -> " + enumQN + ".getByValue(v.getValue()))\n" +
                "                        .collect(java.util.stream.Collectors.toSet())); \n" +
                "            }"
        }

        // The DTO constructor and the mapper line share this converter, so both turn the entity
        // Set into a MultivalueField the same way, keyed by Enum::name with getValue as the
        // display text. For example, entityToDto("e") yields
        // "e.getColors().stream().collect(...)".
        fun entityToDto(entity: String): String {
            return "$entity.get$capitalizeFirstLetterFieldName().stream().collect(" +
                "${dtoFieldType.canonicalText}.toMultivalueField(Enum::name,$enumQN::getValue))"
        }

        result.dtoConstructorMapFormEntity += { f ->
            "this.$fieldName = ${entityToDto(f.entity)};"
        }

        // The mapper lambda names its entity parameter "e", which is why the literal "e" is passed
        // to entityToDto.
        result.mapperBuilderPutLines +=
            ".put($dtoMetaPsiClzFQN.$fieldName, (m, e) -> ${entityToDto("e")})"

        return result
    }
}
