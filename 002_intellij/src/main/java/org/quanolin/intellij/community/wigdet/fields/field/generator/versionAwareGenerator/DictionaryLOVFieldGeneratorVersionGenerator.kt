/*
 * Reuses DictionaryLOVFieldGenerator as it is, adding only a PlatformDisplayName whose text says
 * values are kept in the DICTIONARY_ITEM table.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.DictionaryLOVFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.PlatformDisplayName

/**
 * No members are added here; the project and field-name literal pass straight to the parent
 * constructor.
 */
@PlatformDisplayName(name = "generate using LOV (e.g. available values will be stored in DICTIONARY_ITEM db table)")
class DictionaryLOVFieldGeneratorVersionGenerator(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : DictionaryLOVFieldGenerator(prj, fieldNameLiteral)
