/*
 * Builds the code-generation parts for a fileUpload field, which always yields two String fields:
 * the field itself and a companion named fieldName + "Id". prepareFieldCreation hands the
 * inherited generator state to prepareFileUpload, which fills one Result with DTO, DTO meta model
 * and entity field declarations, plus deferred Function callbacks that render template text once
 * the caller supplies their parameter objects. As a side effect the same call edits the widget
 * JSON, so the field object's file id key tag names the companion field. fillFileIdTag runs after
 * all parts are collected and before the Result is returned.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiType
import java.util.function.Function
import org.quanolin.intellij.community.common.conf.JWidget
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil.DtoConstructorprms
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.RowDependentMetaprms
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.RowIndependentMetaprms
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.JsonElementGenerator
import org.quanolin.intellij.community.common.util.JsonFacade
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType

/** Generates code parts for fileUpload field. */
class FileUploadFieldGenerator(prj: Project, fieldNameLiteral: JsonStringLiteral
) : AbstractVersionAwareWidgetNewFieldGenerator(prj, fieldNameLiteral) {
    /**
     * Only the fileUpload type name is claimed, so this generator handles just that one field
     * type.
     */
    override fun fieldTypes(): List<String> {
        return listOf(StandardFieldType.fileUpload.name)
    }

    override fun prepareFieldCreation(): Result {
        return prepareFileUpload(prj, pkg, fieldName, persistenceVersion, keyProp, dtoPsiClz, dtoMetaPsiClzFQN)
    }

    companion object {

        /** prepare parts for file upload field creation. */
        private fun prepareFileUpload(prj: Project,
                pkg: String,
                fieldName: String,
                persistenceVersion: String,
                tagProperty: JsonProperty,
                dtoPsiClass: PsiClass,
                dtoMetaPsiClzFQN: String): Result {
            // One Result collects every part for both fields, in pairs: the main field is always
            // added before its Id companion in each list.
            val result = AbstractVersionAwareWidgetNewFieldGenerator.Result()
            // A DTO class outside any module cannot be given a search scope, so generation stops
            // with an exception instead of resolving types globally.
            val module = ModuleUtil.findModuleForPsiElement(dtoPsiClass)
                                    ?: throw IllegalStateException()
            val scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
            // For example, fieldName "photo" gives the companion "photoId", which is used both in
            // generated code and in the JSON tag.
            val fieldFileIdName = fieldName + "Id"
            // Both names are resolved as java.lang.String within the module scope, including
            // parent, child and library modules, so the main field and its id share one type.
            val dtoFieldType = PsiType.getTypeByName("java.lang.String", prj, scp)
            val dtoFieldFileIdType = PsiType.getTypeByName("java.lang.String", prj, scp)
            val dtoField = FieldWithAnnotation()
            dtoField.field = getBasicDtoField(fieldName, dtoFieldType)
            // With pkg "com.ex" and fieldName "photo" this yields
            // @com.ex.core.util.filter.SearchParameter(name = "photo", provider =
            // com.ex.core.util.filter.provider.impl.StringValueProvider.class).
            val dtoAnnotation = (("@" + pkg + ".core.util.filter.SearchParameter(name = \"" + fieldName) + "\", provider = " + pkg) + ".core.util.filter.provider.impl.StringValueProvider.class)"
            dtoField.annotations.add(dtoAnnotation)
            result.dtoFields.add(dtoField)
            // Only the main DTO field carries the search annotation; the Id DTO field is added
            // with none.
            val dtoFileIdField = FieldWithAnnotation()
            dtoFileIdField.field = getBasicDtoField(fieldFileIdName, dtoFieldFileIdType)
            result.dtoFields.add(dtoFileIdField)
            val dtoMetaField = FieldWithAnnotation()
            dtoMetaField.field = getDtoMetaModelFieldBasic(dtoPsiClass, pkg, fieldName, dtoFieldType)
            result.dtoMetaModelFields.add(dtoMetaField)
            val dtoMetaFileIdField = FieldWithAnnotation()
            dtoMetaFileIdField.field = getDtoMetaModelFieldBasic(dtoPsiClass, pkg, fieldFileIdName, dtoFieldFileIdType)
            result.dtoMetaModelFields.add(dtoMetaFileIdField)
            val entityField = FieldWithAnnotation()
            entityField.field = getBasicEntityField(fieldName, dtoFieldType)
            // Both entity fields get a Column annotation whose package comes from
            // persistenceVersion, for example "@javax.persistence.Column" when persistenceVersion
            // is "javax.persistence".
            entityField.annotations.add("@" + persistenceVersion + ".Column")
            result.entityFields.add(entityField)
            val entityFileIdField = FieldWithAnnotation()
            entityFileIdField.field = getBasicEntityField(fieldFileIdName, dtoFieldFileIdType)
            entityFileIdField.annotations.add("@" + persistenceVersion + ".Column")
            result.entityFields.add(entityFileIdField)
            // Only the main field receives a row-independent filter-enabling callback; the Id
            // field gets none.
            result.rowIndependentMeta.add(object : Function<RowIndependentMetaprms, String> {

                override fun apply(prms: RowIndependentMetaprms): String {
                    return getRowIndependentBasicEnableFilter(dtoMetaPsiClzFQN, fieldName, prms)
                }
            }
            )
            // Each callback captures dtoMetaPsiClzFQN and a field name now but produces text only
            // when later invoked with its parameter object.
            result.rowDependentMeta.add(object : Function<RowDependentMetaprms, String> {

                override fun apply(prms: RowDependentMetaprms): String {
                    return getRowDependentBasicEnabled(dtoMetaPsiClzFQN, fieldName, prms)
                }
            }
            )
            result.rowDependentMeta.add(object : Function<RowDependentMetaprms, String> {

                override fun apply(prms: RowDependentMetaprms): String {
                    return getRowDependentBasicEnabled(dtoMetaPsiClzFQN, fieldFileIdName, prms)
                }
            }
            )
            // Update callbacks render the entity-from-DTO copy for each field, again main field
            // first, then the Id field.
            result.versionAwareDoUpdate.add(object : Function<VersionAwareServiceDoUpdateEntityDto, String> {

                override fun apply(prms: VersionAwareServiceDoUpdateEntityDto): String {
                    return basicFieldDoUpdate(dtoMetaPsiClzFQN, fieldName, prms, persistenceVersion)
                }
            }
            )
            result.versionAwareDoUpdate.add(object : Function<VersionAwareServiceDoUpdateEntityDto, String> {

                override fun apply(prms: VersionAwareServiceDoUpdateEntityDto): String {
                    return basicFieldDoUpdate(dtoMetaPsiClzFQN, fieldFileIdName, prms, persistenceVersion)
                }
            }
            )
            result.dtoConstructorMapFormEntity.add(object : Function<DtoConstructorprms, String> {

                override fun apply(prms: DtoConstructorprms): String {
                    return getDtoConstructorMapFromEntityBasic(fieldName, prms)
                }
            }
            )
            result.dtoConstructorMapFormEntity.add(object : Function<DtoConstructorprms, String> {

                override fun apply(prms: DtoConstructorprms): String {
                    return getDtoConstructorMapFromEntityBasic(fieldFileIdName, prms)
                }
            }
            )
            result.mapperBuilderPutLines.add(getBasicBeanMapperPutLine(dtoMetaPsiClzFQN, fieldName))
            result.mapperBuilderPutLines.add(getBasicBeanMapperPutLine(dtoMetaPsiClzFQN, fieldFileIdName))
            // Runs last, after every code part is collected, and changes the JSON PSI tree in
            // place rather than the Result.
            fillFileIdTag(prj, tagProperty, fieldFileIdName)
            return result
        }

        /** fill value for fileIdKey tag. */
        private fun fillFileIdTag(prj: Project,
                tagProperty: JsonProperty,
                fieldFileIdName: String?) {
            // A null name leaves the JSON untouched.
            if (fieldFileIdName == null) {
                return
            }

            // The tag property must sit inside a JSON object; if it does not, the method returns
            // without any edit.
            val fieldObject = JsonFacade.getParentOfType(tagProperty, JsonObject::class.java) ?: return
            val fileIdKeyValue = JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_FIELD_FILE_ID_KEY)
            val json = JsonElementGenerator(prj)

            // An existing file id key value is replaced, so running generation again overwrites
            // the tag instead of duplicating it.
            if (fileIdKeyValue != null) {
                // trimMargin strips the leading newline and the margin up to "|", leaving a quoted
                // JSON string such as "photoId".
                val value = json.createValue("""
                    |"$fieldFileIdName"""".trimMargin())
                fileIdKeyValue.replace(value)
            } else {
                val fileIdKeyProperty = json.createProperty(JWidget.FIELDS_FIELD_FILE_ID_KEY.name,
                                                                                "\"$fieldFileIdName\"")
                // The comma goes directly after the tag property and the new property after that
                // comma, so the key is inserted next to the tag and the object stays valid JSON.
                val psiElement = fieldObject.addAfter(json.createComma(), tagProperty)
                fieldObject.addAfter(fileIdKeyProperty, psiElement)
            }
        }
    }
}
