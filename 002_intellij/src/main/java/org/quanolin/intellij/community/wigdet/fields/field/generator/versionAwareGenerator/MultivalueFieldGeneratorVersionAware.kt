/*
 * Reuses MultivalueFieldGenerator as it is; no members are declared, so every behavior comes from
 * the parent.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.MultivalueFieldGenerator

/**
 * Forwards the project and field-name literal unchanged to the parent constructor.
 */
class MultivalueFieldGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : MultivalueFieldGenerator(prj, fieldNameLiteral)
