// Stand-in for IntelliJ IDEA: the kind of code completion, written from the plugin's calls.
package com.intellij.codeInsight.completion;

public enum CompletionType {
  BASIC,
  SMART,
  CLASS_NAME
}
