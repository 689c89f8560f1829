/*
 * Annotation, kept at runtime, carrying a display name for a generator class.
 */
package org.quanolin.intellij.community.wigdet.fields.field.generator

@Retention(AnnotationRetention.RUNTIME)
annotation class PlatformDisplayName(val name: String)
