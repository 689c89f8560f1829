/*
 * Reuses TimeFieldGenerator as it is; no members are declared, so all behavior is inherited.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.TimeFieldGenerator

/**
 * Both constructor arguments are forwarded unchanged to the parent.
 */
class TimeFieldGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : TimeFieldGenerator(prj, fieldNameLiteral)
