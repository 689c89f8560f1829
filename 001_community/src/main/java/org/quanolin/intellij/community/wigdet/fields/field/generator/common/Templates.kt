/*
 * Builds fragments of Java source as plain strings, for a generator that adds fields, actions,
 * metadata and parent links to existing classes. Each function interpolates PSI class names, field
 * names and caller-supplied variable or parameter names into a fixed template and returns the
 * text. None of them keep state between calls. The action functions compose: the text from
 * buildRegularInvoker or buildMassInvoker is passed in as invokerBlock. Several functions
 * upper-case the first letter of a field name to form bean getter and setter names.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.common

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import java.util.Locale
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils

/**
 * Emits a static DtoField constant typed by the DTO's qualified name and the field's canonical
 * type, whose string key equals the constant's own name.
 */
fun getDtoMetaModelFieldBasic(
    dtoPsiClass: PsiClass?,
    pkg: String,
    fieldName: String,
    dtoFieldType: PsiClassType
): String = """public static final $pkg.constgen.DtoField<${dtoPsiClass?.qualifiedName}, ${dtoFieldType.canonicalText}> $fieldName = new $pkg.constgen.DtoField("$fieldName");"""

/**
 * canonicalText gives the fully qualified form, e.g. java.util.List<java.lang.String>, so the
 * declaration needs no imports.
 */
fun getBasicEntityField(fieldName: String, dtoFieldType: PsiType): String = "private ${dtoFieldType.canonicalText} $fieldName;"
/**
 * init is inserted verbatim, so the caller must pass a valid Java expression of that type.
 */
fun getBasicEntityFieldWithInit(fieldName: String, dtoFieldType: PsiType, init: String): String =
    "private ${dtoFieldType.canonicalText} $fieldName = $init;"

fun getBasicDtoField(fieldName: String, dtoFieldType: PsiType): String = "private ${dtoFieldType.canonicalText} $fieldName;"
/**
 * Only a lowercase first letter is title-cased, using Locale.ROOT so the result does not depend on
 * the user's locale: "name" gives e.getName() and "URL" stays getURL().
 */
fun getBasicBeanMapperPutLine(dtoMetaPsiClzFQN: String?, fieldName: String): String =
    ".put($dtoMetaPsiClzFQN.$fieldName, (m, e) -> e.get${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }}())"

/**
 * prms.entity supplies the constructor's entity variable; if it is "e", field "title" yields
 * this.title = e.getTitle();.
 */
fun getDtoConstructorMapFromEntityBasic(fieldName: String, prms: DataResponseDTOUtil.DtoConstructorprms): String =
    "this.$fieldName = ${prms.entity}.get${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }}();"

/**
 * prms.fields names the builder variable that receives the call; the DTO meta class is used
 * without the underscore suffix.
 */
fun getRowDependentBasicEnabled(dtoMetaPsiClzFQN: String?, fieldName: String, prms: FieldMetaBuilderUtil.RowDependentMetaprms): String =
    "${prms.fields}.setEnabled($dtoMetaPsiClzFQN.$fieldName);"

fun getRowIndependentBasicEnableFilter(dtoMetaPsiClzFQN: String?, fieldName: String, prms: FieldMetaBuilderUtil.RowIndependentMetaprms): String =
    "${prms.fields}.enableFilter($dtoMetaPsiClzFQN.$fieldName);"

/**
 * invokerBlock is substituted before trimIndent runs, so its lines count toward the common indent.
 * The trailing newline puts the next chained call on its own line.
 */
fun getActionBuilderLambdaStyleAction(
    scopeFQN: String,
    actionKey: String,
    actionText: String,
    invokerBlock: String
): String =
    """
    .action(act -> act
        .action("$actionKey", "$actionText")
        .scope($scopeFQN)
        .available(bc -> {
            // TODO: Write action availability condition here
            return true;
        })
        $invokerBlock
    )
""".trimIndent() + "\n"

/**
 * Generic type of the result is bound to the DTO's qualified name, and the generated message
 * embeds actionKey so the invoked action can be identified at runtime.
 */
fun buildRegularInvoker(pkg: String, actionKey: String, dtoPsiClz: PsiClass): String =
    """.invoker((bc, dto) -> {
            // TODO: Write action processing code here
            return new $pkg.core.dto.rowmeta.ActionResultDTO<${dtoPsiClz.qualifiedName}>()
                .setAction($pkg.core.dto.rowmeta.PostAction.showMessage(
                    $pkg.core.dto.MessageType.INFO, "Action $actionKey was invoked"
                ));
        })"""

/**
 * Each id becomes MassDTO.success or, if the body throws, MassDTO.fail. The results are collected
 * into a Set and wrapped in a MassActionResultDTO. Unlike the single-row invoker, no action key is
 * needed.
 */
