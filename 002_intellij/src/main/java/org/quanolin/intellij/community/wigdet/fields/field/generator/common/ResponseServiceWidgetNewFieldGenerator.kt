/*
 * Adds a new field to a business component's service stack, starting from a widget JSON key
 * literal. Construction calls initAndValidate, which resolves the module, the field name and type,
 * the nearest bc, its enum constant, the service class and its implementation, the
 * FieldMetaBuilder methods, the DTO and its meta model, the entity and the mappers. It then stores
 * them in contextResponseServiceGenerator or throws PlatformValidationException at the first
 * missing piece. Subclasses fill a Result with code fragments in prepareFieldCreation, and
 * createField runs generateCode inside a write action to apply each Result list to its PSI target.
 * Companion helpers decide which field types suit pick lists and filter providers, and create enum
 * files from a template.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.common

import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiField
import com.intellij.psi.PsiType
import java.util.Locale
import java.util.Properties
import java.util.UUID
import org.apache.commons.lang3.StringUtils
import org.quanolin.intellij.community.common.Cache.getPersistenceVersionWithoutDot
import org.quanolin.intellij.community.common.Cache.getPlatformRootPackageWithoutDot
import org.quanolin.intellij.community.common.conf.JWidget
import org.quanolin.intellij.community.common.conf.JWidget.getFieldType
import org.quanolin.intellij.community.common.util.BcUtil.getNearestBc
import org.quanolin.intellij.community.common.util.ClassCommon.addEnumConstant
import org.quanolin.intellij.community.common.util.ClassCommon.addFieldWithAnnotaions
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil.DtoConstructorprms
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil.getDtoConstructorMapper
import org.quanolin.intellij.community.common.util.DtoConstructorUtil
import org.quanolin.intellij.community.common.util.DtoConstructorUtil.getDtoBeanMapper
import org.quanolin.intellij.community.common.util.DtoMetaModelUtil.syncDtoMetaModelClass
import org.quanolin.intellij.community.common.util.EnumBcUtil.getBcServiceClass
import org.quanolin.intellij.community.common.util.EnumBcUtil.getBcServiceDtoClass
import org.quanolin.intellij.community.common.util.EnumBcUtil.getLinkAndAutocompletionByBc
import org.quanolin.intellij.community.common.util.EnumConstant
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.RowDependentMetaprms
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.RowIndependentMetaprms
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.getBuildRowDependentMetaMethod
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.getBuildRowIndependentMetaMethod
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.getResponseServiceMetaImplClass
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.rowDependedMetaSetFieldEnabled
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil.rowIndependentMetaEnableFilterForField
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.JavaFacade.castPrimitiveToObject
import org.quanolin.intellij.community.common.util.JavaFacade.convertToJavaIdentifier
import org.quanolin.intellij.community.common.util.JavaFacade.isPrimitiveType
import org.quanolin.intellij.community.common.util.JavaFacade.showSuccessNotification
import org.quanolin.intellij.community.common.util.JavaUtil.getAnyImplementationIfInterfaceOrElseClass
import org.quanolin.intellij.community.common.util.JsonElementGenerator
import org.quanolin.intellij.community.common.util.JsonFacade
import org.quanolin.intellij.community.common.util.JsonFacade.getParentOfType
import org.quanolin.intellij.community.common.util.JsonFacade.safeGetPropertyValueOfType
import org.quanolin.intellij.community.common.util.JsonFacade.safeGetValueAsString
import org.quanolin.intellij.community.common.util.ResponseServiceUtils.getResponseAwareServiceEntity
import org.quanolin.intellij.community.common.util.SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils.addMapDtoToEntityFieldIfChanged
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils.getDoUpdateEntityMethod
import org.quanolin.intellij.community.exception.PlatformValidationException
import org.quanolin.intellij.community.wigdet.fields.AwareResponseServiceType

/**
 * The constructor validates right away, so creating an instance throws when any required PSI
 * element cannot be resolved.
 */
@Suppress("TooManyFunctions")
abstract class ResponseServiceWidgetNewFieldGenerator(var prj: Project, tagValue: JsonStringLiteral) {

