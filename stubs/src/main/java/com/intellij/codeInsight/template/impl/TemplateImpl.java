// Stand-in for IntelliJ IDEA: a live template (key, group, text, variables, contexts), written from the plugin's calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Template;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TemplateImpl extends Template {
    public static final String END = "END";
    public static final String SELECTION = "SELECTION";

    private final String key;
    private final String groupName;
    private String string;
    private String description;
    private boolean toReformat;
    private boolean toShortenLongNames = true;
    private final List<Variable> variables = new ArrayList<>();
    private final TemplateContext templateContext = new TemplateContext();

    public TemplateImpl(String key, String string, String group) {
        this.key = key;
        this.string = string == null ? "" : string;
        this.groupName = group;
    }

    public TemplateImpl(String key, String group) {
        this(key, "", group);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public void setString(String text) {
        this.string = text == null ? "" : text;
    }

    @Override
    public Variable addVariable(Variable variable) {
        variables.add(variable);
        return variable;
    }

    @Override
    public List<Variable> getVariables() {
        return variables;
    }

    public int getVariableCount() {
        return variables.size();
    }

    public String getVariableNameAt(int i) {
        return variables.get(i).getName();
    }

    @Override
    public boolean isToReformat() {
        return toReformat;
    }

    @Override
    public void setToReformat(boolean toReformat) {
        this.toReformat = toReformat;
    }

    @Override
    public boolean isToShortenLongNames() {
        return toShortenLongNames;
    }

    @Override
    public void setToShortenLongNames(boolean toShortenLongNames) {
        this.toShortenLongNames = toShortenLongNames;
    }

    public TemplateContext getTemplateContext() {
        return templateContext;
    }

    /** Names of the $NAME$ markers in the text, in order of first appearance ("$$" is an escaped dollar). */
    public Set<String> getSegmentNames() {
        Set<String> names = new LinkedHashSet<>();
        String s = string;
        int i = 0;
        while (i < s.length()) {
            int start = s.indexOf('$', i);
            if (start < 0) break;
            int end = s.indexOf('$', start + 1);
            if (end < 0) break;
            if (end > start + 1) names.add(s.substring(start + 1, end));
            i = end + 1;
        }
        return names;
    }

    @Override
    public String toString() {
        return groupName + "/" + key;
    }
}