fun buildMassInvoker(pkg: String, dtoPsiClz: PsiClass): String =
    """.massInvoker((bc, data, ids) -> {
            var massResult = ids.stream()
                .map(id -> {
                    try {
                        // TODO: Write action success processing code here
                        return ($pkg.api.data.dto.MassDTO.success(id));  
                    } catch (Exception e) {
                        // TODO: Write action error processing code here
                        return $pkg.api.data.dto.MassDTO.fail(id, "cannot update");
                    }
                })
                .collect(java.util.stream.Collectors.toSet());
            return new $pkg.core.dto.rowmeta.MassActionResultDTO<${dtoPsiClz.qualifiedName}>(massResult)
                .setAction($pkg.core.dto.rowmeta.PostAction.showMessage($pkg.core.dto.MessageType.INFO, "The bulk field processing operation is complete"));
        })"""

/**
 * Chained style closed by .add() instead of a nested lambda; the string is not trimmed, so its
 * leading spaces and newlines reach the output unchanged.
 */
fun getActionBuilderOldStyleAction(
    scopeFQN: String,
    actionKey: String,
    actionText: String,
    invokerBlock: String
): String = """   
    .action("$actionKey", "$actionText")
    .scope($scopeFQN)
    .available(bc -> {
        // TODO>>write action availability condition here
        return true;
    })
    $invokerBlock
    .add()
    """

/**
 * Generates a getActions override whose builder registers no actions; the return type is qualified
 * with pkg while the builder call uses the simple name Actions.
 */
fun getNewActionMethod(dtoClass: PsiClass, pkg: String): String {
    return """
        @Override
        public $pkg.core.service.action.Actions<${dtoClass.qualifiedName}> getActions() {
            return Actions.<${dtoClass.qualifiedName}>builder()
                .build();
        }
    """.trimIndent()
}

/**
 * The branch is chosen by suffix: a persistenceVersion ending in "javax.persistence" gets an
 * explicit isFieldChanged check with set(get). Anything else gets one setIfChanged call. For
 * "author" the results are entity.setAuthor(data.getAuthor()) and setIfChanged(data, Meta.author,
 * entity::setAuthor).
 */
fun basicFieldDoUpdate(
    dtoMetaPsiClzFQN: String?,
    fieldName: String,
    prms: VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto,
    persistenceVersion: String
): String = if (persistenceVersion.endsWith("javax.persistence")) {
    // with(prms) brings data and entity into scope as the generated variable names.
    with(prms) { """if (${data}.isFieldChanged($dtoMetaPsiClzFQN.$fieldName)) { 
                    $entity.set${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }}(${data}.get${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }}());
                }""" }
} else with(prms) {
    "setIfChanged($data, $dtoMetaPsiClzFQN.$fieldName,$entity::set${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }});"
}

fun getMetaFieldForFieldMetaBuilder(dto: PsiClass, initParameter: String) =
    """@Getter(onMethod_ = @Override)
		   private final Class<? extends FieldMetaBuilder<${dto.qualifiedName}>> meta = $initParameter;"""

fun getMetaFieldForAnySourceFieldMetaBuilder(dto: PsiClass, initParameter: String) =
    """@Getter(onMethod_ = @Override)
		   private final Class<? extends AnySourceFieldMetaBuilder<${dto.qualifiedName}>> meta = $initParameter;"""

fun getDaoFieldForAnySourceBaseDao(dto: PsiClass, initParameter: String) =
    """@lombok.Getter(onMethod_ = @Override)
		   private final Class<? extends org.quanolin.core.dao.AnySourceBaseDAO<${dto.qualifiedName}>> dao = $initParameter;"""

/**
 * Same output as getShortFieldForResponseService except the Getter annotation is fully qualified,
 * so no lombok import is required.
 */
fun getShortFieldForResponseServiceWithGetterFqn(clz: PsiClass, fieldName: String) =
    """@lombok.Getter(onMethod_ = @Override)
	       private final Class<${clz.qualifiedName}> $fieldName = ${clz.qualifiedName}.class;"""

fun getShortFieldForResponseService(clz: PsiClass, fieldName: String) =
    """@Getter(onMethod_ = @Override)
	       private final Class<${clz.qualifiedName}> $fieldName = ${clz.qualifiedName}.class;"""

/**
 * With a version-aware parent, the spec follows the association to BaseEntity_.id and compares it
 * with the parent id as Long. Otherwise it compares a plain Id column with the string id. For
 * entity Order and field client, these are Order_.client and Order_.clientId.
 */
fun getSpecificationUpdateMethod(
    isParentBcVersionAware: Boolean,
    bcName: String,
    entity: String,
    field: String,
) = if (isParentBcVersionAware) {
    """if ($bcName.isBc(bc)) { 
		return (root, cq, cb) ->
		cb.and(
			cb.equal(root.get(${entity}_.$field).get(BaseEntity_.id), bc.getParentIdAsLong())
			); 
		}"""
} else {
    """if ($bcName.isBc(bc)) { 
		return (root, cq, cb) ->
		cb.and(
			cb.equal(root.get(${entity}_.${field}Id), bc.getParentId())
			); 
		}"""
}

/**
 * Generated override only delegates to super, leaving a hook for per-component filtering.
 */