    companion object {
        /**
         * Values are the qualified names that isSuitableFields accepts. "Enum" is a marker rather
         * than a class name, and the dictionary value is a dot-prefixed suffix that isDictionary
         * appends to the platform root package.
         */
        val SUPPORT_TYPES_FOR_PICK_LIST_AND_MULTIVALUE = mapOf(
            "String" to "java.lang.String",
            "LocalDateTime" to "java.time.LocalDateTime",
            "Long" to "java.lang.Long",
            "Double" to "java.lang.Double",
            "Enum" to "Enum",
            "Dictionary extension" to ".dictionary.Dictionary",
            "Boolean" to "java.lang.Boolean"
        )
        /**
         * Keys are qualified type names plus the markers "Enum" and "Dictionary". Values are
         * dot-prefixed class-literal suffixes that getProviderType returns without adding any
         * package.
         */
        val PROVIDER_TYPES = mapOf(
            "java.lang.String" to ".core.util.filter.provider.impl.StringValueProvider.class",
            "java.time.LocalDateTime" to ".core.util.filter.provider.impl.DateValueProvider.class",
            "java.lang.Long" to ".core.util.filter.provider.impl.LongValueProvider.class",
            "java.lang.Double" to ".core.util.filter.provider.impl.BigDecimalValueProvider.class",
            "Enum" to ".core.util.filter.provider.impl.EnumValueProvider.class",
            "Dictionary" to ".core.util.filter.provider.impl.DictionaryValueProvider.class",
            "java.lang.Boolean" to ".core.util.filter.provider.impl.BooleanValueProvider.class"
        )

        /**
         * Puts the enum beside the entity when one is given, otherwise beside the DTO, inside the
         * directory chosen by getEnumDirectory. The name is the field name with its first letter
         * capitalised plus "Enum": field "status" gives "StatusEnum.java", or "StatusEnum1.java"
         * when that file already exists. Returns the qualified name of the created class.
         */
        fun createEnum(project: Project, fieldName: String, dtoPsiClass: PsiClass, entityPsiClass: PsiClass?): String {

            val enumDirectory: PsiDirectory

            if (entityPsiClass != null) {
                val entityDir = entityPsiClass.containingFile.containingDirectory
                enumDirectory = getEnumDirectory(entityDir)
            } else {
                val entityDir = dtoPsiClass.containingFile.containingDirectory
                enumDirectory = getEnumDirectory(entityDir)
            }

            val enumName = fieldName + "Enum"
            // Capitalisation uses the default locale, and only a lowercase first character is
            // changed.
            var origEnumName: String =
                enumName.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase(Locale.getDefault()) else ch.toString() }
            // The suggested name already carries the ".java" extension, and that full name is what
            // createFromTemplate receives.
            var enumFileName: String =
                suggestNonConflictingFileName(enumDirectory, origEnumName, ".java")

            val template = FileTemplateManager.getInstance(project).getJ2eeTemplate("PlatformDictionaryEnum")
            // Passes no extra template properties. The created element is cast to PsiClass, so the
            // "PlatformDictionaryEnum" template has to produce a class.
            val result = FileTemplateUtil.createFromTemplate(template, enumFileName, Properties(), enumDirectory) as PsiClass
            return result.qualifiedName
                ?: throw PlatformValidationException("Cannot determine qualified name of created <a href=\"1\">enum</a>", result, project)
        }

        /**
         * Tries the plain name first, then suffixes 1 through 9999, and returns the first
         * candidate, extension included, that matches no existing file name exactly. For example,
         * with StatusEnum.java and StatusEnum1.java present it returns StatusEnum2.java.
         */
        fun suggestNonConflictingFileName(enumDir: PsiDirectory, origEnumName: String, extWithDot: String): String {
            var enumName: String? = null
            // Reads the directory's file names into a set once, so every candidate check is a set
            // lookup instead of another directory scan.
            val directoryFileNames = enumDir.files.map { it.name }.toSet()
            for (i in (0 until 10_000)) {
                val postfix = if (i == 0) "" else i.toString()
                if (!directoryFileNames.contains(origEnumName + postfix + extWithDot)) {
                    enumName = origEnumName + postfix + extWithDot
                    break
                }
            }
            // all numbered names are taken: fall back to a random suffix
            return enumName ?: (origEnumName + UUID.randomUUID().toString().replace("-", "") + extWithDot)
        }

