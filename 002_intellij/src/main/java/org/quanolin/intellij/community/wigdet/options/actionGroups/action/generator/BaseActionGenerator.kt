/*
 * String constants for the builder calls, the scope class and the method that the action
 * generators look for.
 */
package org.quanolin.intellij.community.wigdet.options.actionGroups.action.generator

const val ACTION_METHOD = ".action"
const val METHOD_OF_ENDING = ".build()"
const val ACTION_SCOPE_CLASS = "ActionScope"
const val METHOD_NAME_FOR_CHANGE = "getActions"
const val ADD = ".add()"
