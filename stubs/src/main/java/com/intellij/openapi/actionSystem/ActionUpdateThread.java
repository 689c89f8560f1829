// Stand-in for IntelliJ IDEA: ActionUpdateThread (where AnAction.update runs), written from the plugin's calls.
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread {
  BGT,
  EDT
}
