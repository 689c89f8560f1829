/*
 * Turns camelCase into UPPER_SNAKE_CASE, e.g. fooBar becomes FOO_BAR.
 */
package org.quanolin.intellij.community.common.util

fun String.camelToUpperSnakeCase() =
    replace("(?<=.)[A-Z]".toRegex(), "_$0").uppercase()
