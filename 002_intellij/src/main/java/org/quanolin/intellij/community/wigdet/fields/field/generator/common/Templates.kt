/*
 * Builds Java source snippets as plain strings for a code generator. The inputs are PSI types and
 * classes, names and small parameter holders, and the snippets cover DTO meta fields, entity and
 * DTO fields, bean-mapper lines, meta-builder calls, action builders, update logic, specifications
 * and parent-entity wiring. Every function is a pure template with no shared state, so callers can
 * invoke them in any order and insert the text themselves. The action-builder templates take an
 * invoker block, which comes from buildRegularInvoker or buildMassInvoker. Getter and setter names
 * come from titlecasing the first character with Locale.ROOT, so "name" becomes getName.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.common

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils
import java.util.Locale

/**
 * Kotlin interpolates a null dtoPsiClass as "null". For example, package "a.b", field "name",
 * class a.b.FooDTO and type String give "public static final a.b.constgen.DtoField<a.b.FooDTO,
 * java.lang.String> name = new a.b.constgen.DtoField("name");".
 */
@SuppressWarnings("FunctionName")
fun getDtoMetaModelFieldBasic(dtoPsiClass: PsiClass?,
                              pkg: String,
                              fieldName: String,
                              dtoFieldType: PsiClassType)
        = "public static final $pkg.constgen.DtoField<${dtoPsiClass?.qualifiedName}, ${dtoFieldType.canonicalText}> $fieldName = new $pkg.constgen.DtoField(\"$fieldName\");"

@SuppressWarnings("FunctionName")
fun getBasicEntityField(fieldName: String, dtoFieldType: PsiType) = "private ${dtoFieldType.canonicalText} ${fieldName};"

/**
 * init is pasted verbatim after "=", so it must already be a valid Java expression.
 */
@SuppressWarnings("FunctionName")
fun getBasicEntityFieldWithInit(fieldName: String, dtoFieldType: PsiType, init: String) = "private ${dtoFieldType.canonicalText} ${fieldName} = $init;"

@SuppressWarnings("FunctionName")
fun getBasicDtoField(fieldName: String, dtoFieldType: PsiType) = "private ${dtoFieldType.canonicalText} ${fieldName};"

/**
 * The first character is titlecased only when it is lowercase, so "name" gives e.getName() and
 * "URL" stays e.getURL(). An empty fieldName yields e.get().
 */
@SuppressWarnings("FunctionName")
fun getBasicBeanMapperPutLine(dtoMetaPsiClzFQN: String?, fieldName: String) = ".put($dtoMetaPsiClzFQN.$fieldName, (m, e) -> e.get${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }}())"

/**
 * prms.entity supplies the variable name. With entity "entity" and field "title" the line reads
 * "this.title = entity.getTitle();".
 */
@SuppressWarnings("FunctionName")
fun getDtoConstructorMapFromEntityBasic(fieldName: String, prms: DataResponseDTOUtil.DtoConstructorprms) =
        "this.$fieldName = ${prms.entity}.get${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }}();"

/**
 * The meta class is used exactly as passed, with no "_" suffix. The helpers at the end of the file
 * append one instead.
 */
@SuppressWarnings("FunctionName")
fun getRowDependentBasicEnabled(dtoMetaPsiClzFQN: String?, fieldName: String, prms: FieldMetaBuilderUtil.RowDependentMetaprms) =
        "${prms.fields}.setEnabled($dtoMetaPsiClzFQN.$fieldName);"

@SuppressWarnings("FunctionName")
fun getRowIndependentBasicEnableFilter(dtoMetaPsiClzFQN: String?, fieldName: String, prms: FieldMetaBuilderUtil.RowIndependentMetaprms) =
        "${prms.fields}.enableFilter($dtoMetaPsiClzFQN.$fieldName);"

/**
 * trimIndent drops the blank first and last lines and the common indent. The appended newline lets
 * the next chained call start on its own line. invokerBlock is inserted untouched after the
 * availability lambda.
 */
@SuppressWarnings("FunctionName")
fun getActionBuilderLambdaStyleAction(scopeFQN: String, actionKey: String, actionText: String, invokerBlock: String) = """
    .action(act -> act
        .action("$actionKey", "$actionText")
        .scope(${scopeFQN})
        .available(bc -> {
            // TODO: Write action availability condition here
            return true;
        })
        $invokerBlock
    )
""".trimIndent() + "\n"

