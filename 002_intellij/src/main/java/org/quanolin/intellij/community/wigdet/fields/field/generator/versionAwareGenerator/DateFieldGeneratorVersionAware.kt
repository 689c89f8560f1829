/*
 * Reuses DateFieldGenerator as it is; no members are declared, so every behavior comes from the
 * parent.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.DateFieldGenerator

/**
 * Both constructor arguments are forwarded unchanged and are not kept as properties here.
 */
class DateFieldGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : DateFieldGenerator(prj, fieldNameLiteral)
