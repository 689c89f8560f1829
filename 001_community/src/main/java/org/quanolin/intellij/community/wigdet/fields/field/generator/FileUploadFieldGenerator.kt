/*
 * Builds the code fragments for a widget field of type "fileUpload", which always produces two
 * String properties: the field itself and a companion property named after it with an "Id" suffix.
 * prepareFieldCreation hands the shared generator context to prepareFileUpload. That method fills
 * one Result with the DTO fields, meta-model fields and entity fields, then registers deferred
 * lambdas for row metadata, doUpdate and DTO-from-entity mapping, and adds ready-made mapper put
 * lines. Last, it writes the companion name into the field's JSON object so the widget definition
 * points at the generated property. Subclasses can override generateFieldDTO and
 * generateFieldEntity to change how the two properties are declared.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import com.intellij.psi.search.GlobalSearchScope
import org.quanolin.intellij.community.common.conf.JWidget
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.JsonElementGenerator
import org.quanolin.intellij.community.common.util.JsonFacade
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils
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

abstract class FileUploadFieldGenerator(prj: Project, fieldNameLiteral: JsonStringLiteral) :
        ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    /**
     * These type names select this generator for a field; this file only supplies them, it does
     * not match them itself.
     */
    override fun fieldTypes(): List<String> = listOf("fileUpload")

    override fun prepareFieldCreation(): Result {
        return prepareFileUpload(prj, contextResponseServiceGenerator)
    }

    private fun prepareFileUpload(
            prj: Project,
            contextResponseServiceGenerator: ContextResponseServiceGenerator
    ): Result {

        val result = Result()

        // If the DTO class belongs to no module, an IllegalStateException is thrown before
        // anything is added to the Result or written to the JSON.
        val module: Module = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.dtoPsiClz) ?: throw IllegalStateException()

        val scp: GlobalSearchScope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)

        // For example, fieldName "document" gives "documentId". The same string names the second
        // property in every fragment below and is also the value written into the JSON.
        val fieldFileIdName: String = contextResponseServiceGenerator.fieldName + "Id"

        // Both types resolve to java.lang.String within the module-based scope. They are kept as
        // separate values so overrides of generateFieldDTO and generateFieldEntity receive each
        // property's type on its own.
        val dtoFieldType: PsiClassType = PsiType.getTypeByName("java.lang.String", prj, scp)
        val dtoFieldFileIdType: PsiClassType = PsiType.getTypeByName("java.lang.String", prj, scp)
        // The main field is added before the Id field, so fragments that follow Result.dtoFields
        // order list the main field first.
        generateFieldDTO(contextResponseServiceGenerator, dtoFieldType, result, fieldFileIdName, dtoFieldFileIdType)

        // DTO meta model
        val dtoMetaField: FieldWithAnnotation = FieldWithAnnotation()
        dtoMetaField.field = getDtoMetaModelFieldBasic(contextResponseServiceGenerator.dtoPsiClz,
                contextResponseServiceGenerator.pkg,
                contextResponseServiceGenerator.fieldName,
                dtoFieldType)
        result.dtoMetaModelFields.add(dtoMetaField)

        val dtoMetaFileIdField: FieldWithAnnotation = FieldWithAnnotation()
        dtoMetaFileIdField.field = getDtoMetaModelFieldBasic(contextResponseServiceGenerator.dtoPsiClz,
                contextResponseServiceGenerator.pkg,
                fieldFileIdName,
                dtoFieldFileIdType)
        result.dtoMetaModelFields.add(dtoMetaFileIdField)

        generateFieldEntity(contextResponseServiceGenerator, dtoFieldType, result, fieldFileIdName, dtoFieldFileIdType)

        // Only the main field gets a row-independent filter entry. The Id property receives
        // row-dependent entries only.
        result.rowIndependentMeta.add { prms: FieldMetaBuilderUtil.RowIndependentMetaprms ->
            getRowIndependentBasicEnableFilter(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName, prms)
        }

        // Each lambda captures the context and the Id name, and runs later when the builder calls
        // it with its parameter object. One row-dependent entry is registered per property.
        result.rowDependentMeta.add { prms: FieldMetaBuilderUtil.RowDependentMetaprms ->
            getRowDependentBasicEnabled(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName, prms)
        }

        result.rowDependentMeta.add { prms: FieldMetaBuilderUtil.RowDependentMetaprms ->
            getRowDependentBasicEnabled(contextResponseServiceGenerator.dtoMetaPsiClzFQN, fieldFileIdName, prms)
        }

        // doUpdate
        result.versionAwareDoUpdate.add { prms: VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto ->
            basicFieldDoUpdate(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName, prms, contextResponseServiceGenerator.persistenceVersion)

        }

        // The second doUpdate entry targets the Id property with the same persistence version, so
        // both properties are updated together.
        result.versionAwareDoUpdate.add { prms: VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto ->
            basicFieldDoUpdate(contextResponseServiceGenerator.dtoMetaPsiClzFQN, fieldFileIdName, prms, contextResponseServiceGenerator.persistenceVersion)

        }

        result.dtoConstructorMapFormEntity.add { e: DataResponseDTOUtil.DtoConstructorprms ->
            getDtoConstructorMapFromEntityBasic(contextResponseServiceGenerator.fieldName, e)
        }

        result.dtoConstructorMapFormEntity.add { e: DataResponseDTOUtil.DtoConstructorprms ->
            getDtoConstructorMapFromEntityBasic(fieldFileIdName, e)
        }


        // Unlike the entries above, mapper put lines are computed immediately as finished values
        // rather than deferred.
        result.mapperBuilderPutLines.add(getBasicBeanMapperPutLine(contextResponseServiceGenerator.dtoMetaPsiClzFQN, contextResponseServiceGenerator.fieldName))
        result.mapperBuilderPutLines.add(getBasicBeanMapperPutLine(contextResponseServiceGenerator.dtoMetaPsiClzFQN, fieldFileIdName))

        // This runs last and edits the widget's JSON tree directly, not the Result.
        fillFileIdTag(prj, contextResponseServiceGenerator.keyProp, fieldFileIdName)

        return result
    }

    open fun generateFieldEntity(
            contextResponseServiceGenerator: ContextResponseServiceGenerator,
            dtoFieldType: PsiClassType, result: Result,
            fieldFileIdName: String, dtoFieldFileIdType: PsiClassType) {

        val entityField: FieldWithAnnotation = FieldWithAnnotation()
        entityField.field = getBasicEntityField(contextResponseServiceGenerator.fieldName, dtoFieldType)
        entityField.annotations.add("@" + contextResponseServiceGenerator.persistenceVersion + ".Column")
        result.entityFields.add(entityField)

        val entityFileIdField: FieldWithAnnotation = FieldWithAnnotation()
        entityFileIdField.field = getBasicEntityField(fieldFileIdName, dtoFieldFileIdType)
        entityFileIdField.annotations.add("@" + contextResponseServiceGenerator.persistenceVersion + ".Column")
        result.entityFields.add(entityFileIdField)
    }

    open fun generateFieldDTO(
            contextResponseServiceGenerator: ContextResponseServiceGenerator,
            dtoFieldType: PsiClassType, result: Result,
            fieldFileIdName: String, dtoFieldFileIdType: PsiClassType
    ) {
        val dtoField: FieldWithAnnotation = FieldWithAnnotation()
        dtoField.field = getBasicDtoField(contextResponseServiceGenerator.fieldName, dtoFieldType)
        val dtoAnnotation = "@${contextResponseServiceGenerator.pkg}.core.util.filter.SearchParameter(name = \"${contextResponseServiceGenerator.fieldName}\", provider = ${contextResponseServiceGenerator.pkg}.core.util.filter.provider.impl.StringValueProvider.class)"
        dtoField.annotations.add(dtoAnnotation)
        result.dtoFields.add(dtoField)

        val dtoFileIdField: FieldWithAnnotation = FieldWithAnnotation()
        dtoFileIdField.field = getBasicDtoField(fieldFileIdName, dtoFieldFileIdType)
        result.dtoFields.add(dtoFileIdField)
    }

    // Replaces the file id key value in the field's JSON object, or adds the property after the tag property
    private fun fillFileIdTag(prj: Project, tagProperty: JsonProperty, fieldFileIdName: String?) {
        // The only caller shown always passes a non-null name, so this guard does not trigger
        // there.
        if (fieldFileIdName == null) return

        // If the tag property does not sit inside a JSON object, the method returns without
        // changing anything.
        val fieldObject: JsonObject = JsonFacade.getParentOfType(tagProperty, JsonObject::class.java) ?: return

        val fileIdKeyValue = JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_FIELD_FILE_ID_KEY)

        val json: JsonElementGenerator = JsonElementGenerator(prj)

        // When the key already exists, only its value is replaced. The property keeps its place in
        // the object, and a second key is never added.
        if (fileIdKeyValue != null) {
            fileIdKeyValue.replace(
                    json.createValue("\"" + fieldFileIdName + "\""))
        } else {

            // The value is wrapped in double quotes so it becomes a JSON string literal, for
            // example "documentId".
            val fileIdKeyProperty: JsonProperty = json.createProperty(
                    JWidget.FIELDS_FIELD_FILE_ID_KEY.name,
                    "\"" + fieldFileIdName + "\""
            )


            // The comma is inserted right after the tag property, and the new property goes after
            // that comma. The result reads as tag, fileIdKey: "documentId", followed by whatever
            // came next, which keeps the object valid whether or not the tag was the last
            // property.
            fieldObject.addAfter(
                    json.createComma(),
                    tagProperty
            ).let {
                fieldObject.addAfter(fileIdKeyProperty, it)
            }
        }
    }

}
