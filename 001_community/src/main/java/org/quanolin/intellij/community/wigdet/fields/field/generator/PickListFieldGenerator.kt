/*
 * Generates a pick-list widget field. While the generator is being constructed, a class chooser
 * and a field chooser ask for the entity whose rows fill the popup and for the one field shown
 * from it. prepareFieldCreation then picks an unused name and creates DTO, Meta and Service
 * classes from file templates. It returns in a Result an enum constant, the DTO, meta-model and
 * entity fields, and code snippets for the service and the DTO constructor. It also writes the
 * popup BC name and the pickMap straight into the widget's JSON field object, next to the field's
 * key property.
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
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiPrimitiveType
import com.intellij.psi.PsiType
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import java.util.Locale
import java.util.Properties
import org.quanolin.intellij.community.common.Cache
import org.quanolin.intellij.community.common.conf.JWidget
import org.quanolin.intellij.community.common.util.BcUtil
import org.quanolin.intellij.community.common.util.DtoMetaModelUtil
import org.quanolin.intellij.community.common.util.EnumConstant
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.JavaUtil
import org.quanolin.intellij.community.common.util.JsonElementGenerator
import org.quanolin.intellij.community.common.util.JsonFacade
import org.quanolin.intellij.community.common.util.ResponseServiceUtils
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.exception.PlatformValidationException
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ContextResponseServiceGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.ResponseServiceWidgetNewFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicDtoField
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicEntityField
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getDtoMetaModelFieldBasic
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowDependentBasicEnabled
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowIndependentBasicEnableFilter

/**
 * Abstract pick-list generator whose inputs come from the dialogs run in the property initializer
 * below; prepareFieldCreation reads those inputs and does not ask the user again.
 */
