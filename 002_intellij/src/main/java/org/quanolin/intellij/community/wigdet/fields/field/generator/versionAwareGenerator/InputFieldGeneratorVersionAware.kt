/*
 * Reuses InputFieldGenerator as it is; no members are declared, so behavior is inherited.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.InputFieldGenerator

/**
 * Passes the project and field-name literal straight to the parent constructor.
 */
class InputFieldGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : InputFieldGenerator(prj, fieldNameLiteral)
