// Stand-in for IntelliJ IDEA: the result of a live-template expression, written from the plugin's calls.
package com.intellij.codeInsight.template;

public interface Result {
    String toString();
}
