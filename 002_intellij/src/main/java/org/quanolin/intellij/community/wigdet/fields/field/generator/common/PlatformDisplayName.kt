/*
 * Declares an annotation that attaches a single display name string to its target.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator.common

import kotlin.annotation.AnnotationRetention.RUNTIME

/**
 * RUNTIME retention lets reflection read the name while the program runs.
 */
@Retention(RUNTIME)
annotation class PlatformDisplayName(
    val name: String
) {
}
