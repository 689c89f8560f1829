/*
 * Reuses NumberOrPercentOrMoneyFieldGenerator as it is, adding only a PlatformDisplayName text for
 * the integer display variant.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.NumberOrPercentOrMoneyFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.PlatformDisplayName

/**
 * The WithDigits sibling differs only in its parent class and its label for values with digits
 * after the comma.
 */
@PlatformDisplayName(name = "integer without digits after comma in UI")
class NumberOrPercentOrMoneyFieldGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : NumberOrPercentOrMoneyFieldGenerator(prj, fieldNameLiteral)
