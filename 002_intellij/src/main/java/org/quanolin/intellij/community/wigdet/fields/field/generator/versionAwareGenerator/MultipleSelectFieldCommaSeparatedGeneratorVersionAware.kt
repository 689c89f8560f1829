/*
 * Reuses MultipleSelectFieldCommaSeparatedGenerator as it is; the only addition is a
 * PlatformDisplayName text marking comma-separated storage as not recommended.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.MultipleSelectFieldCommaSeparatedGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.PlatformDisplayName

/**
 * Both constructor arguments are forwarded unchanged, and no members are declared, so generation
 * behavior is entirely inherited.
 */
@PlatformDisplayName(name = "(not recommended) Enum stored in Entity as comma separated string")
class MultipleSelectFieldCommaSeparatedGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : MultipleSelectFieldCommaSeparatedGenerator(prj, fieldNameLiteral)
