/*
 * Reuses DictionaryEnumFieldGenerator as it is and only adds a PlatformDisplayName annotation with
 * a text describing the Enum-based option.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.versionAwareGenerator

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.openapi.project.Project

import org.quanolin.intellij.community.wigdet.fields.field.generator.DictionaryEnumFieldGenerator
import org.quanolin.intellij.community.wigdet.fields.field.generator.common.PlatformDisplayName

/**
 * The annotation is the only difference from the parent; both constructor arguments are forwarded
 * unchanged.
 */
@PlatformDisplayName(name = "generate using Enum (e.g. available values will be stored in Enum)")
class DictionaryEnumFieldGeneratorVersionAware(
    prj: Project,
    fieldNameLiteral: JsonStringLiteral,
) : DictionaryEnumFieldGenerator(prj, fieldNameLiteral)
