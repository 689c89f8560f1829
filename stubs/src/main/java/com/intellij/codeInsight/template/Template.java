// Stand-in for IntelliJ IDEA: a live template (text with $VARIABLE$ segments), written from the plugin's calls.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.template.impl.Variable;

import java.util.List;

public abstract class Template {
    public abstract String getKey();

    public abstract String getGroupName();

    public abstract String getDescription();

    public abstract void setDescription(String description);

    /** The template text with its $NAME$ variable markers. */
    public abstract String getString();

    public abstract void setString(String text);

    public abstract Variable addVariable(Variable variable);

    public Variable addVariable(String name, String expression, String defaultValue, boolean isAlwaysStopAt) {
        return addVariable(new Variable(name, expression, defaultValue, isAlwaysStopAt));
    }

    public abstract List<Variable> getVariables();

    public abstract boolean isToReformat();

    public abstract void setToReformat(boolean toReformat);

    public abstract boolean isToShortenLongNames();

    public abstract void setToShortenLongNames(boolean toShortenLongNames);
}
