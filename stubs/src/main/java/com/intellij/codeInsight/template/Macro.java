// Stand-in for IntelliJ IDEA: a live-template macro (a function usable in variable expressions), written from the plugin's calls.
package com.intellij.codeInsight.template;

import org.jetbrains.annotations.Nullable;

public abstract class Macro {
    public abstract String getName();

    public String getPresentableName() {
        return getName() + "()";
    }

    public abstract @Nullable Result calculateResult(Expression[] params, ExpressionContext context);

    public @Nullable Result calculateQuickResult(Expression[] params, ExpressionContext context) {
        return null;
    }

    public String getDefaultValue() {
        return "";
    }

    public boolean isAcceptableInContext(TemplateContextType context) {
        return true;
    }
}
