/*
 * Plain string templates that produce Java source fragments: field declarations, a DtoField
 * meta-model constant, mapper put lines, constructor assignments, field meta builder calls, action
 * builder chains and update statements. Accessor names come from capitalising the first character
 * of the field name with Locale.ROOT, so "price" gives getPrice and setPrice. The prms.run blocks
 * interpolate properties of the parameter objects, such as entity, fields and data, directly into
 * the text.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import java.util.Locale
import org.quanolin.intellij.community.common.util.DataResponseDTOUtil
import org.quanolin.intellij.community.common.util.FieldMetaBuilderUtil
import org.quanolin.intellij.community.common.util.VersionAwareServiceUtils

/**
 * With pkg "com.x" and field "price", this yields "public static final
 * com.x.constgen.DtoField<DtoClass, java.lang.Double> price = new
 * com.x.constgen.DtoField("price");". A null class or qualified name is printed as "null".
 */
fun getDtoMetaModelFieldBasic(dtoPsiClass: PsiClass?, pkg: String,
                              fieldName: String, dtoFieldType: PsiClassType): String =
        "public static final ${pkg}.constgen.DtoField<" +
                "${dtoPsiClass?.qualifiedName}, " +
                "${dtoFieldType.canonicalText}> " +
                "$fieldName = new ${pkg}.constgen.DtoField(\"$fieldName\");"

fun getBasicEntityField(fieldName: String, dtoFieldType: PsiType): String =
        "private ${dtoFieldType.canonicalText} $fieldName;"

/**
 * The init text is inserted verbatim as the Java initializer expression.
 */
fun getBasicEntityFieldWithInit(fieldName: String, dtoFieldType: PsiType, init: String): String =
        "private ${dtoFieldType.canonicalText} $fieldName = $init;"

fun getBasicDtoField(fieldName: String, dtoFieldType: PsiType): String =
        "private ${dtoFieldType.canonicalText} $fieldName;"

/**
 * With meta class "Meta" and field "price", this gives ".put(Meta.price, (m, e) -> e.getPrice())".
 */
fun getBasicBeanMapperPutLine(dtoMetaPsiClzFQN: String?, fieldName: String): String =
        ".put($dtoMetaPsiClzFQN.$fieldName, " +
                "(m, e) -> e.get${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }}())"

fun getDtoConstructorMapFromEntityBasic(fieldName: String, prms: DataResponseDTOUtil.DtoConstructorprms): String = prms.run {
    "this.$fieldName = ${entity}.get${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }}();"
}

fun getRowDependentBasicEnabled(dtoMetaPsiClzFQN: String?, fieldName: String, prms: FieldMetaBuilderUtil.RowDependentMetaprms): String = prms.run {
    "$fields.setEnabled($dtoMetaPsiClzFQN.$fieldName);"
}

fun getRowIndependentBasicEnableFilter(dtoMetaPsiClzFQN: String?, fieldName: String, prms: FieldMetaBuilderUtil.RowIndependentMetaprms): String = prms.run {
    "$fields.enableFilter($dtoMetaPsiClzFQN.$fieldName);"
}

/**
 * The lambda style wraps the chain inside .action(act -> ...) and has no trailing .add(), while
 * the old style below chains directly and ends with .add(). Both place actionKey and actionText
 * unescaped inside Java string literals.
 */
fun getActionBuilderLambdaStyleAction(
        pkg: String,
        scopeFQN: String,
        actionKey: String,
        actionText: String,
        dtoType: String): String = """
        .action(act -> act
            .action("$actionKey", "$actionText")
            .scope($scopeFQN)
            .available(bc -> {
                // TODO>>write action availability condition here
                return true;
            })
            .invoker((bc, dto) -> {
                // TODO>>write action processing code here
                return new $pkg.core.dto.rowmeta.ActionResultDTO<$dtoType>()
                    .setAction($pkg.core.dto.rowmeta.PostAction.showMessage($pkg.core.dto.MessageType.INFO, "Action $actionKey was invoked"));
            })
        )
    """.trimIndent()

fun getActionBuilderOldStyleAction(
        pkg: String,
        scopeFQN: String,
        actionKey: String,
        actionText: String,
        dtoType: String): String = """   
    .action("$actionKey", "$actionText")
    .scope($scopeFQN)
    .available(bc -> {
        // TODO>>write action availability condition here
        return true;
    })
    .invoker((bc, dto) -> {
        // TODO>>write action processing code here
        return new $pkg.core.dto.rowmeta.ActionResultDTO<$dtoType>()
            .setAction($pkg.core.dto.rowmeta.PostAction.showMessage($pkg.core.dto.MessageType.INFO, "Action $actionKey was invoked"));
    })
    .add()
    """.trimIndent()

fun basicFieldDoUpdate(dtoMetaPsiClzFQN: String?,
                       fieldName: String, prms: VersionAwareServiceUtils.VersionAwareServiceDoUpdateEntityDto, persistenceVersion: String): String = prms.run {
    // Only a persistenceVersion ending in "javax.persistence" gets an explicit block. For "price"
    // that reads "if (data.isFieldChanged(Meta.price)) { entity.setPrice(data.getPrice()); }". Any
    // other value produces "setIfChanged(data, Meta.price,entity::setPrice);".
    if (persistenceVersion.endsWith("javax.persistence")) {
        """if ($data.isFieldChanged($dtoMetaPsiClzFQN.$fieldName)) { 
                    $entity.set${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }}($data.get${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }}());
                }"""
    } else {
        "setIfChanged($data, $dtoMetaPsiClzFQN.$fieldName,$entity::set${fieldName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }});"
    }
}