        /**
         * Prefers an existing "enums" subdirectory, then "enum", and creates "enums" only when
         * neither exists. Creating a directory changes PSI, so this has to run where write access
         * is allowed.
         */
        fun getEnumDirectory(entityDir: PsiDirectory): PsiDirectory {
            return entityDir.findSubdirectory("enums") ?: entityDir.findSubdirectory("enum") ?: entityDir.createSubdirectory("enums")
        }

        /**
         * Primitive types are boxed through castPrimitiveToObject and then compared against the
         * supported qualified names. A class type qualifies when it resolves to an enum, a
         * supported class, or a dictionary subclass. Unresolvable class types and every other kind
         * of type return false.
         */
        fun isSuitableFields(field: PsiField, pkj: String): Boolean {

            if (isPrimitiveType(field.type.canonicalText)) {
                return SUPPORT_TYPES_FOR_PICK_LIST_AND_MULTIVALUE.values.contains(castPrimitiveToObject(field.type.canonicalText))
            } else if (field.type is PsiClassType) {
                val classType = field.type as PsiClassType
                classType.resolve()?.let { psiClass ->
                    if (psiClass.isEnum || SUPPORT_TYPES_FOR_PICK_LIST_AND_MULTIVALUE.values.contains(psiClass.qualifiedName)) {
                        return true
                    } else if (isDictionary(psiClass, pkj)) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Checks only the direct supertypes returned by PsiClass.supers, so a class that reaches
         * Dictionary through an intermediate class is not matched. With pkj "org.acme" the
         * expected supertype is "org.acme.dictionary.Dictionary".
         */
        fun isDictionary(psiClass: PsiClass, pkj: String): Boolean {
            return psiClass.supers.find { pkj + SUPPORT_TYPES_FOR_PICK_LIST_AND_MULTIVALUE["Dictionary extension"] == it.qualifiedName } != null
        }

        /**
         * Checks run in this order: enum, dictionary subclass, exact qualified-name lookup. The
         * dictionary check comes before the map lookup because dictionary subclasses are not map
         * keys. Primitive types, unresolved classes and unlisted classes all yield an empty
         * string.
         */
        fun getProviderType(psiType: PsiType, pkg: String): String {
            if (psiType is PsiClassType) {
                psiType.resolve()?.let { psiClass ->
                    if (psiClass.isEnum) {
                        return PROVIDER_TYPES["Enum"]!!
                    } else if (isDictionary(psiClass, pkg)) {
                        return PROVIDER_TYPES["Dictionary"]!!
                    } else if (PROVIDER_TYPES.containsKey(psiClass.qualifiedName)) {
                        return PROVIDER_TYPES[psiClass.qualifiedName]!!
                    }
                }
            }
            return ""
        }
    }

    /**
     * Assigned as the last step of initAndValidate. Because the constructor throws on any earlier
     * failure, every constructed instance has it set.
     */
    lateinit var contextResponseServiceGenerator: ContextResponseServiceGenerator

    /**
     * Runs during base-class construction, before subclass property initialisers, so
     * initAndValidate must not rely on subclass state or overridable members.
     */
    init {
        initAndValidate(prj, tagValue)
    }

    /**
     * Resolves every PSI element the generator needs (service, dto, entity, meta builder, mappers)
     * and fails with a navigable message at the first one that cannot be found.
     */
    @Suppress(
        "LongMethod",
    )
    private fun initAndValidate(prj: Project, keyValue: JsonStringLiteral) {
        val module = ModuleUtil.findModuleForPsiElement(keyValue)
            ?: throw PlatformValidationException("cannot determine project module for <a href=\"1\">key</a>", keyValue, prj)


        // The root package has no trailing dot, which matches the dot-prefixed suffixes in the
        // companion maps.
        val pkg = getPlatformRootPackageWithoutDot(prj, module)
        val persistenceVersion = getPersistenceVersionWithoutDot(prj, module)

        val keyProp = getParentOfType(keyValue, JsonProperty::class.java)
            ?: throw PlatformValidationException("<a href=\"1\">key</a> must belong to a valid json property", keyValue, prj)

        // The JSON key's text is converted to a Java identifier. A null conversion result fails
        // here with a NullPointerException rather than a PlatformValidationException.
        val fieldName = convertToJavaIdentifier(JsonFacade.getValue(keyValue))!!
        if (fieldName.trim().isBlank()) {
            throw PlatformValidationException("<a href=\"1\">key</a> must not be empty, but was key = \"${fieldName}", keyValue, prj)
        }

        val type: String = getFieldType(keyProp)
            ?: throw PlatformValidationException("cannot determine <a href=\"1\">field</a> type", keyProp, prj)

        // The bc is taken from the nearest bc literal around the key, and that literal is also the
        // navigation target in later error messages.
        val bcJsonStringLiteral: JsonStringLiteral = getNearestBc(keyValue)
            ?: throw PlatformValidationException("cannot determine bc tag or value for <a href=\"1\">key</a> in current widget", keyProp,
                prj
            )
        val bc = JsonFacade.getValue(bcJsonStringLiteral)

        if (bc.trim().isBlank()) {
            throw PlatformValidationException(
                "widget <a href=\"1\">bc</a> must not be empty, but was bc = \"${bc}", bcJsonStringLiteral, prj
            )
        }
        // The first element of the pair is the bc enum constant. Its containing class appears in
        // the messages and later receives the generated enum constants.
        val bcPsiElement = getLinkAndAutocompletionByBc(bc, prj, module).first
            ?: throw PlatformValidationException(
                "cannot determine enum where <a href=\"1\">bc</a> = $bc is defined", bcJsonStringLiteral, prj
            )

        val bcEnumServiceClass = getBcServiceClass(bcPsiElement, prj, module)
            ?: throw PlatformValidationException(
                "cannot determine Service class for <a href=\"1\">bc</a> = $bc in enum = ${bcPsiElement.containingClass?.qualifiedName}",
                bcPsiElement, prj
            )

        // When the bc service is an interface, some implementation of it is used; otherwise the
        // class itself is used.
        val responseAwareServiceClass: PsiClass =
            getAnyImplementationIfInterfaceOrElseClass(bcEnumServiceClass)
                ?: throw PlatformValidationException(
                    "cannot determine Implementation of <a href=\"1\">Service class</a> = ${bcEnumServiceClass.qualifiedName} for bc = $bc " +
                            "defined in enum = ${bcPsiElement.containingClass?.qualifiedName}", bcEnumServiceClass, prj
                )

        val doUpdateEntityMethod =
            getDoUpdateEntityMethod(bcEnumServiceClass)
                ?: throw PlatformValidationException(
                    "cannot determine doUpdateEntity(..) method in <a href=\"1\">Service class</a> = ${responseAwareServiceClass.qualifiedName} for bc = $bc " +
                            "defined in enum = ${bcPsiElement.containingClass?.qualifiedName}", responseAwareServiceClass,  prj
                )

        val fieldMetaImplClass: PsiClass =
            getResponseServiceMetaImplClass(bcEnumServiceClass, module)
                ?: throw PlatformValidationException(
                    "cannot determine FieldMetaBuilder implementation for <a href=\"1\">Service class</a> = ${responseAwareServiceClass.qualifiedName} " +
                            "for bc = $bc defined in enum = ${bcPsiElement.containingClass?.qualifiedName}", responseAwareServiceClass,  prj
                )

        val buildRowDependentMetaMethod =
            getBuildRowDependentMetaMethod(fieldMetaImplClass)
                ?: throw PlatformValidationException(
                    "cannot determine buildRowDependentMeta(...) method in <a href=\"1\">FieldMetaBuilder class</a> = ${fieldMetaImplClass.qualifiedName} for " +
                            "Service class = ${responseAwareServiceClass.qualifiedName} for bc = $bc " +
                            "defined in enum = ${bcPsiElement.containingClass?.qualifiedName}", fieldMetaImplClass, prj
                )

        val buildRowIndependentMetaMethod =
            getBuildRowIndependentMetaMethod(fieldMetaImplClass)
                ?: throw PlatformValidationException(
                    "cannot determine buildRowIndependentMeta(...) method in <a href=\"1\">FieldMetaBuilder class</a> = ${fieldMetaImplClass.qualifiedName} for " +
                            "Service class = ${responseAwareServiceClass.qualifiedName} for bc = $bc " +
                            "defined in enum = ${bcPsiElement.containingClass?.qualifiedName}", fieldMetaImplClass, prj
                )

        val dtoPsiClz = getBcServiceDtoClass(bcEnumServiceClass, prj, module)
            ?: throw PlatformValidationException(
                "cannot determine Dto of <a href=\"1\">Service class</a> = ${bcEnumServiceClass.qualifiedName} for bc = $bc defined in enum = ${bcPsiElement.containingClass?.qualifiedName}",
                bcEnumServiceClass,
                prj
            )
        // The first element of the pair is the DTO meta-model's qualified name, which may be null.
        // generateCode calls the same sync again after it changes the DTO and uses the second
        // element.
        val dtoMetaPsiClzFQN = syncDtoMetaModelClass(
            dtoPsiClz,
            JavaPsiFacade.getInstance(prj),
            getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        ).first

        val entityPsiClz: PsiClass = getResponseAwareServiceEntity(bcEnumServiceClass, prj, module)
            ?: throw PlatformValidationException(
                "cannot determine <a href=\"1\">Entity</a> of Service = ${bcEnumServiceClass.qualifiedName} for bc = $bc " +
                        "defined in enum = ${bcPsiElement.containingClass?.qualifiedName}", bcEnumServiceClass, prj
            )

        // The service type is computed from the entity class, not from the service class.
        val awareResponseServiceType = AwareResponseServiceType.getServiceTypeFromPsiServiceClass(entityPsiClz, prj, module)

        val dtoBeanMapper = getDtoBeanMapper(dtoPsiClz, entityPsiClz)
        val dtoConstructorMapper = getDtoConstructorMapper(dtoPsiClz, entityPsiClz)
        // A mapper is needed only when the entity and DTO are different classes. Both mappers may
        // be found, and generateCode then updates each of them.
        if (!entityPsiClz.isEquivalentTo(dtoPsiClz) && dtoBeanMapper == null && dtoConstructorMapper == null) {
            throw PlatformValidationException(
                "cannot determine mapper from Entity to <a href=\"1\">DTO</a> (neither Dto constructor(E entity) nor DtoConstructor<E, D> found) for dto ${dtoPsiClz.qualifiedName} and entity ${entityPsiClz.qualifiedName} of Service = ${bcEnumServiceClass.qualifiedName} " +
                        "of bc = $bc defined in enum = ${bcPsiElement.containingClass?.qualifiedName}", dtoPsiClz, prj
            )
        }

        // The null-assertion on the meta-model name throws if the sync above returned no qualified
        // name.
        contextResponseServiceGenerator =
            ContextResponseServiceGenerator(
                module, pkg, persistenceVersion, dtoPsiClz, entityPsiClz, keyProp, fieldName, type, bcJsonStringLiteral, bc,
                bcPsiElement, bcEnumServiceClass, dtoMetaPsiClzFQN!!, responseAwareServiceClass,
                doUpdateEntityMethod, fieldMetaImplClass, buildRowDependentMetaMethod, buildRowIndependentMetaMethod, dtoConstructorMapper,
                dtoBeanMapper, awareResponseServiceType
            )
    }


    abstract fun fieldTypes(): List<String>

    /**
     * Subclasses fill a Result with the fragments to insert, or set msgIfNotNeedFenerate so that
     * generation is skipped.
     */
    abstract fun prepareFieldCreation(): Result

    /**
     * Generation edits Java classes and the widget JSON, so it runs inside a write action. Any
     * exception is wrapped, with its cause, into a PlatformValidationException thrown from within
     * that action.
     */
    fun createField() {
        ApplicationManager.getApplication().runWriteAction(Runnable {

            try {
                val result = this.prepareFieldCreation()
                // A null message means code must be generated; otherwise the message is only shown
                // to the user.
                if (result.msgIfNotNeedFenerate == null) {
                    generateCode(result)
                } else {
                    showSuccessNotification(prj, result.msgIfNotNeedFenerate!!)
                }
            } catch (e: Exception) {
                throw PlatformValidationException("Generation not available", null, e, prj)
            }


        })
    }

    /**
     * The widget JSON is adjusted first: the key is renamed and empty title and label are filled.
     * Then each Result list goes to its own target, in this order: DTO fields, bc enum constants,
     * entity fields, the doUpdateEntity mapping, service fields, row-independent meta, and
     * row-dependent meta. Entity-to-DTO mappings follow last. One element factory is shared by
     * every fragment writer.
     */
    fun generateCode(result: Result): List<PsiClass> {
        val javaEF = JavaPsiFacade.getElementFactory(prj)
        renameKeyTagIfNeeded(prj, contextResponseServiceGenerator.keyProp, contextResponseServiceGenerator.fieldName)
        fillLabelTitleTag(prj, contextResponseServiceGenerator.keyProp, contextResponseServiceGenerator.fieldName)
        addFieldWithAnnotaions(prj, contextResponseServiceGenerator.dtoPsiClz, result.dtoFields)
        addEnumConstant(prj, contextResponseServiceGenerator.bcPsiElement.containingClass, result.bcEnumServiceConstants)
        addFieldWithAnnotaions(prj, contextResponseServiceGenerator.entityPsiClz, result.entityFields)
        addMapDtoToEntityFieldIfChanged(prj, contextResponseServiceGenerator.doUpdateEntityMethod, result.versionAwareDoUpdate, javaEF)
        addFieldWithAnnotaions(prj, contextResponseServiceGenerator.responseAwareServiceClass, result.versionAwareFields)
        rowIndependentMetaEnableFilterForField(
            prj,
            contextResponseServiceGenerator.buildRowIndependentMetaMethod,
            result.rowIndependentMeta,
            javaEF
        )
        rowDependedMetaSetFieldEnabled(prj, contextResponseServiceGenerator.buildRowDependentMetaMethod, result.rowDependentMeta, javaEF)

        // Each mapper that was found during validation gets its own mapping lines, so a DTO with
        // both mappers is updated twice.
        contextResponseServiceGenerator.dtoBeanMapper?.let{ dtoTmeEntityMapper->
            DtoConstructorUtil.addEntityToDtoFieldMapping(prj, result.mapperBuilderPutLines, dtoTmeEntityMapper)
        }
        contextResponseServiceGenerator.dtoConstructorMapper?.let{ dtoTmeEntityMapper->
            DataResponseDTOUtil.addEntityToDtoFieldMapping(prj, dtoTmeEntityMapper, result.dtoConstructorMapFormEntity, javaEF)
        }
        val scp = getModuleSearchScopeWithParentsAndChildsAndLibraries(contextResponseServiceGenerator.module, prj)
        // Re-syncs the meta model after the DTO gained fields. When the sync reports false, the
        // notification tells the user to rebuild so that the DTO_ classes are regenerated.
        if (!syncDtoMetaModelClass(contextResponseServiceGenerator.dtoPsiClz, JavaPsiFacade.getInstance(prj), scp).second) {
            showSuccessNotification(prj, "Success! Remember: do 'mvn clean install' before Application run (to regenerate DTO_ classes)")
        } else {
            showSuccessNotification(prj, "Success!")
        }
        // Returns only the DTO class, and createField ignores the return value.
        return listOf(contextResponseServiceGenerator.dtoPsiClz)
    }

    /**
     * Works on the JSON object that encloses the tag property and rewrites its FIELDS_KEY value to
     * the Java field name when the two differ. A missing key, or one whose value
     * safeGetValueAsString cannot read as a string, is left untouched.
     */
    fun renameKeyTagIfNeeded(prj: Project, tagProperty: JsonProperty, fieldName: String?) {
        if (fieldName == null) {
            return
        }
        val fieldObject = getParentOfType(tagProperty, JsonObject::class.java) ?: return

        val keyValue = safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_KEY)
        // Quotes are added by hand, so createValue receives a JSON string literal.
        val value = JsonElementGenerator(prj).createValue<JsonStringLiteral>("\"$fieldName\"")
        val currentKey = safeGetValueAsString(keyValue)
        if (currentKey != null && currentKey != fieldName) {
            keyValue?.replace(value)
        }
    }

    /**
     * Turns the field name into a readable label. For example, "firstNameId" splits into "first",
     * "Name", "Id", joins to "first Name Id", and is capitalised to "First Name Id". Title and
     * label are replaced only when the property exists with a null or blank value, and absent
     * properties are not added.
     */
    fun fillLabelTitleTag(prj: Project, tagProperty: JsonProperty, fieldName: String?) {
        if (fieldName == null) {
            return
        }
        val fieldObject = getParentOfType(tagProperty, JsonObject::class.java) ?: return

        val titleKeyValue = safeGetPropertyValueOfType(fieldObject, JWidget.TITLE)
        val labelKeyValue = safeGetPropertyValueOfType(fieldObject, JWidget.LABEL)
        val titleOrLabel = StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(fieldName), " ")
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }.let { "\"$it\"" }
        val value = JsonElementGenerator(prj).createValue<JsonStringLiteral>(titleOrLabel)
        // A missing title also counts as blank here, but the safe call then skips the replacement.
        if (titleKeyValue?.let { JsonFacade.getValue(it) }.isNullOrBlank()) {
            titleKeyValue?.replace(value)
        }

