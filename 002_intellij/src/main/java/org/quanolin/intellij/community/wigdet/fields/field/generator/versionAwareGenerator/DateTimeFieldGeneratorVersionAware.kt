/*
 * Reuses DateTimeFieldGenerator as it is; the subclass adds no members of its own.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.DateTimeFieldGenerator

/**
 * The project and field-name literal are handed to the parent constructor unchanged.
 */
class DateTimeFieldGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : DateTimeFieldGenerator(prj, fieldNameLiteral)
