/*
 * Adds a "multivalue" field to a widget. It asks the user for a popup entity and one of its
 * fields, creates a pick-list DTO, Meta and Service from file templates, and edits the widget JSON
 * in place. Construction shows the dialogs, because the `multivalueParams` initializer runs right
 * after the superclass constructor. Later, `prepareFieldCreation` creates the three classes and
 * JSON tags at once. It returns the remaining DTO, metamodel and entity fields, annotations, enum
 * constant and code snippets in a `Result` for the caller to apply. Cancelling either dialog
 * throws `PlatformValidationException` from the constructor, so no generator is built.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.codeInsight.generation.PsiFieldMember
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.ide.util.MemberChooser
import com.intellij.ide.util.TreeClassChooserFactory
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Conditions
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiPrimitiveType
import com.intellij.psi.PsiType
import com.intellij.psi.codeStyle.JavaCodeStyleManager
import com.intellij.util.containers.ContainerUtil
import java.util.Locale
import java.util.Properties
import java.util.function.Function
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
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getBasicEntityFieldWithInit
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getDtoMetaModelFieldBasic
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowDependentBasicEnabled
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.getRowIndependentBasicEnableFilter

/**
 * Subclasses inherit the dialog flow and the field preparation. They only need what the abstract
 * superclass still requires, because `fieldTypes` and `prepareFieldCreation` are fixed here.
 */