        if (labelKeyValue?.let { JsonFacade.getValue(it) }.isNullOrBlank()) {
            labelKeyValue?.replace(value)
        }
    }

    /**
     * Names that already start with an uppercase letter pass through unchanged, and int and char
     * map to Integer and Character. All other names are just capitalised, so "long" becomes "Long"
     * and "boolean" becomes "Boolean". An empty string throws from first().
     */
    fun fromPrimitiveToObject(type: String): String {
        return if (type.first().isUpperCase()) {
            type
        } else if (type == "int") {
            "Integer"
        } else if (type == "char") {
            "Character"
        } else {
            type.first().toString().uppercase() + type.substring(1)
        }
    }


    /**
     * Returns only the first type argument, so Set<String> gives String. Raw types, types without
     * arguments and non-class types give null.
     */
    fun getGenericParameterType(setType: PsiType): PsiType? {
        if (setType is PsiClassType) {
            val parameters = setType.parameters
            if (parameters.isNotEmpty()) {
                return parameters[0]
            }
        }
        return null
    }

    /**
     * The canonical text keeps the generic arguments, for example
     * "java.util.Set<java.lang.String>".
     */
    fun getFqnWithGenericFqnType(fieldType: PsiType): String = fieldType.canonicalText

    /**
     * Drops the type arguments, so java.util.Set<java.lang.String> becomes "java.util.Set".
     * Non-class types give an empty string.
     */
    fun getRawType(setType: PsiType): String {
        return if (setType is PsiClassType) {
            val rawType = setType.rawType()
            rawType.canonicalText
        } else {
            ""
        }
    }

    /**
     * Holds what prepareFieldCreation wants inserted. The function lists take a parameter object
     * supplied by the matching utility and return a source fragment, and the field lists are added
     * to the DTO, service or entity as generateCode directs.
     */
    class Result {
        var rowIndependentMeta = arrayListOf<java.util.function.Function<RowIndependentMetaprms, String>>()
        var rowDependentMeta = arrayListOf<java.util.function.Function<RowDependentMetaprms, String>>()
        var versionAwareDoUpdate = arrayListOf<java.util.function.Function<VersionAwareServiceDoUpdateEntityDto, String>>()
        var dtoConstructorMapFormEntity = arrayListOf<java.util.function.Function<DtoConstructorprms, String>>()
        var mapperBuilderPutLines = arrayListOf<String>()
        var dtoFields = arrayListOf<FieldWithAnnotation>()
        var versionAwareFields = arrayListOf<FieldWithAnnotation>()
        var dtoMetaModelFields = arrayListOf<FieldWithAnnotation>()
        var bcEnumServiceConstants = arrayListOf<EnumConstant>()
        var entityFields = arrayListOf<FieldWithAnnotation>()
        var popupEntityFields = arrayListOf<FieldWithAnnotation>()
        /**
         * When set, createField shows this text as a notification and generates nothing.
         */
        var msgIfNotNeedFenerate: String? = null
    }
}
