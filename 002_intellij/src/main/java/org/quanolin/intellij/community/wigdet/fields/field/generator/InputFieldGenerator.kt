/*
 * Builds the field-creation plan for "input" and "text" widget fields: each one becomes a plain
 * java.lang.String property across the DTO, its meta model, the entity and the generated meta,
 * update, constructor and mapper code. The class only reports its types and forwards the base
 * generator's values to a companion function. That function resolves the String type in a
 * module-wide scope and fills one Result. The code pieces that depend on per-class parameters are
 * added as lambdas, and only the mapper put line is built as text straight away.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiType
import com.intellij.psi.search.GlobalSearchScope
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType

class InputFieldGenerator(prj: Project, fieldNameLiteral: JsonStringLiteral) :
    AbstractVersionAwareWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    /**
     * Both widget types map to this one generator, so "input" and "text" fields produce identical
     * code.
     */
    override fun fieldTypes(): List<String> {
        return listOf(StandardFieldType.input.name, StandardFieldType.text.name)
    }

    override fun prepareFieldCreation(): Result {
        // Every argument comes from base-class state, so that state must be set before this is
        // called.
        return prepareInputOrText(prj, pkg, persistenceVersion, fieldName, dtoPsiClz, dtoMetaPsiClzFQN)
    }

    companion object {
        private fun prepareInputOrText(
            prj: Project,
            pkg: String,
            persistenceVersion: String,
            fieldName: String,
            dtoPsiClass: PsiClass,
            dtoMetaPsiClzFQN: String
        ): Result {
            // The owning module is required to build the search scope; a DTO class outside any
            // module aborts with IllegalStateException.
            val module = ModuleUtil.findModuleForPsiElement(dtoPsiClass)
                ?: throw java.lang.IllegalStateException()
            val scp: GlobalSearchScope = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
            val result = Result()

            // One resolved String type is reused for the DTO field, the meta-model field and the
            // entity field, so all three stay the same type.
            val dtoFieldType = PsiType.getTypeByName("java.lang.String", prj, scp)
            // With pkg "p" and fieldName "title" this yields
            // @p.core.util.filter.SearchParameter(name = "title", provider =
            // p.core.util.filter.provider.impl.StringValueProvider.class).
            val dtoAnnotation = "@" + pkg + ".core.util.filter.SearchParameter(name = \"" + fieldName +
                    "\", provider = " + pkg + ".core.util.filter.provider.impl.StringValueProvider.class)"
            result.dtoFields.add(FieldWithAnnotation().also {
                it.field = getBasicDtoField(fieldName, dtoFieldType)
                it.annotations.add(dtoAnnotation)
            })

            result.dtoMetaModelFields.add(
                FieldWithAnnotation().also {
                    it.field = getDtoMetaModelFieldBasic(
                        dtoPsiClass,
                        pkg,
                        fieldName,
                        dtoFieldType
                    )
                }
            )

            result.entityFields.add(
                FieldWithAnnotation().also {
                    it.field = getBasicEntityField(fieldName, dtoFieldType)
                    // persistenceVersion is used as the annotation's package prefix, so a value
                    // "x" yields "@x.Column".
                    it.annotations.add("@" + persistenceVersion + ".Column")
                }
            )

            // These entries are functions of the parameters passed in later, not finished text.
            result.rowIndependentMeta.add { prms ->
                getRowIndependentBasicEnableFilter(
                    dtoMetaPsiClzFQN,
                    fieldName,
                    prms
                )
            }
            result.rowDependentMeta.add { prms -> getRowDependentBasicEnabled(dtoMetaPsiClzFQN, fieldName, prms) }
            result.versionAwareDoUpdate.add { prms ->
                basicFieldDoUpdate(
                    dtoMetaPsiClzFQN,
                    fieldName,
                    prms,
                    persistenceVersion
                )
            }
            result.dtoConstructorMapFormEntity.add { prms -> getDtoConstructorMapFromEntityBasic(fieldName, prms) }

            // Unlike the entries above, the mapper line needs no later parameters, so the finished
            // string is stored directly.
            result.mapperBuilderPutLines.add(getBasicBeanMapperPutLine(dtoMetaPsiClzFQN, fieldName))
            return result
        }
    }
}
