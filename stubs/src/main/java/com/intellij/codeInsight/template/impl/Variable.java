// Stand-in for IntelliJ IDEA: a live-template variable (name, expression, default value), written from the plugin's calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import org.jetbrains.annotations.Nullable;

public class Variable implements Cloneable {
    private final String name;
    private final String expressionString;
    private final String defaultValueString;
    private final boolean alwaysStopAt;
    private final Expression expression;
    private final Expression defaultValueExpression;

    public Variable(String name, String expression, String defaultValueString, boolean alwaysStopAt) {
        this.name = name;
        this.expressionString = expression == null ? "" : expression;
        this.defaultValueString = defaultValueString == null ? "" : defaultValueString;
        this.alwaysStopAt = alwaysStopAt;
        // The string is never parsed, so getExpression stays null for a variable built with this
        // constructor, unlike IntelliJ, which parses the expression string into an Expression.
        this.expression = null;
        this.defaultValueExpression = null;
    }

    public Variable(String name, @Nullable Expression expression, @Nullable Expression defaultValueExpression, boolean alwaysStopAt) {
        this.name = name;
        this.expressionString = "";
        this.defaultValueString = "";
        this.alwaysStopAt = alwaysStopAt;
        this.expression = expression;
        this.defaultValueExpression = defaultValueExpression;
    }

    public String getName() {
        return name;
    }

    public String getExpressionString() {
        return expressionString;
    }

    public String getDefaultValueString() {
        return defaultValueString;
    }

    public boolean isAlwaysStopAt() {
        return alwaysStopAt;
    }

    /** Expression given as an object (null when the variable was built from strings). */
    public @Nullable Expression getExpression() {
        return expression;
    }

    public @Nullable Expression getDefaultValueExpression() {
        return defaultValueExpression;
    }

    @Override
    public String toString() {
        return name + "=" + expressionString + " (default " + defaultValueString + ")";
    }
}
