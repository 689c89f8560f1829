/*
 * Converts camelCase to UPPER_SNAKE_CASE, e.g. fooBarBaz becomes FOO_BAR_BAZ.
 */
package org.quanolin.intellij.community.common.util

import java.util.Locale

fun String.camelToUpperSnakeCase(): String {
    return this.replace("(?<=.)[A-Z]".toRegex(), "_\$0").uppercase(Locale.ROOT)
}
