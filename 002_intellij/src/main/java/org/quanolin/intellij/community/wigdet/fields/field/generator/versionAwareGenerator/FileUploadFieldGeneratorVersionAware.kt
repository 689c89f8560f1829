/*
 * Reuses FileUploadFieldGenerator as it is; no members are declared, so all behavior is inherited
 * from the parent.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.FileUploadFieldGenerator

/**
 * Forwards the project and field-name literal unchanged to the parent constructor.
 */
class FileUploadFieldGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : FileUploadFieldGenerator(prj, fieldNameLiteral)