/**
 * This is not trimmed, so the caller's surrounding template decides the final indentation. The
 * info message embeds actionKey literally.
 */
@SuppressWarnings("FunctionName")
fun buildRegularInvoker(pkg: String, actionKey: String, dtoPsiClz: PsiClass) = """.invoker((bc, dto) -> {
            // TODO: Write action processing code here
            return new ${pkg}.core.dto.rowmeta.ActionResultDTO<${dtoPsiClz.qualifiedName}>()
                .setAction(${pkg}.core.dto.rowmeta.PostAction.showMessage(
                    ${pkg}.core.dto.MessageType.INFO, "Action ${actionKey} was invoked"
                ));
        })""";

/**
 * Each id is mapped to a success entry, or to a fail entry if processing throws. The entries are
 * collected into a Set and wrapped in one MassActionResultDTO. No action key is used.
 */
@Suppress("UNUSED_TEMPLATE_PARAMETER")
@SuppressWarnings("FunctionName")
fun buildMassInvoker(pkg: String, dtoPsiClz: PsiClass) = """.massInvoker((bc, data, ids) -> {
            var massResult = ids.stream()
                .map(id -> {
                    try {
                        // TODO: Write action success processing code here
                        return (${pkg}.api.data.dto.MassDTO.success(id));  
                    } catch (Exception e) {
                        // TODO: Write action error processing code here
                        return ${pkg}.api.data.dto.MassDTO.fail(id, "cannot update");
                    }
                })
                .collect(java.util.stream.Collectors.toSet());
            return new ${pkg}.core.dto.rowmeta.MassActionResultDTO<${dtoPsiClz.qualifiedName}>(massResult)
                .setAction(${pkg}.core.dto.rowmeta.PostAction.showMessage(${pkg}.core.dto.MessageType.INFO, "The bulk field processing operation is complete"));
        })"""

/**
 * This is the chained form: the action is closed with .add() instead of being wrapped in an act
 * lambda. It is not trimIndent-ed, so the leading spaces and newlines stay.
 */
@SuppressWarnings("FunctionName")
fun getActionBuilderOldStyleAction(scopeFQN: String, actionKey: String, actionText: String, invokerBlock: String) = """   
    .action("$actionKey", "$actionText")
    .scope(${scopeFQN})
    .available(bc -> {
        // TODO>>write action availability condition here
        return true;
    })
    $invokerBlock
    .add()
    """

/**
 * Only the return type is fully qualified. The body refers to Actions by its simple name, so the
 * target class must resolve that name itself.
 */
@SuppressWarnings("FunctionName")
fun getNewActionMethod(dtoClass: PsiClass, pkg: String) = """
        @Override
        public ${pkg}.core.service.action.Actions<${dtoClass.qualifiedName}> getActions() {
            return Actions.<${dtoClass.qualifiedName}>builder()
                .build();
        }
    """.trimIndent()

/**
 * persistenceVersion picks between two equivalent update styles for one changed field.
 */
@SuppressWarnings("FunctionName")
fun basicFieldDoUpdate(dtoMetaPsiClzFQN: String?,
                       fieldName: String, prms: VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto,
                       persistenceVersion: String): String {
    // For persistence versions ending in "javax.persistence", this emits an explicit
    // isFieldChanged check plus a set/get pair. Otherwise it emits one setIfChanged call with a
    // setter method reference, e.g. "setIfChanged(data, M.name,entity::setName);".
    return if (persistenceVersion.endsWith("javax.persistence")) {
        """if (${prms.data}.isFieldChanged(${dtoMetaPsiClzFQN}.$fieldName)) { 
                    ${prms.entity}.set${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }}(${prms.data}.get${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }}());
                }"""
    } else {
        "setIfChanged(${prms.data}, $dtoMetaPsiClzFQN.${fieldName},${prms.entity}::set${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }});"
    }
}

@Suppress("WeakerAccess")
fun getMetaFieldForFieldMetaBuilder(dto: PsiClass, initParameter: String) = """@Getter(onMethod_ = @Override)
		   private final Class<? extends FieldMetaBuilder<${dto.qualifiedName}>> meta = $initParameter;"""

