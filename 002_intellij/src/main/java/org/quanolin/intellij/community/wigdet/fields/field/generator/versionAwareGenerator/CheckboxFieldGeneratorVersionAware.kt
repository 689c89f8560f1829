/*
 * Reuses CheckboxFieldGenerator as it is; this subclass declares no members, so all behavior is
 * inherited.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.CheckboxFieldGenerator

/**
 * Passes the project and field-name literal straight to the parent constructor.
 */
class CheckboxFieldGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : CheckboxFieldGenerator(prj, fieldNameLiteral)
