/*
 * Reuses PickListFieldGenerator as it is; the subclass adds no members of its own.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.PickListFieldGenerator

/**
 * Passes the project and field-name literal straight to the parent constructor.
 */
class PickListFieldGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : PickListFieldGenerator(prj, fieldNameLiteral)
