/*
 * Reuses MultipleSelectFieldGenerator as it is, adding a PlatformDisplayName text that labels
 * Set-based storage as recommended.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.MultipleSelectFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.PlatformDisplayName

/**
 * The comma-separated sibling carries the not-recommended label instead; constructor arguments
 * pass straight through.
 */
@PlatformDisplayName(name = "(recommended) Enum stored in Entity as Set<>")
class MultipleSelectFieldGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : MultipleSelectFieldGenerator(prj, fieldNameLiteral)