fun getNewSpecificationMethod(entityClass: String) =
    """
		@Override
		protected org.springframework.data.jpa.domain.Specification<$entityClass> getSpecification(BusinessComponent bc) { 
			return super.getSpecification(bc);
		 }
    """.trimIndent()

/**
 * Declares parentId locally inside the guard; the text from
 * getAnySourceDAOGetListParentEntityComment is meant to accompany it.
 */
fun getAnySourceDAOGetListParentEntity(bcName: String) =
    """
        if ($bcName.isBc(bc) && bc.getParentId() != null) { 
            String parentId = bc.getParentId();
        }""".trimIndent()

fun getAnySourceDAOGetListParentEntityComment() =
    "// TODO: >> plugins >> Add your custom implementation of invoking the service, using the parent ID"

/**
 * Three outputs: a repository findById(Long).orElse(null), an entity-class lookup findById(Class,
 * id), or setting a string ...Id field. isRepo matters only when the parent is version-aware.
 */
fun doCreateUpdateWithParentEntity(
    entity: String,
    isRepo: Boolean,
    isParentBcVA: Boolean,
    namePersistence: String?,
    parentName: String,
    parentClass: String?,
    bcName: String
): String =
    if (isParentBcVA) {
        if (isRepo) {
            """
            if ($bcName.isBc(bc) && bc.getParentId() != null) { 
                $entity.set${parentName.capitalize()}($namePersistence.findById(bc.getParentIdAsLong()).orElse(null));
            }
        """.trimIndent()
        } else {
            """
            if ($bcName.isBc(bc) && bc.getParentId() != null) { 
                $entity.set${parentName.capitalize()}($namePersistence.findById(${parentClass}.class, bc.getParentIdAsLong()));
            }
        """.trimIndent()
        }
    } else {
        """
            if ($bcName.isBc(bc) && bc.getParentId() != null) { 
                $entity.set${parentName.capitalize()}Id(bc.getParentId());
            }
        """.trimIndent()
    }

/**
 * The reverse of the create/update text: an entity parent is read through BaseEntity::getId and
 * converted to String, otherwise the ...Id getter is read; an absent parent yields null.
 */
fun doUpdateWithParentEntity(
    entity: String,
    isParentBcVA: Boolean,
    paramName: String,
    getter: String,
) = if (isParentBcVA) {
    """
        this.$paramName=Optional.ofNullable($entity.$getter()).map(BaseEntity::getId).map(String::valueOf).orElse(null);
        """.trimIndent()
} else {
    """
        this.$paramName=Optional.ofNullable($entity.${getter}Id()).map(String::valueOf).orElse(null);
        """.trimIndent()
}

/**
 * repoName is used only when isRepo and isParentVA hold, and jpaDaoField only when isParentVA
 * holds without isRepo. Both non-version-aware branches emit the same statement. The guard checks
 * the DTO field, but the value comes from bc.getParentId.
 */
fun bcCreationUpdateDoUpdate(
    isRepo: Boolean,
    isParentVA: Boolean,
    paramNameData: String,
    dtoClass: String,
    fieldName: String,
    entityParamName: String,
    setterField: String,
    repoName: String?,
    parentEntityClz: String,
    jpaDaoField: String?,
): String =
    if (isRepo) {
        if (isParentVA) {
            """
            if ($paramNameData.isFieldChanged(${dtoClass}_.${fieldName}Id)){
                $entityParamName.$setterField($repoName.findById(bc.getParentIdAsLong()).orElse(null));
            }
            """.trimIndent()
        } else {
            """
            if ($paramNameData.isFieldChanged(${dtoClass}_.${fieldName}Id)){
                $entityParamName.${setterField}Id(bc.getParentId());
            }
            """.trimIndent()
        }
    } else {
        if (isParentVA) {
            """
                if ($paramNameData.isFieldChanged(${dtoClass}_.${fieldName}Id)){
                    $entityParamName.$setterField($jpaDaoField.findById(${parentEntityClz}.class, bc.getParentIdAsLong()));
                }
                """.trimIndent()
        } else {
            """
                if ($paramNameData.isFieldChanged(${dtoClass}_.${fieldName}Id)){
                    $entityParamName.${setterField}Id(bc.getParentId());
                }
                """.trimIndent()
        }
    }

/**
 * Unlike the Basic variants, the class name gets the _ suffix to reach the generated metamodel;
 * trimIndent strips the leading space in getFieldSortMeta's output.
 */
fun getFieldEnabledMeta(dtoMetaPsiClzFQN: String?, fieldName: String, fieldsName: String) =
    "$fieldsName.setEnabled(${dtoMetaPsiClzFQN}_.${fieldName});".trimIndent()

fun getFieldFilterMeta(dtoMetaPsiClzFQN: String?, fieldName: String, fieldsName: String) =
    "$fieldsName.enableFilter(${dtoMetaPsiClzFQN}_.${fieldName});".trimIndent()

fun getFieldSortMeta(dtoMetaPsiClzFQN: String?, fieldName: String, fieldsName: String) =
    " $fieldsName.enableSort(${dtoMetaPsiClzFQN}_.${fieldName});".trimIndent()
