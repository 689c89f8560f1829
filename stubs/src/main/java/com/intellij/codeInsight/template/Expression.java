// Stand-in for IntelliJ IDEA: a live-template expression (macro call, constant or variable reference), written from the plugin's calls.
package com.intellij.codeInsight.template;

import org.jetbrains.annotations.Nullable;

public abstract class Expression {
    public abstract @Nullable Result calculateResult(ExpressionContext context);

    public @Nullable Result calculateQuickResult(ExpressionContext context) {
        return calculateResult(context);
    }
}
