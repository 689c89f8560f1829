/*
 * Plans every code addition for a new number, percent or money field bound to a response service
 * and collects them in one Result. The plan is the same for all three types: a Double-typed DTO
 * field with a search-filter annotation, a matching DTO meta model field and an entity column. It
 * also adds deferred lambdas for filter, enabled, update and constructor code, plus one mapper
 * line, all built from names held in the shared contextResponseServiceGenerator. While planning,
 * it also edits the JSON directly so that the object holding the field's key property gets digits
 * set to 2.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonNumberLiteral
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import org.quanolin.intellij.community.common.conf.JWidget
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.JsonElementGenerator
import org.quanolin.intellij.community.common.util.JsonFacade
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

/**
 * Subclasses can override generateFieldDTO and generateFieldEntity to change the DTO or entity
 * field; the rest of the plan is fixed here.
 */
abstract class NumberOrPercentOrMoneyFieldWithDigitsGenerator(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral
) : ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    /**
     * prepareNumberOrPercent never branches on which of these types is used, so all three get
     * identical output.
     */
    override fun fieldTypes(): List<String> = listOf("number", "percent", "money")

    override fun prepareFieldCreation(): Result {
        return prepareNumberOrPercent(prj, contextResponseServiceGenerator)
    }

    private fun prepareNumberOrPercent(prj: Project, contextResponseServiceGenerator: ContextResponseServiceGenerator): Result {
        // The module is only needed to build the search scope; a key property outside any module
        // throws IllegalStateException before anything is added to the Result.
        val module = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.keyProp) ?: throw IllegalStateException()
        val scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        val result = Result()
        /**
         * dto
         */
        val dtoFieldType = PsiType.getTypeByName("java.lang.Double", prj, scp)
        // The Double type resolved in the module scope is passed unchanged to the DTO, meta model
        // and entity steps, so all three agree on the Java type.
        generateFieldDTO(contextResponseServiceGenerator, dtoFieldType, result)
        /**
         * dtoMeta
         */
        val fieldWithAnnotation = FieldWithAnnotation().also {
            it.field = getDtoMetaModelFieldBasic(
                contextResponseServiceGenerator.dtoPsiClz,
                contextResponseServiceGenerator.pkg, contextResponseServiceGenerator.fieldName,
                dtoFieldType
            )
        }
        result.dtoMetaModelFields.add(fieldWithAnnotation)
        /**
         * entity
         */
        generateFieldEntity(contextResponseServiceGenerator, dtoFieldType, result)

        // These entries are lambdas rather than text: each receives its element argument later,
        // from whoever consumes the Result, and captures only the meta class name, the field name
        // and, for updates, the persistence version.
        result.rowIndependentMeta.add { e ->
            getRowIndependentBasicEnableFilter(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName, e
            )
        }
        result.rowDependentMeta.add { e ->
            getRowDependentBasicEnabled(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName, e
            )
        }
        result.versionAwareDoUpdate.add { e ->
            basicFieldDoUpdate(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName, e,
                contextResponseServiceGenerator.persistenceVersion
            )
        }
        result.dtoConstructorMapFormEntity.add { basicConstructor ->
            getDtoConstructorMapFromEntityBasic(
                contextResponseServiceGenerator.fieldName,
                basicConstructor
            )
        }
        // Unlike the lambdas above, the mapper put line is built immediately as a value.
        result.mapperBuilderPutLines.add(
            getBasicBeanMapperPutLine(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName
            )
        )

        // The digits edit is applied to the JSON PSI right here rather than deferred through the
        // Result, and the count is always 2 for this generator.
        fillDigitsTag(prj, contextResponseServiceGenerator.keyProp, 2)
        return result
    }

    open fun generateFieldEntity(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: Result
    ) {
        val fieldWithAnnotation = FieldWithAnnotation().also {
            it.field = getBasicEntityField(contextResponseServiceGenerator.fieldName, dtoFieldType)
            // The annotation is qualified by the persistence version string; a version of
            // javax.persistence gives @javax.persistence.Column.
            it.annotations.add("@" + contextResponseServiceGenerator.persistenceVersion + ".Column")
        }
        result.entityFields.add(fieldWithAnnotation)
    }


    open fun generateFieldDTO(
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        dtoFieldType: PsiClassType,
        result: Result
    ) {
        val fieldWithAnnotation = FieldWithAnnotation().also {
            it.field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
            // For pkg a.b and field price this yields @a.b.core.util.filter.SearchParameter(name =
            // "price", provider =
            // a.b.core.util.filter.provider.impl.BigDecimalValueProvider.class).
            it.annotations.add(
                "@" + contextResponseServiceGenerator.pkg + ".core.util.filter.SearchParameter(" +
                        "name = \"" + contextResponseServiceGenerator.fieldName + "\", provider = " +
                        contextResponseServiceGenerator.pkg +
                        ".core.util.filter.provider.impl.BigDecimalValueProvider.class" +
                        ")"
            )
        }
        result.dtoFields.add(fieldWithAnnotation)
    }

    /**
     * A null digits count, or a tagProperty with no enclosing JSON object, leaves the JSON
     * unchanged.
     */
    private fun fillDigitsTag(prj: Project, tagProperty: JsonProperty, digits: Long?) {
        if (digits == null) {
            return
        }
        val fieldObject = JsonFacade.getParentOfType(tagProperty, JsonObject::class.java)
            ?: return
        val digitsKeyValue: JsonNumberLiteral? = JsonFacade.safeGetPropertyValueOfType(
            fieldObject,
            JWidget.FIELDS_DIGITS
        )
        val json = JsonElementGenerator(prj)
        if (digitsKeyValue != null) {
            // An existing number value is replaced in place, so it keeps its position and
            // separators.
            digitsKeyValue.replace(json.createValue("" + digits))
        } else {
            val digitsKeyProperty = json.createProperty(
                JWidget.FIELDS_DIGITS.name,
                digits.toString() + ""
            )
            // The comma is inserted directly after tagProperty and the new property after that
            // comma, so digits follows the key property with a valid separator.
            val insertedComma = fieldObject.addAfter(json.createComma(), tagProperty)
            fieldObject.addAfter(digitsKeyProperty, insertedComma)
        }
    }


}
