/*
 * Reuses HiddenOrHintFieldGenerator as it is; this subclass declares nothing of its own.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.HiddenOrHintFieldGenerator

/**
 * Both constructor arguments reach the parent unchanged; prj is a plain parameter, not a stored
 * property.
 */
class HiddenOrHintFieldGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : HiddenOrHintFieldGenerator(prj, fieldNameLiteral)