@Suppress("WeakerAccess")
fun getMetaFieldForAnySourceFieldMetaBuilder(dto: PsiClass, initParameter: String) = """@Getter(onMethod_ = @Override)
		   private final Class<? extends AnySourceFieldMetaBuilder<${dto.qualifiedName}>> meta = $initParameter;"""

/**
 * Unlike the meta-field templates above, this one fully qualifies lombok.Getter and the DAO base
 * type.
 */
@Suppress("WeakerAccess")
fun getDaoFieldForAnySourceBaseDao(dto: PsiClass, initParameter: String) = """@lombok.Getter(onMethod_ = @Override)
		   private final Class<? extends org.quanolin.core.dao.AnySourceBaseDAO<${dto.qualifiedName}>> dao = $initParameter;"""

/**
 * This is identical to getShortFieldForResponseService except that the Lombok annotation is fully
 * qualified.
 */
@Suppress("WeakerAccess")
fun getShortFieldForResponseServiceWithGetterFqn(clz: PsiClass, fieldName: String) = """@lombok.Getter(onMethod_ = @Override)
	       private final Class<${clz.qualifiedName}> $fieldName = ${clz.qualifiedName}.class;"""

@Suppress("WeakerAccess")
fun getShortFieldForResponseService(clz: PsiClass, fieldName: String) = """@Getter(onMethod_ = @Override)
	       private final Class<${clz.qualifiedName}> $fieldName = ${clz.qualifiedName}.class;"""

/**
 * The generated branch applies only when the current business component matches bcName.
 */
@Suppress("WeakerAccess")
fun getSpecificationUpdateMethod(isParentBcVersionAware: Boolean, bcName: String, entity: String, field: String): String {
    // A version-aware parent is matched through the association, comparing its BaseEntity_.id with
    // the long parent id. Otherwise the entity's "<field>Id" column is compared with the string
    // parent id. For example, entity Task and field project give root.get(Task_.projectId).
    return if (isParentBcVersionAware)
        "if (${bcName}.isBc(bc)) { \n\t\treturn (root, cq, cb) ->\n\t\tcb.and(\n\t\t\tcb.equal(root.get(${entity}_.${field}).get(BaseEntity_.id), bc.getParentIdAsLong())\n\t\t\t); \n\t\t}" else
        "if (${bcName}.isBc(bc)) { \n\t\treturn (root, cq, cb) ->\n\t\tcb.and(\n\t\t\tcb.equal(root.get(${entity}_.${field}Id), bc.getParentId())\n\t\t\t); \n\t\t}"
}

/**
 * The override only delegates to super, and BusinessComponent is left unqualified.
 */
@Suppress("WeakerAccess")
fun getNewSpecificationMethod(entityClass: String) = """
		@Override
		protected org.springframework.data.jpa.domain.Specification<${entityClass}> getSpecification(BusinessComponent bc) { 
			return super.getSpecification(bc);
		 }
    """.trimIndent()

/**
 * This emits a guard that reads parentId and nothing more. The actual call is meant to be added
 * where the comment from the next function is placed.
 */
@Suppress("WeakerAccess")
fun getAnySourceDAOGetListParentEntity(bcName: String) = """
        if (${bcName}.isBc(bc) && bc.getParentId() != null) { 
            String parentId = bc.getParentId();
        }""".trimIndent()

@Suppress("WeakerAccess")
fun getAnySourceDAOGetListParentEntityComment() = """// TODO: >> plugins >> Add your custom implementation of invoking the service, using the parent ID"""

@Suppress("WeakerAccess")
@SuppressWarnings("FunctionName", "FunctionOnlyReturningConstant")
fun doCreateUpdateWithParentEntity(entity: String,
                                   isRepo: Boolean,
                                   isParentBcVA: Boolean,
                                   namePersistence: String?,
                                   parentName: String,
                                   parentClass: String?,
                                   bcName: String): String {

    // There are three shapes. With a version-aware parent and a repository, it uses
    // findById(long).orElse(null). With a version-aware parent and no repository, it uses
    // findById(ParentClass.class, long). With no version-aware parent, it sets "<Parent>Id" from
    // the string parent id. For example, "project" gives setProject or setProjectId.
    return if (isParentBcVA)
        (if (isRepo)
            """
            if (${bcName}.isBc(bc) && bc.getParentId() != null) { 
                ${entity}.set${parentName.capitalize()}(${namePersistence}.findById(bc.getParentIdAsLong()).orElse(null));
            }
        """.trimIndent()
        else """
            if (${bcName}.isBc(bc) && bc.getParentId() != null) { 
                ${entity}.set${parentName.capitalize()}(${namePersistence}.findById(${parentClass}.class, bc.getParentIdAsLong()));
            }
        """.trimIndent())
    else """
            if (${bcName}.isBc(bc) && bc.getParentId() != null) { 
                ${entity}.set${parentName.capitalize()}Id(bc.getParentId());
            }
        """.trimIndent()

}

