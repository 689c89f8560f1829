/*
 * Generates a pick-list field for a widget. When the generator is constructed, it asks the user in
 * two dialogs for an entity and one of that entity's fields. prepareFieldCreation then chooses a
 * free class-name stem and fills template variables from it. From those it creates DTO, meta and
 * service classes, adds an enum constant after the widget's bc constant, and queues DTO,
 * meta-model and entity fields plus Java snippets for updates and DTO construction. Last, it edits
 * the widget JSON object that holds the tag property, setting popupBcName and pickMap there.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.google.common.base.CaseFormat
import com.intellij.codeInsight.generation.PsiFieldMember
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.ide.util.MemberChooser
import com.intellij.ide.util.TreeClassChooserFactory
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.json.psi.JsonValue
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Conditions
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiEnumConstant
import com.intellij.psi.PsiField
import com.intellij.psi.PsiPrimitiveType
import com.intellij.psi.PsiType
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.util.containers.ContainerUtil
import java.util.Locale
import java.util.Properties
import java.util.stream.Collectors
import org.quanolin.intellij.community.common.Cache
import org.quanolin.intellij.community.common.conf.JWidget
import org.quanolin.intellij.community.common.util.BcUtil
import org.quanolin.intellij.community.common.util.DtoMetaModelUtil
import org.quanolin.intellij.community.common.util.EnumConstant
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.JavaUtil
import org.quanolin.intellij.community.common.util.JsonElementGenerator
import org.quanolin.intellij.community.common.util.JsonFacade
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.exception.PlatformValidationException
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType

/**
 * Serves both pickList and inlinePickList. All user interaction happens at construction, and all
 * generation happens in prepareFieldCreation.
 */
