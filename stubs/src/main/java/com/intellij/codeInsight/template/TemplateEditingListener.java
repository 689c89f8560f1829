// Stand-in for IntelliJ IDEA: listener of a running live template, written from the plugin's calls.
package com.intellij.codeInsight.template;

public interface TemplateEditingListener {
    void templateFinished(Template template, boolean brokenOff);

    default void templateCancelled(Template template) {
    }
}
