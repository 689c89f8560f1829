package org.quanolin.intellij.community.wigdet.options.actionGroups.action

private const val ACTION_SCOPE_CLASS = "ActionScope"
/**
 * Leading dot lets this string be appended directly after another call.
 */
private const val METHOD_OF_ENDING = ".build()"
private const val METHOD_NAME_FOR_CHANGE = "getActions"