class PickListFieldGenerator(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : AbstractVersionAwareWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    /**
     * Runs as part of construction, so both dialogs appear before prepareFieldCreation can be
     * called. Cancelling either dialog throws PlatformValidationException, so no generator exists
     * without both choices.
     */
    private val pickListParams = pickListParamsDialogShowIfNeeded(
        prj,
        pkg,
        entityPsiClz
    )

    override fun fieldTypes(): List<String> {
        return listOf(StandardFieldType.pickList.name, StandardFieldType.inlinePickList.name)
    }

    override fun prepareFieldCreation(): AbstractVersionAwareWidgetNewFieldGenerator.Result {
        return preparePickList(
            prj,
            pkg,
            persistenceVersion,
            fieldName,
            dtoPsiClz,
            keyProp,
            bcPsiElement,
            bcEnumServiceClass,
            dtoMetaPsiClzFQN,
            pickListParams
        )
    }

    /**
     * Holds the user's two choices. The field's name becomes the pickMap value and the field's
     * type becomes the displayed DTO field's type.
     */
    internal class PickListParams(val pickListEntityClz: PsiClass, val additionalField: PsiField)

    /**
     * Every class, field and snippet is derived from one domain stem and from fieldName.
     * tagProperty is the JSON property whose enclosing object receives popupBcName and pickMap.
     */
    private fun preparePickList(
        prj: Project,
        pkg: String,
        persistenceVersion: String,
        fieldName: String,
        dtoPsiClz: PsiClass,
        tagProperty: JsonProperty,
        bcPsiElement: PsiEnumConstant,
        bcEnumServiceClass: PsiClass,
        dtoMetaPsiClzFQN: String,
        pickListParams: PickListParams,
    ): Result {
        val styleManager = JavaCodeStyleManager
            .getInstance(prj)
        /**
         * Every class lookup and type creation below uses this scope: the module, its parent and
         * child modules, and libraries.
         */
        val scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        val javaPsiFacade = JavaPsiFacade.getInstance(prj)
        val result = Result()
        /**
         * If the bc service class has no file or directory, an empty Result comes back before any
         * class is created or JSON is touched.
         */
        val serviceDirectory = bcEnumServiceClass.containingFile?.containingDirectory
            ?: return result
        var pickListBcName: String? = null

        val dtoNameFqn = dtoPsiClz.qualifiedName!!
        /**
         * The trailing dot lets DTO names be appended directly, e.g. "p.q.OrderDTO" gives "p.q."
         * and then "p.q.CustomerPickDTO".
         */
        val dtoNamePackage = StringUtil.getPackageName(dtoNameFqn) + "."
        /**
         * Falls back to the DTO's package when the service directory maps to no Java package.
         */
        val servicePackageName = JavaDirectoryService.getInstance().getPackage(serviceDirectory)?.qualifiedName
            ?: StringUtil.getPackageName(dtoNameFqn)

        var domain = pickListParams.pickListEntityClz.name + "Pick"
        // very dummy domain name search
        for (i in 0..100) {
            // A stem counts as taken if its DTO, meta class or service class already exists in
            // scope, or if a bc with its lowercased name already resolves.
            if (javaPsiFacade.findClass(
                    preparePickListPlatformPickListDTOFqName(
                        dtoNamePackage,
                        domain
                    ), scp
                ) != null
                || javaPsiFacade.findClass(
                    StringUtil.getQualifiedName(servicePackageName, preparePickListPlatformPickListMetaName(
                        domain
                    )), scp
                ) != null
                || javaPsiFacade.findClass(
                    StringUtil.getQualifiedName(servicePackageName, preparePickListPlatformPickListServiceName(
                        domain
                    )), scp
                ) != null
                || BcUtil
                    .getLinkAndAutocompletionByBc(
                        preparePickListPickListBcName(domain),
                        prj,
                        module
                    ).first.isPresent
            ) {
                // Each taken stem is replaced by the next numbered one, and the next iteration
                // checks that one. For entity Customer: CustomerPick taken gives CustomerPick0;
                // CustomerPick0 taken gives CustomerPick1. A free stem is left unchanged for the
                // remaining iterations.
                domain = pickListParams.pickListEntityClz.name + "Pick" + i
            }
        }

        /**
         * These keys are the variables handed to the three file templates below, so all three
         * classes share one stem.
         */
        val fileProperties = Properties()
        fileProperties.setProperty("DOMAIN", domain)
        fileProperties.setProperty("DTO_NAME", preparePickListPlatformPickListDTOName(domain))
        fileProperties.setProperty("META_NAME", preparePickListPlatformPickListMetaName(domain))
        fileProperties.setProperty("SERVICE_NAME", preparePickListPlatformPickListServiceName(domain))
        fileProperties.setProperty("DTO_FQN", preparePickListPlatformPickListDTOFqName(dtoNamePackage, domain))
        fileProperties.setProperty("ADDITIONAL_FIELD_NAME", pickListParams.additionalField.name)
        fileProperties.setProperty(
            "ADDITIONAL_FIELD_NAME_FIRST_LETTER_CAPS", JavaUtil.capitalizeFirstLetter(
                pickListParams.additionalField.name
            )
        )
        fileProperties.setProperty("ENTITY_FQN", pickListParams.pickListEntityClz.qualifiedName)

        fileProperties.setProperty(
            "ADDITIONAL_FIELD_TYPE",
            fromPrimitiveToObject(pickListParams.additionalField.type.presentableText)
        )

        /**
         * The DTO class goes into the existing DTO's directory, while meta and service go into the
         * service directory. shortenClassReferences turns fully qualified names in the generated
         * code into imports.
         */
        val pickListDtoPsiClass = (FileTemplateManager.getInstance(prj).getJ2eeTemplate("PlatformPickListDTO").let {
            FileTemplateUtil.createFromTemplate(
                it, null, fileProperties, dtoPsiClz.containingFile.containingDirectory
            )
        }
            .let { styleManager.shortenClassReferences(it) } as PsiClass)

        /**
         * The meta class is generated but its element is not kept; nothing below refers to it
         * directly.
         */
        FileTemplateManager.getInstance(prj).getJ2eeTemplate("PlatformPickListMeta").let {
            FileTemplateUtil.createFromTemplate(
                it,
                null,
                fileProperties,
                serviceDirectory
            )
        }
            .let { styleManager.shortenClassReferences(it) }

        /**
         * The service class is kept because its qualified name goes into the new enum constant's
         * text.
         */
        val pickListService = (FileTemplateManager.getInstance(prj).getJ2eeTemplate("PlatformPickListService").let {
            FileTemplateUtil.createFromTemplate(
                it,
                null,
                fileProperties,
                serviceDirectory
            )
        }
            .let { styleManager.shortenClassReferences(it) } as PsiClass)

        // sync meta model for Pick model
        DtoMetaModelUtil.syncDtoMetaModelClass(pickListDtoPsiClass, javaPsiFacade, scp)

        /**
         * pickListBcName is assigned here and read later by fillPopupBcNameTag. For stem
         * CustomerPick and bc constant ORDER, the constant text is customerPick(ORDER,
         * p.CustomerPickService.class), placed after ORDER.
         */
        result.bcEnumServiceConstants += EnumConstant().apply {
            pickListBcName = preparePickListPickListBcName(domain)
            text = "$pickListBcName(${bcPsiElement.name}, ${pickListService.qualifiedName}.class)"
            after = bcPsiElement
        }

        /**
         * Names are derived from fieldName: "customer" gives the DTO id field "customerId" and the
         * entity relation field "customerEntity".
         */
        val pickListIdName = "${fieldName}Id"
        val pickListIdType = PsiType.getTypeByName("java.lang.Long", prj, scp)
        val entityManyToOneFieldName = "${fieldName}Entity"

        val pickListEntityPsiType = PsiType.getTypeByName(pickListParams.pickListEntityClz.qualifiedName!!, prj, scp)
        /**
         * A primitive field type is boxed so the DTO field can hold null. Any other type is cast
         * to PsiClassType.
         */
        val pickListAdditionalFieldPsiType = (pickListParams.additionalField.type as? PsiPrimitiveType)
            ?.getBoxedType(pickListParams.additionalField)
            ?: pickListParams.additionalField.type as PsiClassType
        /**
         * The displayed DTO field filters on the related entity's picked field, e.g.
         * customerEntity.name. The id field filters on customerEntity.id with a Long provider.
         */
        result.dtoFields += FieldWithAnnotation().apply {
            field = getBasicDtoField(fieldName, pickListAdditionalFieldPsiType)
            annotations += "@$pkg.core.util.filter.SearchParameter(name = \"$entityManyToOneFieldName.${pickListParams.additionalField.name}\", provider = $pkg.core.util.filter.provider.impl.StringValueProvider.class)"
        }
        result.dtoFields += FieldWithAnnotation().apply {
            field = getBasicDtoField(pickListIdName, pickListIdType)
            annotations += "@$pkg.core.util.filter.SearchParameter(name = \"$entityManyToOneFieldName.id\", provider = $pkg.core.util.filter.provider.impl.LongValueProvider.class)"
        }
        /**
         * Meta-model entries are added for both DTO fields, id first, typed like the DTO fields.
         */
        result.dtoMetaModelFields += FieldWithAnnotation().apply {
            field = getDtoMetaModelFieldBasic(dtoPsiClz, pkg, pickListIdName, pickListIdType)
        }
        result.dtoMetaModelFields += FieldWithAnnotation().apply {
            field =
                getDtoMetaModelFieldBasic(dtoPsiClz, pkg, fieldName, pickListAdditionalFieldPsiType)
        }
        /**
         * The entity gets a ManyToOne to the picked entity. Its join column is the id name
         * converted from lower camel to upper underscore, e.g. customerId becomes CUSTOMER_ID.
         */
        result.entityFields += FieldWithAnnotation().apply {
            field = getBasicEntityField(entityManyToOneFieldName, pickListEntityPsiType)
            annotations += "@$persistenceVersion.ManyToOne"
            annotations += "@$persistenceVersion.JoinColumn(name = \"${
                CaseFormat.LOWER_CAMEL.to(
                    CaseFormat.UPPER_UNDERSCORE,
                    pickListIdName
                )
            }\")"
        }

        /**
         * The row-independent filter snippet covers only the displayed field. Enabled
         * row-dependent snippets are added for both the displayed field and the id field.
         */
        result.rowIndependentMeta += {
            getRowIndependentBasicEnableFilter(
                dtoMetaPsiClzFQN,
                fieldName, it
            )
        }
        result.rowDependentMeta += { getRowDependentBasicEnabled(dtoMetaPsiClzFQN, fieldName, it) }
        result.rowDependentMeta += { getRowDependentBasicEnabled(dtoMetaPsiClzFQN, pickListIdName, it) }

        val entityManagerField = "entityManager"
        /**
         * An autowired EntityManager field, typed from the project's persistence version, is
         * queued for the version-aware class; the update snippet below calls getReference on it.
         */
        result.versionAwareFields += FieldWithAnnotation().apply {
            field = getBasicEntityField(
                entityManagerField,
                PsiType.getTypeByName(
                    Cache.getPersistenceVersionWithoutDot(prj, module) + ".EntityManager",
                    prj,
                    scp
                )
            )
            annotations += "@org.springframework.beans.factory.annotation.Autowired"
        }

        /**
         * The generated Java runs only when the id field changed. It sets the relation to
         * entityManager.getReference for a non-null id, or to null otherwise. The data and entity
         * expressions come from the lambda's argument.
         */
        result.versionAwareDoUpdate += {
            """if (${it.data}.isFieldChanged(${dtoMetaPsiClzFQN}.${pickListIdName})) { 
                    ${it.entity}.set${entityManyToOneFieldName.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.getDefault()) else c.toString() }}(${it.data}.get${pickListIdName.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.getDefault()) else c.toString() }}() != null 
                        ? $entityManagerField.getReference(${pickListParams.pickListEntityClz.qualifiedName}.class, ${it.data}.get${pickListIdName.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.getDefault()) else c.toString() }}())  
                        : null);
                    }"""
        }
        /**
         * Both mapping snippets read the relation through Optional, so a missing related entity
         * yields null for the id and for the displayed value.
         */
        result.dtoConstructorMapFormEntity += {
            """this.${pickListIdName} = java.util.Optional.ofNullable(${it.entity}.get${entityManyToOneFieldName.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.getDefault()) else c.toString() }}())
                    .map(e -> e.getId())
                    .orElse(null);"""
        }
        result.dtoConstructorMapFormEntity += {
            """this.$fieldName = java.util.Optional.ofNullable(${it.entity}.get${entityManyToOneFieldName.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.getDefault()) else c.toString() }}())
                    .map(e -> e.get${pickListParams.additionalField.name.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.getDefault()) else c.toString() }}())
                    .orElse(null);"""
        }

        /**
         * Receives the bc name assigned during construction of the enum constant above.
         */
        fillPopupBcNameTag(
            prj,
            tagProperty,
            pickListBcName
        )
        /**
         * Maps the displayed field to the picked entity field and the id field to "id".
         * java.util.Map.of has no defined iteration order, so pair order in the JSON may vary.
         */
        fillPickMapTag(
            prj,
            tagProperty,
            java.util.Map.of(fieldName, pickListParams.additionalField.name, pickListIdName, "id")
        )
        return result
    }

    /**
     * Edits only the JSON object that encloses tagProperty and keeps the other properties in
     * place.
     */
    private fun fillPickMapTag(prj: Project, tagProperty: JsonProperty, pickMap: Map<String, String>) {
        // An empty map leaves the JSON untouched.
        if (pickMap.isEmpty()) {
            return
        }
        // With no enclosing JSON object there is nothing to edit, so the method returns silently.
        val fieldObject = JsonFacade.getParentOfType(tagProperty, JsonObject::class.java) ?: return
        val pickMapObject: JsonObject? = JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_PICK_MAP)
        val json = JsonElementGenerator(prj)
        // pickMap entries rendered as "key": "value" pairs
        val pickMapPsi = json.createObject(
            pickMap.entries.stream().map { "\"${it.key}\": \"${it.value}\"" }.collect(Collectors.joining(", "))
        )
        // An existing pickMap object is replaced; otherwise the property is inserted right after
        // the tag property, as for popupBcName.
        if (pickMapObject != null) {
            pickMapObject.replace(pickMapPsi)
        } else {
            val pickMapProperty = json.createProperty(JWidget.FIELDS_PICK_MAP.name, pickMapPsi.text)
            // The comma goes in directly after the tag property and the new property after that
            // comma, which keeps the object valid whether or not more properties follow. When both
            // this method and fillPopupBcNameTag insert, pickMap ends up before popupBcName
            // because each insertion lands right after the tag.
            val comma = fieldObject.addAfter(json.createComma(), tagProperty)
            fieldObject.addAfter(pickMapProperty, comma)
        }
    }

    /**
     * A null bc name means no popup was produced, so the JSON is left alone.
     */
    private fun fillPopupBcNameTag(prj: Project, tagProperty: JsonProperty, popUpBcName: String?) {
        if (popUpBcName == null) {
            return
        }
        val fieldObject = JsonFacade.getParentOfType(tagProperty, JsonObject::class.java) ?: return
        val popupBcStringLit: JsonStringLiteral? =
            JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_POPUP_BC_NAME)
        val json = JsonElementGenerator(prj)
        // An existing popupBcName string is replaced by a new quoted value. Otherwise a new
        // property is inserted after the tag with a comma, in the same way as pickMap.
        if (popupBcStringLit != null) {
            val value: JsonValue = json.createValue("\"$popUpBcName\"")
            popupBcStringLit.replace(value)
        } else {
            val popupBcNameProperty = json.createProperty(JWidget.FIELDS_POPUP_BC_NAME.name, "\"$popUpBcName\"")
            val comma = fieldObject.addAfter(json.createComma(), tagProperty)
            fieldObject.addAfter(popupBcNameProperty, comma)
        }
    }

    companion object {
        /**
         * Shows the entity chooser and then the field chooser, in that order, because the fields
         * offered come from the chosen entity.
         */
        private fun pickListParamsDialogShowIfNeeded(
            prj: Project,
            pkg: String, entityPsiClz: PsiClass,
        ): PickListParams {
            // The module is needed to build the search scope, and an entity outside any module
            // fails here with IllegalStateException.
            val module = ModuleUtil.findModuleForPsiElement(entityPsiClz) ?: throw IllegalStateException()
            val scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
            // The file check comes first because the chooser below opens at the entity file's
            // directory. The chooser offers classes inheriting from the BaseEntity found in scope.
            val pickListEntityClz =
                if (entityPsiClz.containingFile == null) throw PlatformValidationException(
                    "<a href=\"1\">Entity</a> = ${entityPsiClz.qualifiedName} file cannot be determined",
                    entityPsiClz,
                    prj
                )
                else JavaPsiFacade.getInstance(prj).findClass("$pkg.model.core.entity.BaseEntity", scp)
                    .let { psiParent ->
                        TreeClassChooserFactory.getInstance(prj)
                            .createInheritanceClassChooser(
                                """Choose an entity from which values will be picked (this entity will be shown in popup). Entity must extend $pkg.model.core.entity.BaseEntity""".trimMargin(),
                                scp, psiParent, true, true, Conditions.alwaysTrue()
                            ).also {
                                // showDialog blocks until closed. A null selection, as on cancel,
                                // becomes PlatformValidationException.
                                it.selectDirectory(entityPsiClz.containingFile.containingDirectory)
                                it.showDialog()
                            }.selected ?: throw PlatformValidationException(
                            "Pick list popup entity was not selected",
                            null,
                            prj
                        )
                    }
            // Offers every field of the chosen entity, inherited ones included. Only the first
            // selected field is used.
            val additionalField = MemberChooser(
                ContainerUtil.map2Array(
                    pickListEntityClz.allFields,
                    PsiFieldMember::class.java
                ) { PsiFieldMember(it) },
                false, false, prj
            ).also {
                it.title =
                    "Choose field, that will be picked and displayed on widget (additionally id is always picked, but usually not displayed in ui)"
                it.isCopyJavadocVisible = false
                it.show()
            }.selectedElements?.first()?.element as PsiField?
                ?: throw PlatformValidationException(
                    "Pfield, that will be picked and displayed on widget was not selected",
                    null,
                    prj
                )
            return PickListParams(pickListEntityClz, additionalField)
        }

        /**
         * These helpers build every generated name from the stem, so the uniqueness loop and the
         * template variables always agree.
         */
        private fun preparePickListPlatformPickListDTOName(domain: String): String {
            return "${domain}DTO"
        }

        private fun preparePickListPlatformPickListDTOFqName(dtoNamePackage: String, domain: String): String {
            return dtoNamePackage + preparePickListPlatformPickListDTOName(domain)
        }

        private fun preparePickListPlatformPickListMetaName(domain: String): String {
            return "${domain}Meta"
        }

        private fun preparePickListPlatformPickListServiceName(domain: String): String {
            return "${domain}Service"
        }

        /**
         * Lowercases only the first character using the default locale, e.g. CustomerPick gives
         * customerPick.
         */
        private fun preparePickListPickListBcName(domain: String): String {
            return domain.replaceFirstChar { it.lowercase(Locale.getDefault()) }
        }
    }

}