abstract class MultivalueFieldGenerator(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : ResponseServiceWidgetNewFieldGenerator(prj, fieldNameLiteral) {
    /**
     * Both widget type strings share this generator, so a hover variant produces exactly the same
     * classes and snippets.
     */
    override fun fieldTypes(): List<String> {
        return listOf("multivalue", "multivalueHover")
    }

    /**
     * Holds the user's two dialog choices. `popupEntityClz` is the entity listed in the popup.
     * `assocValueKey` is its field whose value is shown for each picked row and written into the
     * widget JSON.
     */
    class MultivalueParams(
        val popupEntityClz: PsiClass,
        val assocValueKey: PsiField,
    )

    /**
     * This is evaluated once, while the object is being constructed. Both dialogs therefore appear
     * when the generator is instantiated, not when `prepareFieldCreation` is called.
     */
    private val multivalueParams = multivalueParamsDialogShowIfNeeded(prj, contextResponseServiceGenerator)

    /**
     * Uses the choices captured at construction, so calling this twice would create the template
     * classes twice.
     */
    override fun prepareFieldCreation(): Result {
        return preparemultivalue(prj, contextResponseServiceGenerator, multivalueParams)
    }

    /**
     * Works in a fixed order: resolve a free pick-list name, create the DTO, Meta and Service
     * classes, sync the DTO metamodel, collect fields and snippets into `Result`, then patch the
     * widget JSON. Class creation and JSON edits happen immediately on the PSI. Everything in
     * `Result` is only text or deferred lambdas.
     */
    private fun preparemultivalue(
        prj: Project,
        contextResponseServiceGenerator: ContextResponseServiceGenerator,
        multivalueParams: MultivalueParams,
    ): Result {
        // The module comes from the JSON key property, not from the entity. A missing module
        // aborts with a bare `IllegalStateException` before anything is created.
        val module = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.keyProp)
            ?: throw IllegalStateException()
        val styleManager = JavaCodeStyleManager.getInstance(prj)
        // This one scope is used for every clash check and type lookup below. A name that exists
        // only outside it is not treated as taken.
        val scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
        val javaPsiFacade = JavaPsiFacade.getInstance(prj)

        val result = Result()

        // Without a directory for the response service class, an empty `Result` is returned. No
        // classes are created and the JSON stays untouched.
        val serviceDirectory = contextResponseServiceGenerator.bcEnumServiceClass.containingFile?.containingDirectory ?: return result

        // For a popup entity `Order` the base is `OrderPick`. That yields `OrderPickDTO`,
        // `OrderPickMeta`, `OrderPickService` and the bc name `orderPick`.
        var domain = multivalueParams.popupEntityClz.name + "Pick"
        // The DTO name clash is checked in the package of the current DTO.
        val pkgPrefixDto = StringUtil.getPackageName(contextResponseServiceGenerator.dtoPsiClz.qualifiedName!!) + "."
        // Meta and Service classes are created in the response service package.
        val servicePackageName = JavaDirectoryService.getInstance().getPackage(serviceDirectory)?.qualifiedName ?: ""


        // These local functions read `domain` on every call, so once the clash loop renames
        // `domain` they return the new names.
        fun platformPickListDTOName() = domain + "DTO"

        fun platformPickListDTOFqName(pkgPrefixDto: String): String = pkgPrefixDto + platformPickListDTOName()
        fun platformPickListMetaName() = domain + "Meta"
        fun platformPickListServiceName() = domain + "Service"

        // Lowercases only the first character using the default locale, e.g. `OrderPick` becomes
        // `orderPick`.
        fun popupBcName(): String {
            return domain.replaceFirstChar { it.lowercase(Locale.getDefault()) }
        }

        //checking that domain doesn't overlap with existing names
        for (i in 0..100) {
            // Each of the 101 passes re-checks the current `domain` against the DTO package, the
            // service package and existing bc names. On a clash, pass i renames it to base plus i.
            // Example: `OrderPick` clashes at i=0 and becomes `OrderPick0`. If that is free, every
            // later pass leaves it alone; if it also clashes, pass 1 gives `OrderPick1`.
            if (javaPsiFacade.findClass(platformPickListDTOFqName(pkgPrefixDto), scp) != null ||
                javaPsiFacade.findClass(StringUtil.getQualifiedName(servicePackageName, platformPickListMetaName()), scp) != null ||
                javaPsiFacade.findClass(StringUtil.getQualifiedName(servicePackageName, platformPickListServiceName()), scp) != null ||
                BcUtil.getLinkAndAutocompletionByBc(popupBcName(), prj, module).first.isPresent
            ) {
                // The suffix is built from the entity name again, not appended to the current
                // `domain`, so suffixes never stack like `OrderPick01`.
                domain = multivalueParams.popupEntityClz.name + "Pick" + i
            }
        }
        // One `Properties` object feeds all three templates, so the DTO, Meta and Service are
        // rendered with the same names and types.
        val props = Properties().also {
            it.setProperty("DOMAIN", domain)
            it.setProperty("DTO_NAME", platformPickListDTOName())
            it.setProperty("META_NAME", platformPickListMetaName())
            it.setProperty("SERVICE_NAME", platformPickListServiceName())
            it.setProperty("DTO_FQN", platformPickListDTOFqName(pkgPrefixDto))
            it.setProperty("ADDITIONAL_FIELD_NAME", multivalueParams.assocValueKey.name)
            it.setProperty(
                "ADDITIONAL_FIELD_NAME_FIRST_LETTER_CAPS",
                JavaUtil.capitalizeFirstLetter(multivalueParams.assocValueKey.name)
            )
            it.setProperty("ENTITY_FQN", multivalueParams.popupEntityClz.qualifiedName)
            it.setProperty(
                "ADDITIONAL_FIELD_TYPE", fromPrimitiveToObject(multivalueParams.assocValueKey.type.presentableText)
            )
            it.setProperty("ADDITIONAL_FIELD_TYPE_FQN", multivalueParams.assocValueKey.type.canonicalText)
            it.setProperty("GENERIC_FROM_COLLECTION_TYPE", getRawType(multivalueParams.assocValueKey.type))
            it.setProperty("CORE_PKG", contextResponseServiceGenerator.pkg)
            // The package and `getProviderType`'s result are concatenated with no separator added
            // here, so the returned suffix must carry its own leading dot or path.
            it.setProperty(
                "PROVIDER",
                contextResponseServiceGenerator.pkg + getProviderType(
                    multivalueParams.assocValueKey.type,
                    contextResponseServiceGenerator.pkg
                )
            )

        }

        // The DTO goes into the current DTO's directory, matching the package where the clash
        // check looked for it. Class references are shortened afterwards, and the class is kept
        // for the metamodel sync below.
        val multivalueDtoPsiClass: PsiClass = run {
            @Suppress("CheckResult") val name = "PlatformMultivalueDTO"
            val template = FileTemplateManager.getInstance(prj).getJ2eeTemplate(name)
            val clz = FileTemplateUtil.createFromTemplate(
                template,
                null,
                props,
                contextResponseServiceGenerator.dtoPsiClz.containingFile.containingDirectory
            )
            styleManager.shortenClassReferences(clz) as PsiClass

        }
        // The Meta class lands in the service directory, where the clash check looked for it. Its
        // returned element is not needed later.
        run {
            @Suppress("CheckResult") val name = "PlatformMultivalueMeta"
            val template = FileTemplateManager.getInstance(prj).getJ2eeTemplate(name)
            FileTemplateUtil.createFromTemplate(
                template,
                null,
                props,
                serviceDirectory
            )
        }

        //create service
        val multivalueService = run {
            // The template name depends on the module's response service constructor. The cast to
            // `PsiClass` is needed because the service's qualified name goes into the enum
            // constant.
            val name = getTemplateForService()
            val template = FileTemplateManager.getInstance(prj)
                .getJ2eeTemplate(name)
            FileTemplateUtil.createFromTemplate(
                template,
                null,
                props,
                serviceDirectory
            ) as PsiClass

        }

        //sync metamodel for dto class
        val multivalueDtoMetaModelFQN = DtoMetaModelUtil.syncDtoMetaModelClass(multivalueDtoPsiClass, javaPsiFacade, scp).first
        // Produces text such as `orderPick(<current bc>, <service fqn>.class)`, inserted after the
        // current bc element so the popup bc sits next to its parent.
        result.bcEnumServiceConstants.add(EnumConstant().also {
            it.text =
                popupBcName() + "(" + contextResponseServiceGenerator.bcPsiElement.name + ", " + multivalueService.qualifiedName + ".class)"
            it.after = contextResponseServiceGenerator.bcPsiElement
        })

        // The DTO holds the picked values as `MultivalueField` from the core package, plus a plain
        // `String` for the abbreviated display text.
        val dtoFieldType = PsiType.getTypeByName(
            "${contextResponseServiceGenerator.pkg}.core.dto.multivalue.MultivalueField",
            prj, scp
        )
        val dtoFieldDisplayValueType = PsiType.getTypeByName(
            "java.lang.String",
            prj, scp
        )
        // A primitive key type is boxed, e.g. `int` becomes `Integer`, because the metamodel field
        // needs a reference type. Any other type is used as a class type.
        val multivalueAdditionalFieldPsiType = (multivalueParams.assocValueKey.type as? PsiPrimitiveType)
            ?.getBoxedType(multivalueParams.assocValueKey)
            ?: multivalueParams.assocValueKey.type as PsiClassType

        // For a JSON field `tags` this gives DTO fields `tags` and `tagsDisplayedKey` and the
        // entity list `tagsList`.
        val fieldName = contextResponseServiceGenerator.fieldName
        val fieldNameDisplayedKey = fieldName + "DisplayedKey"
        val entityFieldName = contextResponseServiceGenerator.fieldName + "List"

        // The search parameter points at `<fieldName>List.id` with a Long value provider, so
        // filtering on this field matches the ids of linked popup entities.
        result.dtoFields.add(FieldWithAnnotation().also {
            it.field = getBasicDtoField(fieldName, dtoFieldType)
            it.annotations.add("@${contextResponseServiceGenerator.pkg}.core.util.filter.SearchParameter(name = \"$entityFieldName.id\", provider  = ${contextResponseServiceGenerator.pkg}.core.util.filter.provider.impl.LongValueProvider.class)")
        })

        result.dtoFields.add(FieldWithAnnotation().also {
            it.field = getBasicDtoField(fieldNameDisplayedKey, dtoFieldDisplayValueType)
        })
        // The metamodel field is typed with the boxed assoc key type, not with `MultivalueField`.
        result.dtoMetaModelFields.add(FieldWithAnnotation().also {
            it.field = getDtoMetaModelFieldBasic(
                contextResponseServiceGenerator.dtoPsiClz,
                contextResponseServiceGenerator.pkg,
                contextResponseServiceGenerator.fieldName,
                multivalueAdditionalFieldPsiType
            )
        })

        //entity
        run {
            // The entity list starts as an empty `ArrayList`, so the generated update and mapping
            // code can call `clear`, `addAll` and `stream` without null checks. `trimMargin`
            // strips each continuation line's indent up to the `|`.
            val pickListEntityPsiType = PsiType.getTypeByName(
                multivalueParams.popupEntityClz.qualifiedName!!, prj,
                scp
            )
            result.entityFields.add(FieldWithAnnotation().also {
                it.field = getBasicEntityFieldWithInit(
                    entityFieldName,
                    JavaPsiFacade.getElementFactory(prj).createTypeFromText(
                        "java.util.List<${pickListEntityPsiType.canonicalText}>", null
                    ), "new java.util.ArrayList<>()"
                )
                it.annotations.add(
                    ("@${contextResponseServiceGenerator.persistenceVersion}.ManyToMany(cascade = \n" +
                            "                |{${contextResponseServiceGenerator.persistenceVersion}.CascadeType.PERSIST, \n" +
                            "                |${contextResponseServiceGenerator.persistenceVersion}.CascadeType.MERGE})").trimMargin()
                )
                // Join table and column names come from simple class names. For entity `Customer`,
                // domain `OrderPick` and popup `Order`, this gives table `Customer_OrderPick` with
                // columns `Customer_id` and `Order_id`.
                it.annotations.add(
                    ("@${contextResponseServiceGenerator.persistenceVersion}.JoinTable(name = \"${contextResponseServiceGenerator.entityPsiClz.name}_$domain\",\n" +
                            "                |joinColumns = @${contextResponseServiceGenerator.persistenceVersion}.JoinColumn(name = \"${contextResponseServiceGenerator.entityPsiClz.name}_id\"),\n" +
                            "                |inverseJoinColumns = @${contextResponseServiceGenerator.persistenceVersion}.JoinColumn(name = \"${multivalueParams.popupEntityClz.name}_id\")\n" +
                            "    )").trimMargin()
                )
            })
        }
        // Stored as lambdas so the meta code is generated only when the consumer of `Result`
        // supplies the parameter object.
        result.rowIndependentMeta.add { prms ->
            getRowIndependentBasicEnableFilter(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName, prms

            )
        }
        result.rowDependentMeta.add { prms ->
            getRowDependentBasicEnabled(
                contextResponseServiceGenerator.dtoMetaPsiClzFQN,
                contextResponseServiceGenerator.fieldName, prms
            )
        }
        run {
            // An autowired `EntityManager` field is added to the version-aware service. The
            // `doUpdate` snippet below refers to it by this exact name.
            val _entityManagerField = "entityManager"
            result.versionAwareFields.add(FieldWithAnnotation().also {
                it.field = getBasicEntityField(
                    _entityManagerField, PsiType.getTypeByName(
                        contextResponseServiceGenerator.persistenceVersion + ".EntityManager", prj, scp
                    )
                )
                it.annotations.add("@org.springframework.beans.factory.annotation.Autowired")
            })
            // The generated update runs only if the DTO reports the field as changed. It clears
            // the entity list, then refills it from the DTO values' ids. Null ids are dropped, the
            // rest are parsed as `Long` and turned into JPA references instead of loaded entities.
            // Ids "5", null and "7" give references to 5 and 7.
            result.versionAwareDoUpdate.add { prms ->
                "if (${prms.data}.isFieldChanged(${contextResponseServiceGenerator.dtoMetaPsiClzFQN}.${contextResponseServiceGenerator.fieldName})) { \n" +
                        "                    ${prms.entity}" +
                        ".get${StringUtil.capitalize(entityFieldName)}().clear();\n" +
                        "                    ${prms.entity}" +
                        ".get${StringUtil.capitalize(entityFieldName)}()" +
                        ".addAll(${prms.data}.get${
                            StringUtil.capitalize(contextResponseServiceGenerator.fieldName)
                        }().getValues().stream()\n" +
                        "                    .map(${contextResponseServiceGenerator.pkg}.core.dto.multivalue.MultivalueFieldSingleValue::getId)\n" +
                        "                    .filter(java.util.Objects::nonNull)\n" +
                        "\t\t\t\t\t.map(java.lang.Long::parseLong)\n" +
                        "                    .map(e -> $_entityManagerField.getReference(${multivalueParams.popupEntityClz.qualifiedName}.class,e))\n" +
                        "                    .collect(java.util.stream.Collectors.toList()));\n" +
                        "}"

            }
        }

        // dto dataMapper
        val entityToDto = Function<String, String> { entity ->
            "$entity.get${StringUtil.capitalize(entityFieldName)}().stream().collect(${contextResponseServiceGenerator.pkg}.core.dto.multivalue.MultivalueField.toMultivalueField(\n" +
                    "\t\t\t\t\t\te -> String.valueOf(e.getId()),\n" +
                    "                        e -> String.valueOf(e.get${StringUtil.capitalize(multivalueParams.assocValueKey.name)}())\n" +
                    "\t\t\t\t))"
        }

        // The display text joins the assoc values of all linked entities with commas, then
        // shortens it with commons-lang3 `abbreviate` to 12 characters. Example: "alpha", "beta"
        // and "gamma" join to 16 characters and become "alpha,bet...".
        val entityToDtoDisplayKey = Function<String, String> { entity ->
            "org.apache.commons.lang3.StringUtils.abbreviate($entity.get${
                StringUtil.capitalize(entityFieldName)
            }().stream().map(${multivalueParams.popupEntityClz.qualifiedName}::get${
                StringUtil.capitalize(multivalueParams.assocValueKey.name)
            }\n" +
                    "\t\t\t\t).map(e -> e.toString()).collect(java.util.stream.Collectors.joining(\",\")), 12)"
        }

        // The DTO constructor fills the field from the entity list. Each id becomes a String, and
        // each assoc value becomes a String via `String.valueOf`.
        result.dtoConstructorMapFormEntity.add { prms ->
            "this.$fieldName = ${entityToDto.apply(prms.entity)};"
        }
        // This is the same expression as the constructor line, applied to the mapper lambda
        // parameter `e`. The key comes from the metamodel returned by syncing the newly created
        // pick DTO.
        result.mapperBuilderPutLines.add(
            ".put(${multivalueDtoMetaModelFQN}.${fieldName}, (m, e) -> ${entityToDto.apply("e")})"
        )

        // The constructor and mapper lines come in pairs. Each value expression is written once in
        // its `Function`, so the two copies cannot drift apart.
        result.dtoConstructorMapFormEntity.add { prms ->
            "this.$fieldNameDisplayedKey = ${entityToDtoDisplayKey.apply(prms.entity)};"
        }
        result.mapperBuilderPutLines.add(
            ".put(${multivalueDtoMetaModelFQN}.${fieldNameDisplayedKey}, (m, e) -> ${entityToDtoDisplayKey.apply("e")})"
        )


        // The JSON edits are applied immediately and in this order. Each missing tag is inserted
        // directly after the key property, so three absent tags end up as displayed key, assoc
        // value key, then popup bc name.
        fillPopupBcNameTag(
            prj,
            contextResponseServiceGenerator.keyProp,
            popupBcName()
        )
        fillAssocValueKeyTag(
            prj,
            contextResponseServiceGenerator.keyProp,
            multivalueParams.assocValueKey.name
        )
        fillDisplayedKeyTag(
            prj,
            contextResponseServiceGenerator.keyProp, fieldNameDisplayedKey
        )
        return result
    }


    /**
     * Sets the displayed-key tag of the widget field's JSON object. The parameter named
     * `assocValueKey` carries the displayed-key field name here. An existing string value is
     * replaced. Otherwise a comma and a new property are inserted right after `tagProperty`, so
     * `{"key":"x","a":1}` becomes `{"key":"x","new":"v","a":1}`.
     */
    private fun fillDisplayedKeyTag(
        prj: Project,
        tagProperty: JsonProperty,
        assocValueKey: String,
    ) {
        // An empty name leaves the JSON unchanged.
        if (assocValueKey.isEmpty()) {
            return
        }
        // If the property has no enclosing object, nothing is edited.
        val fieldObject = JsonFacade.getParentOfType(tagProperty, JsonObject::class.java) ?: return
        val fieldsAssocKey: JsonStringLiteral? = JsonFacade
            .safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_DISPLAYED_KEY)
        val json = JsonElementGenerator(prj)
        if (fieldsAssocKey != null) {
            val assocValueKeyNew: PsiElement = json.createValue("\"$assocValueKey\"")
            fieldsAssocKey.replace(assocValueKeyNew)
        } else {
            val assocValueKeyNew: PsiElement = json.createProperty(JWidget.FIELDS_DISPLAYED_KEY.name, "\"$assocValueKey\"")
            val sepNew: PsiElement = json.createComma()
            val element = fieldObject.addAfter(sepNew, tagProperty)
            fieldObject.addAfter(assocValueKeyNew, element)
        }
    }

    /**
     * Same replace-or-insert logic as `fillDisplayedKeyTag`, applied to the assoc-value-key tag.
     * An empty name is skipped.
     */
    private fun fillAssocValueKeyTag(
        prj: Project,
        tagProperty: JsonProperty,
        assocValueKey: String,
    ) {
        if (assocValueKey.isEmpty()) {
            return
        }
        val fieldObject = JsonFacade.getParentOfType(tagProperty, JsonObject::class.java) ?: return
        val fieldsAssocKey: JsonStringLiteral? = JsonFacade
            .safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_ASSOC_VALUE_KEY)
        val json = JsonElementGenerator(prj)
        if (fieldsAssocKey != null) {
            val assocValueKeyNew: PsiElement = json.createValue("\"$assocValueKey\"")
            fieldsAssocKey.replace(assocValueKeyNew)
        } else {
            val assocValueKeyNew: PsiElement =
                json.createProperty(JWidget.FIELDS_ASSOC_VALUE_KEY.name, "\"$assocValueKey\"")
            val sepNew: PsiElement = json.createComma()
            // The comma goes in first and the property after it. The comma that followed
            // `tagProperty` before now follows the new property, so the JSON stays well-formed
            // whether or not `tagProperty` was last.
            val element = fieldObject.addAfter(sepNew, tagProperty)
            fieldObject.addAfter(assocValueKeyNew, element)
        }
    }

    /**
     * Same replace-or-insert logic for the popup bc name tag. Only null is skipped here, not an
     * empty string.
     */
    private fun fillPopupBcNameTag(
        prj: Project,
        tagProperty: JsonProperty,
        popUpBcName: String?,
    ) {
        if (popUpBcName == null) {
            return
        }
        val fieldObject: JsonObject = JsonFacade.getParentOfType(tagProperty, JsonObject::class.java) ?: return
        val popupBcStringLit: JsonStringLiteral? = JsonFacade
            .safeGetPropertyValueOfType(fieldObject, JWidget.FIELDS_POPUP_BC_NAME)
        val json = JsonElementGenerator(prj)
        if (popupBcStringLit != null) {
            val valueNew: PsiElement = json.createValue("\"$popUpBcName\"")
            popupBcStringLit.replace(valueNew)
        } else {
            val popupBcNameProperty: PsiElement = json.createProperty(JWidget.FIELDS_POPUP_BC_NAME.name, "\"$popUpBcName\"")
            val sepNew: PsiElement = json.createComma()
            val element = fieldObject.addAfter(sepNew, tagProperty)
            fieldObject.addAfter(popupBcNameProperty, element)
        }
    }

    /**
     * Chooses the service template depending on whether the module has a version-aware response
     * service constructor without parameters.
     */
    private fun getTemplateForService(): String {
        return if (ResponseServiceUtils.hasVersionAwareResponseServiceConstructorWithoutParam(prj, contextResponseServiceGenerator.module))
            "PlatformMultivalueServiceNew"
        else
            "PlatformMultivalueService"
    }


    companion object {
        /**
         * Runs two modal dialogs in sequence: an inheritance class chooser for the popup entity,
         * then a member chooser for one of its fields. Each step throws
         * `PlatformValidationException` if it cannot resolve or the user selects nothing.
         */
        private fun multivalueParamsDialogShowIfNeeded(
            prj: Project,
            contextResponseServiceGenerator: ContextResponseServiceGenerator,
        ): MultivalueParams {
            // The module and scope come from the current entity, so the chooser only offers
            // classes visible from it.
            val module = ModuleUtil.findModuleForPsiElement(contextResponseServiceGenerator.entityPsiClz)
                ?: throw PlatformValidationException(
                    "<a href=\"1\">Entity</a> = ${contextResponseServiceGenerator.entityPsiClz.qualifiedName} module cannot be determined",
                    contextResponseServiceGenerator.entityPsiClz,
                    prj)

            val scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
            val containingFile = contextResponseServiceGenerator.entityPsiClz.containingFile
                ?: throw PlatformValidationException(
                    "<a href=\"1\">Entity</a> = ${contextResponseServiceGenerator.entityPsiClz.qualifiedName} file cannot be determined",
                    contextResponseServiceGenerator.entityPsiClz,
                    prj)
            // This base class is the root passed to the inheritance chooser. Its name is built
            // from the configured core package.
            val psiParent = JavaPsiFacade.getInstance(prj).findClass("${contextResponseServiceGenerator.pkg}.model.core.entity.BaseEntity", scp)
            val multivalueChooser = TreeClassChooserFactory.getInstance(prj)
                .createInheritanceClassChooser(
                    "Choose an entity from which values will be picked (this entity will be shown in popup). Entity must extend ${contextResponseServiceGenerator.pkg}.model.core.entity.BaseEntity".trimMargin(),
                    scp, psiParent, true, true, Conditions.alwaysTrue()
                )
            // The chooser opens at the current entity's directory.
            multivalueChooser.selectDirectory(containingFile.containingDirectory)
            multivalueChooser.showDialog()
            // A cancelled or empty chooser leaves `selected` null, which aborts the whole
            // generator construction.
            val multivalueEntityClz = multivalueChooser.selected
                ?: throw PlatformValidationException("Pick list popup entity was not selected", null, prj)

            // `allFields` includes inherited fields. Only fields passing `isSuitableFields` for
            // the core package are offered, wrapped as `PsiFieldMember`s.
            val fields = multivalueEntityClz.allFields
                .filter { isSuitableFields(it, contextResponseServiceGenerator.pkg) }
                .let { fields ->
                    MemberChooser(
                        ContainerUtil.map2Array(fields, PsiFieldMember::class.java, ::PsiFieldMember),
                        false, false, prj
                    )
                }
            // The title lists the supported type names joined with ", ", taken from the keys of
            // the shared support map.
            fields.title = "Autogeneration is supported for simple field types: %s. Other types can be added manually via the picklist widget.".format(
                ResponseServiceWidgetNewFieldGenerator.SUPPORT_TYPES_FOR_PICK_LIST_AND_MULTIVALUE.keys.reduce { a, b -> "$a, $b" }
            )

            fields.setCopyJavadocVisible(false)
            fields.show()
            // Only the first selected field is used, and no selection aborts construction.
            val additionalField = fields.selectedElements
                ?.first()
                ?.element
                ?: throw PlatformValidationException(
                    "Pfield, that will be picked and displayed on widget was not selected", null, prj
                )
            return MultivalueParams(multivalueEntityClz, additionalField)
        }
    }

}
