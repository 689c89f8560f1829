// Stand-in for IntelliJ IDEA: a plain text live-template result, written from the plugin's calls.
package com.intellij.codeInsight.template;

public class TextResult implements Result {
    private final String text;

    public TextResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