/**
 * trimIndent removes the wrapping newlines and the 8-space indent, leaving one statement. A
 * version-aware parent maps entity.getter() through BaseEntity::getId to a String. Otherwise
 * getter+"Id()" is converted directly. In both cases a null value ends as null.
 */
@SuppressWarnings("FunctionName")
fun doUpdateWithParentEntity(entity: String,
                             isParentBcVA: Boolean,
                             paramName: String,
                             getter: String) =
        if (isParentBcVA)
            ("\n        this.$paramName=Optional.ofNullable($entity.$getter" + "()).map(BaseEntity::getId).map(String::valueOf).orElse(null);\n        ").trimIndent()
        else
            ("\n        this.$paramName=Optional.ofNullable((${entity}.$getter" + "Id())).map(String::valueOf).orElse(null);\n        ").trimIndent()

@SuppressWarnings("FunctionName")
fun bcCreationUpdateDoUpdate(isRepo: Boolean,
                             isParentVA: Boolean,
                             paramNameData: String,
                             dtoClass: String,
                             fieldName: String,
                             entityParamName: String,
                             setterField: String,
                             repoName: String?,
                             parentEntityClz: String,
                             jpaDaoField: String?): String {
    // isRepo chooses repoName over jpaDaoField, but only the version-aware branches differ. Both
    // non-version-aware branches emit the same setterField+"Id" text.
    return if (isRepo) {
        // Each branch fires only when the DTO's "<fieldName>Id" meta field is marked changed. The
        // version-aware branches load the parent entity by its long id.
        if (isParentVA)
            ("""
            if (${paramNameData}.isFieldChanged(${dtoClass}_.${fieldName}Id)){
                ${entityParamName}.${setterField}(${repoName}.findById(bc.getParentIdAsLong()).orElse(null));
            }
            """.trimIndent()) else
            """
            if (${paramNameData}.isFieldChanged(${dtoClass}_.${fieldName}Id)){
                ${entityParamName}.${setterField}Id(bc.getParentId());
            }
            """.trimIndent()
    } else
        if (isParentVA)
            """
                if (${paramNameData}.isFieldChanged(${dtoClass}_.${fieldName}Id)){
                    ${entityParamName}.${setterField}(${jpaDaoField}.findById(${parentEntityClz}.class, bc.getParentIdAsLong()));
                }
                """.trimIndent()
        else
            """
                if (${paramNameData}.isFieldChanged(${dtoClass}_.${fieldName}Id)){
                    ${entityParamName}.${setterField}Id(bc.getParentId());
                }
                """.trimIndent()
}

/**
 * These three helpers append "_" to the DTO class name, so callers pass the DTO class and the
 * metamodel class is assumed to be named with that suffix.
 */
@SuppressWarnings("FunctionName")
fun getFieldEnabledMeta(dtoMetaPsiClzFQN: String?, fieldName: String, fieldsName: String) = """${fieldsName}.setEnabled(${dtoMetaPsiClzFQN}_.$fieldName);""".trimIndent()

@SuppressWarnings("FunctionName")
fun getFieldFilterMeta(dtoMetaPsiClzFQN: String?, fieldName: String, fieldsName: String) = """${fieldsName}.enableFilter(${dtoMetaPsiClzFQN}_.$fieldName);""".trimIndent()

/**
 * trimIndent on a single line removes the leading space, so the output starts directly with
 * fieldsName.
 */
@SuppressWarnings("FunctionName")
fun getFieldSortMeta(dtoMetaPsiClzFQN: String?, fieldName: String, fieldsName: String) = """ ${fieldsName}.enableSort(${dtoMetaPsiClzFQN}_.$fieldName);""".trimIndent()