abstract class PickListFieldGenerator(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {
    /**
     * Runs during construction, after the superclass has set up contextResponseServiceGenerator,
     * so the two chooser dialogs appear as soon as a generator is created; if either dialog ends
     * without a selection, it throws and no generator is built.
     */
    private val pickListParams = pickListParamsDialogShowIfNeeded(prj, contextResponseServiceGenerator)

    companion object {
        // we should ask user what class we should use to form the list
        private fun pickListParamsDialogShowIfNeeded(
            prj: Project,
            contextResponseServiceGenerator: ContextResponseServiceGenerator
        ): PickListParams {
            // The entity class must belong to a module, because the module's search scope is
            // needed both to find the base entity class and to limit the chooser; otherwise an
            // IllegalStateException is thrown.
            val module = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.entityPsiClz)
                ?: throw IllegalStateException()
            val scp =
                SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(
                    module,
                    prj
                )
            // The entity's file is read later to preselect its directory in the chooser, so a
            // class without a containing file is rejected here, before any dialog opens.
            if (contextResponseServiceGenerator.entityPsiClz.containingFile == null) {
                throw PlatformValidationException(
                    "<a href=\"1\">Entity</a> = ${contextResponseServiceGenerator.entityPsiClz.qualifiedName} file cannot be determined",
                    contextResponseServiceGenerator.entityPsiClz as NavigatablePsiElement,
                    prj
                )
            }
            // select entity
            val psiParent = JavaPsiFacade.getInstance(prj).findClass(
                "${contextResponseServiceGenerator.pkg}.model.core.entity.BaseEntity",
                scp
            )
            // The chooser lists classes in the module scope that inherit from the BaseEntity class
            // found in the core package, with no extra class filter.
            val chooser = TreeClassChooserFactory.getInstance(prj).createInheritanceClassChooser(
                "Choose an entity from which values will be picked (this entity will be shown in popup). Entity must extend ${contextResponseServiceGenerator.pkg}.model.core.entity.BaseEntity".trimMargin(),
                scp,
                psiParent,
                true,
                true,
                Conditions.alwaysTrue()
            )
            // Opens the chooser at the directory of the widget's own entity, so related entities
            // appear first.
            chooser.selectDirectory(contextResponseServiceGenerator.entityPsiClz.containingFile.containingDirectory)
            chooser.showDialog()
            // selected is null when the dialog is cancelled or closed without a choice, and that
            // aborts the whole generation with a validation exception.
            val pickListEntityClz = chooser.selected
                ?: throw PlatformValidationException("Pick list popup entity was not selected", null, prj)
            // select field
            val fields = pickListEntityClz.allFields.filter {
                ResponseServiceWidgetNewFieldGenerator.isSuitableFields(
                    it,
                    contextResponseServiceGenerator.pkg
                )
            }
            // Neither an empty selection nor multiple selections are allowed, so the chooser
            // yields at most one field.
            val dialog = MemberChooser(
                fields.map { PsiFieldMember(it) }.toTypedArray(),
                false,
                false,
                prj
            )
            // The title lists the supported type names joined by ", "; for keys String and Long
            // the text reads "String, Long".
            dialog.setTitle(
                String.format(
                    "Autogeneration is supported for simple field types: %s. Other types can be added manually via the picklist widget.",
                    (ResponseServiceWidgetNewFieldGenerator.SUPPORT_TYPES_FOR_PICK_LIST_AND_MULTIVALUE.keys.reduce { acc, s ->
                        "$acc, $s"
                    })
                )
            )
            // Copying Javadoc does not apply when a field is only being picked, so that option is
            // hidden.
            dialog.setCopyJavadocVisible(false)
            dialog.show()
            // Only the first selected element is used; no selection aborts generation in the same
            // way as a missing entity.
            val pickField = dialog.selectedElements?.first()?.element
                ?: throw PlatformValidationException("Pfield, that will be picked and displayed on widget was not selected", null, prj)
            // The entity and field chosen here stay fixed for the generator's lifetime.
            return PickListParams(
                pickListEntityClz,
                pickField
            )
        }
    }

    /**
     * One generator serves both the pickList and inlinePickList widget types.
     */
    override fun fieldTypes(): List<String> = listOf("pickList", "inlinePickList")
    /**
     * Uses the parameters captured at construction time, so calling this does not reopen any
     * dialog.
     */
    override fun prepareFieldCreation(): Result {
        return preparePickList(prj, contextResponseServiceGenerator, pickListParams)
    }

    /**
     * Generates the three classes and fills the Result in a fixed order: unique name, templates,
     * DTO meta-model sync, BC enum constant, fields, code snippets, and finally the JSON edits.
     * The BC name must be set before the JSON step uses it.
     */
    private fun preparePickList(
        prj: Project,
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        pickListParams: PickListParams,
    ): Result {
        val styleManager = JavaCodeStyleManager.getInstance(prj)
        val scp =
            SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(
                contextResponseServiceGenerator.module,
                prj
            )
        val javaPsiFacade: JavaPsiFacade = JavaPsiFacade.getInstance(prj)
        val result = Result()
        // Without a directory for the BC enum service class there is nowhere to put the Meta and
        // Service classes, so an empty Result is returned and nothing is generated.
        val serviceDirectory = contextResponseServiceGenerator.bcEnumServiceClass.containingFile?.containingDirectory
            ?: return result

        // Stays null until the enum constant is built below; fillPopupBcNameTag skips its work on
        // null.
        var pickListBcName: String? = null
        // The DTO package with a trailing dot, for the DTO class-collision check.
        val pkgPrefix = "${StringUtil.getPackageName(contextResponseServiceGenerator.dtoPsiClz.qualifiedName!!)}."
        // Meta and Service classes are created in the service package, so they are checked there.
        val servicePackageName = JavaDirectoryService.getInstance().getPackage(serviceDirectory)?.qualifiedName ?: ""
        // For an entity class named Client the first candidate is ClientPick.
        var domain = "${pickListParams.pickListEntityClz.name}Pick"
        // Picks the first free name among XPick, XPick0, XPick1 … XPick100 (X is the entity's
        // simple name); a name counts as taken if a DTO class with it exists in the DTO package, a
        // Meta or Service class in the service package, or a BC with its lowercased form exists.
        // The loop never breaks, but once a free name is reached, later iterations re-check it and
        // leave it unchanged.
        for (i in 0..100) {
            if (javaPsiFacade.findClass(preparePickListDTOFqName(pkgPrefix, domain), scp) != null ||
                javaPsiFacade.findClass(StringUtil.getQualifiedName(servicePackageName, preparePickListMetaName(domain)), scp) != null ||
                javaPsiFacade.findClass(StringUtil.getQualifiedName(servicePackageName, preparePickListServiceName(domain)), scp) != null ||
                BcUtil.getLinkAndAutocompletionByBc(preparePickListBcName(domain), prj, contextResponseServiceGenerator.module).first.isPresent) {
                // If ClientPick and ClientPick0 are both taken, i=0 sets ClientPick0, i=1 finds
                // that taken too and sets ClientPick1, and later iterations keep ClientPick1; the
                // suffix is the index of the iteration that found the previous name taken.
                domain = "${pickListParams.pickListEntityClz.name}Pick${i}"
            }
        }

        /**
         * DTO class genaration
         */
        val properties = Properties().also {
            // These properties fill the placeholders of all three templates, so the DTO, Meta and
            // Service classes share one naming scheme derived from the domain.
            it.setProperty("DOMAIN", domain)
            it.setProperty("DTO_NAME", preparePickListDTOName(domain))
            it.setProperty("META_NAME", preparePickListMetaName(domain))
            it.setProperty("SERVICE_NAME", preparePickListServiceName(domain))
            it.setProperty("DTO_FQN", preparePickListDTOFqName(pkgPrefix, domain))
            it.setProperty("ADDITIONAL_FIELD_NAME", pickListParams.additionalField.name)
            it.setProperty("ADDITIONAL_FIELD_NAME_FIRST_LETTER_CAPS", JavaUtil.capitalizeFirstLetter(pickListParams.additionalField.name))
            it.setProperty("ENTITY_FQN", pickListParams.pickListEntityClz.qualifiedName)
            // The simple type name is passed through fromPrimitiveToObject, while the canonical
            // text on the next line keeps the fully qualified form.
            it.setProperty("ADDITIONAL_FIELD_TYPE", fromPrimitiveToObject(pickListParams.additionalField.type.presentableText))
            it.setProperty("ADDITIONAL_FIELD_TYPE_FQN", pickListParams.additionalField.type.canonicalText)
            it.setProperty("GENERIC_FROM_COLLECTION_TYPE", getRawType(pickListParams.additionalField.type))
            it.setProperty("CORE_PKG", contextResponseServiceGenerator.pkg)
            // The provider type string is appended to the core package with no dot added here, the
            // same way as in the SearchParameter annotation built below.
            it.setProperty(
                "PROVIDER",
                contextResponseServiceGenerator.pkg +
                    ResponseServiceWidgetNewFieldGenerator.getProviderType(
                        pickListParams.additionalField.type,
                        contextResponseServiceGenerator.pkg,
                    )
            )
        }
        // Templates are looked up by name among the J2EE file templates of the project.
        val fileTemplateMgr: FileTemplateManager = FileTemplateManager.getInstance(prj)
        // The DTO is created next to the widget's own DTO class and its fully qualified references
        // are shortened into imports; the cast assumes the template produces a class.
        val pickListDtoPsiClass = FileTemplateUtil.createFromTemplate(
            fileTemplateMgr.getJ2eeTemplate("PlatformPickListDTO"),
            null,
            properties,
            contextResponseServiceGenerator.dtoPsiClz.containingFile.containingDirectory
        )
            .let(styleManager::shortenClassReferences) as PsiClass

        /**
         * Meta class genaration
         */
        FileTemplateUtil.createFromTemplate(
            fileTemplateMgr.getJ2eeTemplate("PlatformPickListMeta"),
            null,
            properties,
            serviceDirectory
        ).also(styleManager::shortenClassReferences)

        /**
         * Service class genaration
         */
        val pickListService = FileTemplateUtil.createFromTemplate(
            fileTemplateMgr.getJ2eeTemplate(getTemplateForService()),
            null,
            properties,
            serviceDirectory
        )
            .let(styleManager::shortenClassReferences) as PsiClass

        /**
         * Sync dto
         */
        DtoMetaModelUtil.syncDtoMetaModelClass(
            pickListDtoPsiClass,
            javaPsiFacade,
            scp,
        )

        /**
         * Sync Services
         */
        result.bcEnumServiceConstants.add(
            EnumConstant().also {
                // The BC name is the domain with a lowercased first letter, e.g. ClientPick
                // becomes clientPick, the same name the uniqueness check tested.
                pickListBcName = preparePickListBcName(domain)
                // Builds the constant text, e.g. clientPick(parentBc,
                // com.app.ClientPickService.class): the first argument is the name of the current
                // BC element and the second the generated service class.
                it.setText(
                    "${pickListBcName}(${contextResponseServiceGenerator.bcPsiElement.name}, ${pickListService.qualifiedName}.class)"
                )
                // Places the new constant directly after the current BC's constant.
                it.setAfter(contextResponseServiceGenerator.bcPsiElement)
            }
        )

        /**
         *  DTO class fields generation
         */
        // Id field
        val pickListIdName = contextResponseServiceGenerator.fieldName + "Id"
        // The id field is always a Long; for widget field client the names become clientId and
        // clientEntity.
        val pickListIdType: PsiClassType = PsiType.getTypeByName(
            "java.lang.Long",
            prj,
            scp
        )
        // link field
        val entityManyToOneFieldName = contextResponseServiceGenerator.fieldName + "Entity"
        // The link field's type is the entity chosen in the popup dialog, resolved within the
        // module scope.
        val pickListEntityPsiType: PsiClassType = PsiType.getTypeByName(
            pickListParams.pickListEntityClz.qualifiedName!!,
            prj,
            scp
        )

        // additional field
        val pickListAdditionalFieldPsiType = (pickListParams.additionalField.type as? PsiPrimitiveType)
            ?.getBoxedType(pickListParams.additionalField)
            ?: pickListParams.additionalField.type as PsiClassType
        // The visible DTO field takes the widget field's name and the (boxed) type of the picked
        // field, so its values come from the linked entity.
        result.dtoFields.add(
            FieldWithAnnotation().also {
                it.field = getBasicDtoField(
                    contextResponseServiceGenerator.fieldName,
                    pickListAdditionalFieldPsiType
                )
                // Filtering on this field goes through the link, e.g. name =
                // "clientEntity.fullName", using the provider computed for the field's type.
                it.annotations.add(
                    "@${contextResponseServiceGenerator.pkg}.core.util.filter.SearchParameter(" +
                        "name = \"$entityManyToOneFieldName.${pickListParams.additionalField.name}\", " +
                        "provider = ${contextResponseServiceGenerator.pkg}" +
                        "${
                            ResponseServiceWidgetNewFieldGenerator.getProviderType(
                                pickListAdditionalFieldPsiType,
                                contextResponseServiceGenerator.pkg
                            )
                        })"
                )
            }
        )
        // id field
        result.dtoFields.add(
            FieldWithAnnotation().also {
                // Adds the hidden Long id field that carries which popup row was picked.
                it.field = getBasicDtoField(
                    pickListIdName,
                    pickListIdType
                )
                // Filters on the id of the linked entity, e.g. "clientEntity.id", always through
                // LongValueProvider.
                it.annotations.add(
                    "@${contextResponseServiceGenerator.pkg}.core.util.filter.SearchParameter(" +
                        "name = \"$entityManyToOneFieldName.id\", " +
                        "provider = ${contextResponseServiceGenerator.pkg}.core.util.filter.provider.impl.LongValueProvider.class)"
                )
            }
        )

        /**
         *  DTO Meta class fields generation
         */
        result.dtoMetaModelFields.add(
            FieldWithAnnotation().also {
                // Both DTO fields need meta-model entries because the service snippets below refer
                // to them through the meta class.
                it.field = getDtoMetaModelFieldBasic(
                    contextResponseServiceGenerator.dtoPsiClz,
                    contextResponseServiceGenerator.pkg,
                    pickListIdName,
                    pickListIdType,
                )
            }
        )
        // Meta-model entry for the value field, typed like its DTO field.
        result.dtoMetaModelFields.add(
            FieldWithAnnotation().also {
                it.field = getDtoMetaModelFieldBasic(
                    contextResponseServiceGenerator.dtoPsiClz,
                    contextResponseServiceGenerator.pkg,
                    contextResponseServiceGenerator.fieldName,
                    pickListAdditionalFieldPsiType,
                )
            }
        )

        /**
         *  Entity class fields generation
         */
        result.entityFields.add(
            FieldWithAnnotation().also {
                // The entity gets a many-to-one link to the chosen entity, e.g. clientEntity of
                // type Client.
                it.field = getBasicEntityField(entityManyToOneFieldName, pickListEntityPsiType)
                // Annotations are built from persistenceVersion, so they follow whichever
                // persistence package the context reports.
                it.annotations.add("@${contextResponseServiceGenerator.persistenceVersion}.ManyToOne")
                // The join column name is the id field name converted to upper underscore, e.g.
                // clientId becomes CLIENT_ID.
                it.annotations.add(
                    "@${contextResponseServiceGenerator.persistenceVersion}.JoinColumn(" +
                        "name = \"${CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, pickListIdName)}\")"
                )
            }
        )

        /**
         *  Service class fields / statments generation
         */
        result.rowIndependentMeta.add { prms ->
            getRowIndependentBasicEnableFilter(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName,
                prms
            )
        }
        // The value field and the id field each get a row-dependent enabled entry, while only the
        // value field gets the row-independent filter entry above.
        result.rowDependentMeta.add { prms ->
            getRowDependentBasicEnabled(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName,
                prms
            )
        }
        // The id field must be enabled as well, otherwise the picked id could not be sent back
        // with the row.
        result.rowDependentMeta.add { prms ->
            getRowDependentBasicEnabled(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                pickListIdName,
                prms
            )
        }
        // The same name is used for the injected field and inside the update snippet, so both must
        // agree.
        val entityManagerField = "entityManager"
        // Adds an autowired EntityManager field to the version-aware service; its type name is
        // built from the module's persistence package.
        result.versionAwareFields.add(
            FieldWithAnnotation().also {
                it.field = getBasicEntityField(
                    entityManagerField,
                    PsiType.getTypeByName(
                        "${Cache.getPersistenceVersionWithoutDot(prj, contextResponseServiceGenerator.module)}.EntityManager",
                        prj,
                        scp
                    )
                )
                it.annotations.add("@org.springframework.beans.factory.annotation.Autowired")
            }
        )
        // Only a change of the id field updates the link, e.g.
        // entity.setClientEntity(data.getClientId() != null ?
        // entityManager.getReference(Client.class, data.getClientId()) : null); a change of the
        // value field alone writes nothing. getReference gives a reference by id without loading
        // the row, and a null id clears the link.
        result.versionAwareDoUpdate.add { prms ->
            """if (${prms.data}.isFieldChanged(${contextResponseServiceGenerator.dtoMetaPsiClzFQN}.$pickListIdName)) { 
                    ${prms.entity}.set${
            entityManyToOneFieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
            }(${prms.data}.get${
            pickListIdName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
            }() != null 
                        ? $entityManagerField.getReference(${pickListParams.pickListEntityClz.qualifiedName}.class, ${prms.data}.get${
            pickListIdName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
            }())  
                        : null);
                    }"""
        }
        // Reads the id from the linked entity, leaving it null when the entity has no link; the
        // first-letter capitalization turns clientEntity into getClientEntity.
        result.dtoConstructorMapFormEntity.add { prms ->
            """this.$pickListIdName = java.util.Optional.ofNullable(${prms.entity}.get${
            entityManyToOneFieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
            }())
                    .map(e -> e.getId())
                    .orElse(null);"""
        }
        // Copies the picked field from the linked entity into the value field, e.g.
        // getClientEntity() then getFullName(), and leaves it null when there is no link.
        result.dtoConstructorMapFormEntity.add { prms ->
            """this.${contextResponseServiceGenerator.fieldName} = java.util.Optional.ofNullable(${prms.entity}.get${
            entityManyToOneFieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
            }())
                    .map(e -> e.get${
            pickListParams.additionalField.name.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
            }())
                    .orElse(null);"""
        }

        /**
         *  fill widget xml/json
         */
        fillPopupBcNameTag(prj, contextResponseServiceGenerator.keyProp, pickListBcName)
        // The pickMap maps widget fields to popup fields, e.g. {"client": "fullName", "clientId":
        // "id"}, so picking a row fills both the shown value and its id.
        fillPickMapTag(
            prj,
            contextResponseServiceGenerator.keyProp,
            mapOf(
                contextResponseServiceGenerator.fieldName to pickListParams.additionalField.name,
                pickListIdName to "id",
            )
        )

        // Classes and JSON are already changed at this point, while the fields and snippets
        // collected in the Result still have to be applied.
        return result
    }

    /**
     * Edits the JSON object that holds the given key property; nothing happens if the map is empty
     * or the property has no enclosing object.
     */
    private fun fillPickMapTag(prj: Project, tagProperty: JsonProperty, pickMap: Map<String, String>) {
        if (pickMap.isEmpty())
            return
        val fieldObject = JsonFacade.getParentOfType(tagProperty, JsonObject::class.java) ?: return
        val pickMapObject = JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_PICK_MAP)
        val elementGenerator = JsonElementGenerator(prj)
        // createObject wraps the given content into braces
        val pickMapPsi = elementGenerator.createObject(
            pickMap.entries.joinToString(
                separator = ", ",
                transform = { "\"${it.key}\": \"${it.value}\"" }
            )
        )
        // An existing pickMap value is replaced as a whole, not merged; a missing one is added.
        if (pickMapObject != null) {
            pickMapObject.replace(pickMapPsi)
        } else {
            val pickMapProperty: JsonProperty = elementGenerator.createProperty(JWidget.FIELDS_PICK_MAP.name, pickMapPsi.text)
            // The comma is inserted right after the key property and the new property after that
            // comma, so the pickMap ends up directly behind the key property with valid
            // separators.
            fieldObject.addAfter(pickMapProperty, fieldObject.addAfter(elementGenerator.createComma(), tagProperty))
        }
    }

    /**
     * Sets or adds the popup BC name in the same field object; a null name leaves the JSON
     * untouched.
     */
    private fun fillPopupBcNameTag(prj: Project, tagProperty: JsonProperty, popUpBcName: String?) {
        if (popUpBcName == null)
            return
        val fieldObject = JsonFacade.getParentOfType(tagProperty, JsonObject::class.java) ?: return
        val popupBcStringLit =
            JsonFacade.safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_POPUP_BC_NAME)
        val elementGenerator = JsonElementGenerator(prj)
        if (popupBcStringLit != null) {
            // The name is wrapped in quotes to form a JSON string literal, and the literal then
            // replaces the existing value in place.
            val elementToAdd: JsonValue = elementGenerator.createValue("\"$popUpBcName\"")
            popupBcStringLit.replace(elementToAdd)
        } else {
            val popupBcNameProperty: JsonProperty = elementGenerator.createProperty(JWidget.FIELDS_POPUP_BC_NAME.name, "\"$popUpBcName\"")
            val commaPsi: PsiElement = elementGenerator.createComma()
            // Uses the same comma-then-property insertion as fillPickMapTag, so the new property
            // directly follows the key property.
            fieldObject.addAfter(popupBcNameProperty, fieldObject.addAfter(commaPsi, tagProperty))
        }
    }

    /**
     * Picks PlatformPickListServiceNew when the ResponseServiceUtils check on the module returns
     * true, otherwise PlatformPickListService; both templates get the same properties.
     */
    private fun getTemplateForService() = if (ResponseServiceUtils.hasVersionAwareResponseServiceConstructorWithoutParam(prj, contextResponseServiceGenerator.module)) {
        "PlatformPickListServiceNew"
    } else {
        "PlatformPickListService"
    }

    /**
     * For domain ClientPick this gives ClientPickDTO.
     */
    private fun preparePickListDTOName(domain: String) = "${domain}DTO"
    /**
     * With pkgPrefix com.app.dto. this gives com.app.dto.ClientPickDTO; the prefix already ends
     * with a dot.
     */
    private fun preparePickListDTOFqName(pkgPrefix: String, domain: String) = "$pkgPrefix${preparePickListDTOName(domain)}"
    /**
     * ClientPick gives ClientPickMeta, created in the service package.
     */
    private fun preparePickListMetaName(domain: String) = "${domain}Meta"
    /**
     * ClientPick gives ClientPickService, also in the service package.
     */
    private fun preparePickListServiceName(domain: String) = "${domain}Service"
    /**
     * Lowercases only the first character using the default locale, so ClientPick becomes
     * clientPick.
     */
    private fun preparePickListBcName(domain: String) = domain.replaceFirstChar { it.lowercase(Locale.getDefault()) }

    /**
     * Holds the two dialog choices: the entity whose rows appear in the popup and the field of it
     * shown in the widget.
     */
    class PickListParams(
        val pickListEntityClz: PsiClass,
        val additionalField: PsiField
    )
}
