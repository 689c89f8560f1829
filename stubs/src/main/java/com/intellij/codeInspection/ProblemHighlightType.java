// Stand-in for IntelliJ IDEA: how a problem is highlighted, written from the plugin's calls.
package com.intellij.codeInspection;

public enum ProblemHighlightType {
  GENERIC_ERROR_OR_WARNING,
  LIKE_UNKNOWN_SYMBOL,
  LIKE_DEPRECATED,
  LIKE_MARKED_FOR_REMOVAL,
  LIKE_UNUSED_SYMBOL,
  ERROR,
  WARNING,
  GENERIC_ERROR,
  INFORMATION,
  WEAK_WARNING,
  POSSIBLE_PROBLEM
}
