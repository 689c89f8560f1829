/*
 * Builds the code snippets for a new number, percent or money field and updates the widget JSON to
 * match. prepareFieldCreation passes the inherited project, package, persistence version, field
 * name, tag property and DTO class data to prepareNumberOrPercent. That method fills a Result with
 * three things: a Double-typed DTO field with a search annotation, a meta-model constant and a
 * column-annotated entity field. It also adds deferred lambdas that later receive parameter
 * objects and emit filter, enabled, update and constructor-mapping lines, plus one mapper put
 * line. Before returning, it writes a digits value of 2 into the JSON object that encloses the tag
 * property.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

import com.intellij.json.psi.JsonNumberLiteral
import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.json.psi.JsonStringLiteral
import com.intellij.json.psi.JsonValue
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiType
import org.quanolin.intellij.community.common.conf.JWidget
import org.quanolin.intellij.community.common.util.FieldWithAnnotation
import org.quanolin.intellij.community.common.util.JsonElementGenerator
import org.quanolin.intellij.community.common.util.JsonFacade
import org.quanolin.intellij.community.common.util.SearchScopeUtil
import org.quanolin.intellij.community.wigdet.fields.StandardFieldType

@PlatformDisplayName(name = "double with N digits after comma in UI")
class NumberOrPercentOrMoneyFieldWithDigitsGenerator(
        prj: Project, fieldNameLiteral: JsonStringLiteral) : AbstractVersionAwareWidgetNewFieldGenerator(prj, fieldNameLiteral) {

    override fun fieldTypes(): List<String> {
        return listOf(
                StandardFieldType.number.name,
                StandardFieldType.percent.name,
                StandardFieldType.money.name)
    }

    override fun prepareFieldCreation(): Result {

        return prepareNumberOrPercent(prj, pkg, persistenceVersion, fieldName, keyProp, dtoPsiClz, dtoMetaPsiClzFQN)
    }

    companion object {
        private fun prepareNumberOrPercent(
                prj: Project,
                pkg: String,
                persistenceVersion: String,
                fieldName: String,
                tagProperty: JsonProperty,
                dtoPsiClass: PsiClass?,
                dtoMetaPsiClzFQN: String?): Result {
            // An IllegalStateException with no message is thrown if the tag property belongs to no
            // module; the search scope built next also covers parent and child modules and
            // libraries, so java.lang.Double can be resolved.
            val module = ModuleUtil.findModuleForPsiElement(tagProperty) ?: throw IllegalStateException()
            val scp = SearchScopeUtil.getModuleSearchScopeWithParentsAndChildsAndLibraries(module, prj)
            val result = Result()
            // This one Double type is reused for the DTO field, the meta-model generic argument
            // and the entity field, so all three stay in step.
            val dtoFieldType = PsiType.getTypeByName("java.lang.Double", prj, scp)
            result.dtoFields.add(FieldWithAnnotation().apply {
                field = getBasicDtoField(fieldName = fieldName, dtoFieldType = dtoFieldType)
                annotations.add(
                        "@$pkg.core.util.filter.SearchParameter(name = \"$fieldName\", provider = $pkg.core.util.filter.provider.impl.BigDecimalValueProvider.class)"
                )
            })
            result.dtoMetaModelFields.add(FieldWithAnnotation().apply {
                field = getDtoMetaModelFieldBasic(
                        dtoPsiClass = dtoPsiClass, pkg = pkg,
                        fieldName = fieldName, dtoFieldType = dtoFieldType)
            })
            result.entityFields.add(FieldWithAnnotation().apply {
                field = getBasicEntityField(fieldName = fieldName, dtoFieldType = dtoFieldType)
                // persistenceVersion acts as a package prefix here, so "javax.persistence" gives
                // "@javax.persistence.Column".
                annotations.add("@${persistenceVersion}.Column")
            })
            // These entries are functions rather than strings; each receives its parameter object
            // later as "it", when the target class code is built.
            result.rowIndependentMeta.add {
                getRowIndependentBasicEnableFilter(
                        dtoMetaPsiClzFQN = dtoMetaPsiClzFQN, fieldName = fieldName, prms = it
                )
            }
            result.rowDependentMeta.add {
                getRowDependentBasicEnabled(dtoMetaPsiClzFQN = dtoMetaPsiClzFQN, fieldName = fieldName, prms = it)
            }
            result.versionAwareDoUpdate.add {
                basicFieldDoUpdate(
                        dtoMetaPsiClzFQN = dtoMetaPsiClzFQN,
                        fieldName = fieldName, prms = it,
                        persistenceVersion = persistenceVersion)
            }
            result.dtoConstructorMapFormEntity.add {
                getDtoConstructorMapFromEntityBasic(fieldName = fieldName, prms = it)
            }
            result.mapperBuilderPutLines.add(
                    getBasicBeanMapperPutLine(dtoMetaPsiClzFQN = dtoMetaPsiClzFQN, fieldName = fieldName))

            // The digits count is fixed at 2 here, so the null check in fillDigitsTag never
            // triggers from this call.
            fillDigitsTag(prj, tagProperty, 2.toLong())
            return result
        }

        private fun fillDigitsTag(prj: Project, tagProperty: JsonProperty, digits: Long?) {
            if (digits == null) {
                return
            }
            // If the tag property has no enclosing JSON object, the method does nothing.
            val fieldObject = JsonFacade.getParentOfType(tagProperty, JsonObject::class.java) ?: return
            val digitsKeyValue: JsonNumberLiteral? = JsonFacade.safeGetPropertyValueOfType(fieldObject,
                    JWidget.FIELDS_DIGITS)
            val json = JsonElementGenerator(
                    prj)
            // An existing numeric digits value is replaced in place. Otherwise a comma is inserted
            // after the tag property and the new digits property after that comma, so the object
            // reads tag, comma, digits.
            if (digitsKeyValue != null) {
                val value: JsonValue = json.createValue(digits.toString())
                digitsKeyValue.replace(value)
            } else {
                val digitsKeyProperty: JsonProperty = json.createProperty(JWidget.FIELDS_DIGITS.name, digits.toString())
                fieldObject.addAfter(digitsKeyProperty, fieldObject.addAfter(json.createComma(), tagProperty))
            }
        }
    }
}
