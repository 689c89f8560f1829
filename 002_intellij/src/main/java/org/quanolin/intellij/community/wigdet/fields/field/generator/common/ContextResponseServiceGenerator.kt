package org.quanolin.intellij.community.wigdet.fields.field.generator.common

import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiEnumConstant
import com.intellij.psi.PsiMethod
import org.quanolin.intellij.community.common.util.ResponseServiceUtils
import org.quanolin.intellij.community.wigdet.fields.AwareResponseServiceType

/**
 * The last three properties default to null, so callers may omit them and readers must handle their
 * absence. As a data class, equality, hashCode and copy() cover every constructor property, PSI
 * elements included.
 */
data class ContextResponseServiceGenerator(
    val module: Module,
    val pkg: String,
    val persistenceVersion: String,
    val dtoPsiClz: PsiClass,
    val entityPsiClz: PsiClass,
    val keyProp: JsonProperty,
    val fieldName: String,
    val type: String,
    val bcJsonStringLiteral: JsonStringLiteral,
    val bc: String,
    val bcPsiElement: PsiEnumConstant,
    val bcEnumServiceClass: PsiClass,
    val dtoMetaPsiClzFQN: String,
    val responseAwareServiceClass: PsiClass,
    val doUpdateEntityMethod: PsiMethod,
    val fieldMetaImplClass: PsiClass,
    val buildRowDependentMetaMethod: PsiMethod,
    val buildRowIndependentMetaMethod: PsiMethod,
    val dtoConstructorMapper: PsiMethod? = null,
    val dtoBeanMapper: PsiClass? = null,
    val awareResponseServiceType: AwareResponseServiceType? = null,
) {
    fun isEntityInheritedBaseEntity(): Boolean = ResponseServiceUtils.isEntityInheritsBaseEntity(entityPsiClz, entityPsiClz.project, module)
}
