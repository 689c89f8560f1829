/*
 * Reuses NumberOrPercentOrMoneyFieldWithDigitsGenerator as it is, adding a PlatformDisplayName
 * text for a double shown with N digits after the comma.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.NumberOrPercentOrMoneyFieldWithDigitsGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.PlatformDisplayName

/**
 * No members are declared here; the project and field-name literal go to the parent constructor as
 * given.
 */
@PlatformDisplayName(name = "double with N digits after comma in UI")
class NumberOrPercentOrMoneyFieldWithDigitsGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : NumberOrPercentOrMoneyFieldWithDigitsGenerator(prj, fieldNameLiteral)
