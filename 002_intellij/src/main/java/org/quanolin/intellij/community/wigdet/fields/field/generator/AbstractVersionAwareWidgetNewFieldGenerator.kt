/*
 * Resolves, from a JSON string literal naming a widget field key, the Java elements that a new
 * field has to touch: the module, the bc enum constant, its service class and the class resolved
 * from it, the doUpdateEntity and field-meta builder methods, the DTO, the entity and an
 * entity-to-DTO mapper. All of this lookup runs in the constructor, and any missing link throws
 * PlatformValidationException pointing at the element that failed. Subclasses fill a Result with
 * code fragments in prepareFieldCreation. createField then runs that together with generateCode
 * inside one write action. generateCode first edits the widget JSON, then inserts fields, enum
 * constants, statements and mappings into the resolved classes, and finally re-syncs the DTO meta
 * model.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.json.psi.JsonValue
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiEnumConstant
import com.intellij.psi.PsiMethod

import java.util.Locale
import java.util.Properties
import java.util.UUID
import java.util.function.Function

import org.apache.commons.lang3.StringUtils
import org.quanolin.intellij.community.common.Cache
import org.quanolin.intellij.community.common.conf.JWidget
import org.quanolin.intellij.community.common.util.BcUtil
import org.quanolin.intellij.community.common.util.ClassCommon
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil
import org.quanolin.intellij.community.common.util.DtoConstructorUtil
import org.quanolin.intellij.community.common.util.DtoMetaModelUtil
import org.quanolin.intellij.community.common.util.EnumBcUtil
import org.quanolin.intellij.community.common.util.EnumConstant
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.JavaFacade
import org.quanolin.intellij.community.common.util.JavaUtil
import org.quanolin.intellij.community.common.util.JsonElementGenerator
import org.quanolin.intellij.community.common.util.JsonFacade
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils
import org.quanolin.intellij.community.exception.PlatformValidationException

public abstract class AbstractVersionAwareWidgetNewFieldGenerator(prj: Project, tagValue: JsonStringLiteral) {

    var prj: Project = prj
    /**
     * Every lateinit property below is assigned by initAndValidate during construction, so a
     * constructed instance has all of them set; if any lookup fails, construction throws instead.
     */
    lateinit var module: Module
    lateinit var pkg: String
    lateinit var persistenceVersion: String
    lateinit var dtoPsiClz: PsiClass
    lateinit var entityPsiClz: PsiClass
    lateinit var keyProp: JsonProperty
    lateinit var fieldName: String
    lateinit var type: String
    lateinit var bcJsonStringLiteral: JsonStringLiteral
    lateinit var bc: String
    lateinit var bcPsiElement: PsiEnumConstant
    lateinit var bcEnumServiceClass: PsiClass
    lateinit var dtoMetaPsiClzFQN: String
    lateinit var versionAwareClass: PsiClass
    lateinit var doUpdateEntityMethod: PsiMethod
    lateinit var fieldMetaImplClass: PsiClass
    lateinit var buildRowDependentMetaMethod: PsiMethod
    lateinit var buildRowIndependentMetaMethod: PsiMethod
    /**
     * Both mappers are nullable, but the final check in initAndValidate guarantees that at least
     * one of them is non-null.
     */
    var dtoConstructorMapper: PsiMethod? = null
    var dtoBeanMapper: PsiClass? = null

    /**
     * Uses this.prj because the constructor parameter prj has the same name as the property.
     */
    init {
        initAndValidate(this.prj, tagValue)
    }

    /**
     * The order of steps matters, because each lookup takes the result of the one before it: key →
     * module and property → bc literal → enum constant → service class → methods and builder class
     * → DTO → entity → mappers.
     */
    private fun initAndValidate(prj: Project, keyValue: JsonStringLiteral) {
        module = ModuleUtil.findModuleForPsiElement(keyValue) ?: throw PlatformValidationException(
            "cannot determine project module for <a href=\"1\">key</a>",
            keyValue,
            prj,
        )
        pkg = Cache.getPlatformRootPackageWithoutDot(prj, module)
        persistenceVersion = Cache.getPersistenceVersionWithoutDot(prj, module)
        val keyProp = JsonFacade.getParentOfType(keyValue, JsonProperty::class.java)
            ?: throw PlatformValidationException(
                "<a href=\"1\">key</a> must belong to a valid json property",
                keyValue,
                prj,
            )
        this.keyProp = keyProp
        // The raw key text is turned into a Java identifier first, and a blank result is rejected
        // before any class lookup starts.
        fieldName = JavaFacade.convertToJavaIdentifier(JsonFacade.getValue(keyValue))
        if (fieldName!!.trim().isBlank()) {
            throw PlatformValidationException(
                "<a href=\"1\">key</a> must not be empty, but was key = \"$fieldName",
                keyValue,
                prj,
            )
        }
        type = JWidget.getFieldType(this.keyProp) ?: throw PlatformValidationException(
            "cannot determine <a href=\"1\">field</a> type",
            this.keyProp,
            prj,
        )
        // The bc is not read from the key itself but from the nearest bc literal found starting at
        // the key, so it decides which service gets the field.
        bcJsonStringLiteral = BcUtil.getNearestBc(keyValue)
            ?: throw PlatformValidationException(
                "cannot determine bc tag or value for <a href=\"1\">key</a> in current widget",
                this.keyProp,
                prj,
            )
        bc = JsonFacade.getValue(bcJsonStringLiteral!!)
        if (bc!!.trim().isBlank()) {
            throw PlatformValidationException(
                "widget <a href=\"1\">bc</a> must not be empty, but was bc = \"$bc",
                bcJsonStringLiteral,
                prj,
            )
        }
        // Of the pair this call returns, only the first element (the navigation target) is used
        // here.
        val bcEnumConstant = EnumBcUtil.getLinkAndAutocompletionByBc(bc!!, prj, module).first as PsiEnumConstant?
            ?: throw PlatformValidationException(
                "cannot determine enum where <a href=\"1\">bc</a> = $bc is defined",
                bcJsonStringLiteral,
                prj,
            )
        bcPsiElement = bcEnumConstant
        bcEnumServiceClass = EnumBcUtil.getBcServiceClass(bcPsiElement!!, prj, module) ?: throw PlatformValidationException(
            "cannot determine Service class for <a href=\"1\">bc</a> = $bc in enum = ${bcPsiElement!!.containingClass?.qualifiedName}",
            bcPsiElement,
            prj,
        )
        // versionAwareClass is the class that receives the new service fields in generateCode,
        // while the method lookups below take bcEnumServiceClass as their argument.
        versionAwareClass = JavaUtil.getAnyImplementationIfInterfaceOrElseClass(bcEnumServiceClass!!, module) ?: throw PlatformValidationException(
            "cannot determine Implementation of <a href=\"1\">Service class</a> = ${bcEnumServiceClass!!.qualifiedName} for bc = $bc defined in enum = ${bcPsiElement!!.containingClass?.qualifiedName}",
            bcEnumServiceClass,
            prj,
        )
        doUpdateEntityMethod = VersionAwareServiceUtils.getDoUpdateEntityMethod(bcEnumServiceClass!!, module) ?: throw PlatformValidationException(
            "cannot determine doUpdateEntity(..) method in <a href=\"1\">Service class</a> = ${versionAwareClass!!.qualifiedName} for bc = $bc defined in enum = ${bcPsiElement!!.containingClass?.qualifiedName}",
            versionAwareClass,
            prj,
        )
        fieldMetaImplClass = FieldMetaBuilderUtil.getFieldMetaImplClass(bcEnumServiceClass!!, module) ?: throw PlatformValidationException(
            "cannot determine FieldMetaBuilder implementation for <a href=\"1\">Service class</a> = ${versionAwareClass!!.qualifiedName} for bc = $bc defined in enum = ${bcPsiElement!!.containingClass?.qualifiedName}",
            versionAwareClass,
            prj,
        )
        buildRowDependentMetaMethod = FieldMetaBuilderUtil.getBuildRowDependentMetaMethod(fieldMetaImplClass!!) ?: throw PlatformValidationException(
            "cannot determine buildRowDependentMeta(...) method in <a href=\"1\">FieldMetaBuilder class</a> = ${fieldMetaImplClass!!.qualifiedName} for Service class = ${versionAwareClass!!.qualifiedName} for bc = $bc defined in enum = ${bcPsiElement!!.containingClass?.qualifiedName}",
            fieldMetaImplClass,
            prj,
        )
        buildRowIndependentMetaMethod = FieldMetaBuilderUtil.getBuildRowIndependentMetaMethod(fieldMetaImplClass!!) ?: throw PlatformValidationException(
            "cannot determine buildRowIndependentMeta(...) method in <a href=\"1\">FieldMetaBuilder class</a> = ${fieldMetaImplClass!!.qualifiedName} for Service class = ${versionAwareClass!!.qualifiedName} for bc = $bc defined in enum = ${bcPsiElement!!.containingClass?.qualifiedName}",
            fieldMetaImplClass,
            prj,
        )
        dtoPsiClz = EnumBcUtil.getBcServiceDtoClass(bcEnumServiceClass!!, prj, module) ?: throw PlatformValidationException(
            "cannot determine Dto of <a href=\"1\">Service class</a> = ${bcEnumServiceClass!!.qualifiedName} for bc = $bc defined in enum = ${bcPsiElement!!.containingClass?.qualifiedName}",
            bcEnumServiceClass,
            prj,
        )
        // Syncs the DTO meta model class once up front and keeps only the first element of the
        // returned pair, its qualified name; generateCode syncs it again after the DTO has
        // changed.
        dtoMetaPsiClzFQN = DtoMetaModelUtil.syncDtoMetaModelClass(
            dtoPsiClz!!,
            JavaPsiFacade.getInstance(prj),
            SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj),
        ).first
        // === entity
        entityPsiClz = EnumBcUtil.getBcServiceEntityClass(bcEnumServiceClass!!, prj, module) ?: throw PlatformValidationException(
            "cannot determine <a href=\"1\">Entity</a> of Service = ${bcEnumServiceClass!!.qualifiedName} for bc = $bc defined in enum = ${bcPsiElement!!.containingClass?.qualifiedName}",
            bcEnumServiceClass,
            prj,
        )
        dtoBeanMapper = DtoConstructorUtil.getDtoBeanMapper(dtoPsiClz!!, entityPsiClz!!)
        dtoConstructorMapper = DataResponseDTOUtil.getDtoConstructorMapper(dtoPsiClz!!, entityPsiClz!!)
        // At least one of the two mapper kinds must exist; when both exist, generateCode updates
        // both.
        if ((dtoBeanMapper == null) && (dtoConstructorMapper == null)) { //throw error if no mapper found
            throw PlatformValidationException(
                "cannot determine mapper from Entity to <a href=\"1\">DTO</a> (neither Dto constructor(E entity) nor DtoConstructor<E, D> found) for dto ${dtoPsiClz!!.qualifiedName} and entity ${entityPsiClz!!.qualifiedName} of Service = ${bcEnumServiceClass!!.qualifiedName} of bc = $bc defined in enum = ${bcPsiElement!!.containingClass?.qualifiedName}",
                dtoPsiClz,
                prj,
            )
        }
    }

    abstract fun fieldTypes(): List<String>

    abstract fun prepareFieldCreation(): Result

    /**
     * prepareFieldCreation and generateCode both change PSI, so they run together in one write
     * action. Any exception from either is rethrown as PlatformValidationException with the
     * original as its cause, and the class list that generateCode returns is thrown away here.
     */
    public fun createField() {
        ApplicationManager.getApplication().runWriteAction(Runnable {
            try {
                val result = prepareFieldCreation()
                generateCode(result)
            } catch (e: Exception) {
                throw PlatformValidationException(
                    "Generation not available",
                    null,
                    e,
                    prj,
                )
            }
        })


    }

    /**
     * The JSON is edited before any Java class. Each step passes the matching Result list to the
     * target resolved in the constructor, and the method returns a one-element list holding the
     * DTO class.
     */
    fun generateCode(result: Result): List<PsiClass> {
        val javaEF = JavaPsiFacade.getElementFactory(prj)
        // Both JSON helpers work on the JSON object that encloses keyProp, so the key's sibling
        // properties are what get edited.
        renameKeyTagIfNeeded(prj, keyProp!!, fieldName)
        fillLabelTitleTag(prj, keyProp!!, fieldName)

        // === dto
        ClassCommon.addFieldWithAnnotaions(prj, dtoPsiClz, result.dtoFields)

        // === bc enum
        ClassCommon.addEnumConstant(prj!!, bcPsiElement!!.containingClass, result.bcEnumServiceConstants)

        //=== entity
        ClassCommon.addFieldWithAnnotaions(prj, entityPsiClz, result.entityFields)

        //=== version aware serivce
        VersionAwareServiceUtils.addMapDtoToEntityFieldIfChanged(prj, doUpdateEntityMethod, result.versionAwareDoUpdate, javaEF)
        // Statements from versionAwareDoUpdate go into the doUpdateEntity method, while plain
        // fields go into versionAwareClass.
        ClassCommon.addFieldWithAnnotaions(prj, versionAwareClass, result.versionAwareFields)

        //=== service method: fieldMetaBuilder
        FieldMetaBuilderUtil.rowIndependentMetaEnableFilterForField(prj, buildRowIndependentMetaMethod, result.rowIndependentMeta, javaEF)
        // The row-independent and row-dependent meta lines go into their own builder methods,
        // found in fieldMetaImplClass during construction.
        FieldMetaBuilderUtil.rowDependedMetaSetFieldEnabled(prj, buildRowDependentMetaMethod, result.rowDependentMeta, javaEF)


        //=== dto converter
        if (dtoBeanMapper != null) {
            DtoConstructorUtil.addEntityToDtoFieldMapping(prj, result.mapperBuilderPutLines, dtoBeanMapper!!)
        }
        if (dtoConstructorMapper != null) {
            DataResponseDTOUtil.addEntityToDtoFieldMapping(
                prj,
                dtoConstructorMapper!!,
                result.dtoConstructorMapFormEntity,
                javaEF,
            )
        }

        //=== dto meta builder
        val scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        // Runs the sync again so that the meta model picks up the DTO fields added above.
        val syncResult = DtoMetaModelUtil.syncDtoMetaModelClass(
            dtoPsiClz!!,
            JavaPsiFacade.getInstance(prj),
            scp,
        )
        // The second element of the sync result chooses the message: false shows a reminder to
        // rebuild so the DTO_ classes are regenerated. A null value would throw here because of
        // !!.
        if (!syncResult.second!!) {
            JavaFacade.showSuccessNotification(
                prj,
                "Success! Remember: do 'mvn clean install' before Application run (to regenerate DTO_ classes)",
            )
        } else { //success
            JavaFacade.showSuccessNotification(prj, "Success!")
        }
        return listOf(dtoPsiClz)
    }

    /**
     * Replaces the FIELDS_KEY value of the enclosing JSON object with fieldName, but only when
     * that value exists and differs. For example, "foo" with fieldName "fooBar" is replaced;
     * "fooBar" is left alone; if the property is absent, nothing happens.
     */
    fun renameKeyTagIfNeeded(prj: Project, tagProperty: JsonProperty, fieldName: String?) {
        if (fieldName == null) {
            return
        }
        val parentOfType = JsonFacade.getParentOfType(tagProperty, JsonObject::class.java) ?: return
        val fieldObject = parentOfType
        val `fieldsKeyTagStringLiteral`: JsonStringLiteral? =
            JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_KEY)
        // The replacement literal is built before the comparison, so it is created even when no
        // replacement follows.
        val `fieldsKeyNewValue`: JsonValue =
            JsonElementGenerator(prj).createValue("\"$fieldName\"")


        //check current key name in json
        val `prevKeyName` = JsonFacade.safeGetValue(`fieldsKeyTagStringLiteral`)
        if ((`prevKeyName` != null) && (`prevKeyName` != fieldName)) { //replace key in json
            `fieldsKeyTagStringLiteral`?.replace(`fieldsKeyNewValue`)
        }
    }

    /**
     * Builds readable text from the camel-case field name: "firstName" splits into "first" and
     * "Name", is joined as "first Name", and its first letter is capitalised to give "First Name".
     * Title and label are written only when they are present and blank. A missing label makes the
     * condition true, but the safe call then does nothing, so no label is ever created.
     */
    fun fillLabelTitleTag(prj: Project, tagProperty: JsonProperty, fieldName: String?) {
        if (fieldName == null) {
            return
        }
        val parentOfType = JsonFacade.getParentOfType(tagProperty, JsonObject::class.java) ?: return
        val fieldObject = parentOfType
        val `fieldsTitleTagStringLiteral`: JsonStringLiteral? =
            JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.TITLE)
        val `fieldsLabelTagStringLiteral`: JsonStringLiteral? =
            JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.LABEL)
        val `titleOrLabelNewValue`: String =
            StringUtils.join(
                StringUtils.splitByCharacterTypeCamelCase(fieldName),
                " ",
            ).replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
        // The same JsonValue instance is passed to both title and label replacement.
        val `fieldsKeyNewValue`: JsonValue =
            JsonElementGenerator(prj).createValue("\"${`titleOrLabelNewValue`}\"")
        val fillIfBlankTitle = `fieldsTitleTagStringLiteral` != null && JsonFacade.getValue(`fieldsTitleTagStringLiteral`).isBlank()
        val fillIfAbsentLabel = `fieldsLabelTagStringLiteral` == null || JsonFacade.getValue(`fieldsLabelTagStringLiteral`).isBlank()
        if (fillIfBlankTitle) {
            `fieldsTitleTagStringLiteral`?.replace(`fieldsKeyNewValue`)
        }
        if (fillIfAbsentLabel) {
            `fieldsLabelTagStringLiteral`?.replace(`fieldsKeyNewValue`)
        }
    }

    /**
     * Holds what a subclass wants generated, one list per target. Each Function maps the parameter
     * object given by the matching util call to a line of Java source.
     */
    class Result {
        //rim
        var rowIndependentMeta: ArrayList<Function<FieldMetaBuilderUtil.RowIndependentMetaprms, String>> =
            ArrayList()
        var rowDependentMeta: ArrayList<Function<FieldMetaBuilderUtil.RowDependentMetaprms, String>> =
            ArrayList()

        //va
        var versionAwareDoUpdate: ArrayList<Function<VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto, String>> =
            ArrayList()

        //dc
        var dtoConstructorMapFormEntity: ArrayList<Function<DataResponseDTOUtil.DtoConstructorprms, String>> =
            ArrayList()
        /**
         * Plain lines for the bean mapper, used only when dtoBeanMapper was found;
         * dtoConstructorMapFormEntity serves the constructor mapper.
         */
        var mapperBuilderPutLines: ArrayList<String> = ArrayList()

        //=== dto
        var dtoFields: ArrayList<FieldWithAnnotation> = ArrayList()

        //=== versionaware
        var versionAwareFields: ArrayList<FieldWithAnnotation> = ArrayList()

        //=== dto meta model
        var dtoMetaModelFields: ArrayList<FieldWithAnnotation> = ArrayList()

        //=== bc
        var bcEnumServiceConstants: ArrayList<EnumConstant> = ArrayList()

        //=== entity
        var entityFields: ArrayList<FieldWithAnnotation> = ArrayList()
        var popupEntityFields: ArrayList<FieldWithAnnotation> = ArrayList()
    }

    /**
     * Names that start with an upper-case letter come back unchanged; int and char have irregular
     * wrappers; any other name is simply capitalised, so "long" becomes "Long" and "boolean"
     * becomes "Boolean". An empty string makes first() throw NoSuchElementException.
     */
    fun fromPrimitiveToObject(`type`: String): String {
        if (type.first().isUpperCase()) return `type`
        if (`type`.equals("int")) return "Integer"
        if (`type`.equals("char")) return "Character"
        return `type`.first().uppercase() + `type`.substring(1)
    }

    companion object {
        /**
         * The enum is placed beside the entity when there is one, otherwise beside the DTO. Its
         * name is the field name plus "Enum" with the first letter capitalised, so "status" gives
         * "StatusEnum". It is created from the J2EE template "PlatformDictionaryEnum" with empty
         * properties, and its qualified name is returned.
         */
        fun createEnum(
            project: Project,
            fieldName: String,
            dtoPsiClass: PsiClass,
            entityPsiClass: PsiClass?,
        ): String {
            val enumDir = if (entityPsiClass != null) {
                getEnumDirectory(entityPsiClass.containingFile.containingDirectory)
            } else {
                getEnumDirectory(dtoPsiClass.containingFile.containingDirectory)
            }
            val `targetEnumName` = "${fieldName}Enum".replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
            val `enumFileName` = suggestNonConflictingFileName(enumDir, `targetEnumName`, ".java")
            val `enumTemplate` = FileTemplateManager.getInstance(project)
                .getJ2eeTemplate("PlatformDictionaryEnum")
            val enumPsiJavaFile = FileTemplateUtil.createFromTemplate(
                enumTemplate, `enumFileName`, Properties(), enumDir
            ) as PsiClass
            // A created class without a qualified name is reported as a validation error rather
            // than returned as null.
            return enumPsiJavaFile.qualifiedName
                ?: throw PlatformValidationException(
                    "Cannot determine qualified name of created <a href=\"1\">enum</a>",
                    enumPsiJavaFile,
                    project,
                )
        }

        /**
         * Tries the base name first, then base1 through base9999, and takes the first name not
         * already used by a file directly in enumDir. For example, if StatusEnum.java and
         * StatusEnum1.java exist, it returns StatusEnum2.java. If all 10000 names are taken, it
         * appends a random UUID with its dashes removed.
         */
        fun suggestNonConflictingFileName(
            enumDir: PsiDirectory,
            `origEnumName`: String,
            `extWithDot`: String,
        ): String {

            var `enumName` : String? = null
            // The existing names are collected once, so the loop does not query the directory
            // again on each try.
            val `directoryFileNames` = enumDir.files.map { `it`.name }.toSet()
            for( `i` in 0 until 10000) {
                if (!`directoryFileNames`
                    .contains(
                        `origEnumName` +
                                (if (`i` == 0) "" else "$i") +
                                `extWithDot`
                    )
                ) {
                    `enumName` = `origEnumName` +
                            (if (`i` == 0) "" else "$i") +
                            `extWithDot`
                    break
                }
            }
            return `enumName` ?: (`origEnumName` + UUID.randomUUID().toString()
                .replace("-", "") + `extWithDot`)
        }

        /**
         * Prefers an existing "enums" subdirectory, then "enum", and otherwise creates "enums".
         * That last step changes the file system, so it needs the write action that createField
         * provides.
         */
        fun getEnumDirectory(
            entityDir: PsiDirectory,
            ): PsiDirectory {
            var `enumDir` = entityDir.findSubdirectory("enums")
            if (`enumDir` == null) {
                `enumDir` = entityDir.findSubdirectory("enum")
            }
            if (`enumDir` == null) {
                `enumDir` = entityDir.createSubdirectory("enums")
            }
            return `enumDir`
        }
    }
}
