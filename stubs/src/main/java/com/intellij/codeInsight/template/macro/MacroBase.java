// Stand-in for IntelliJ IDEA: base class for macros with a fixed name and description, written from the plugin's calls.
package com.intellij.codeInsight.template.macro;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import org.jetbrains.annotations.Nullable;

public abstract class MacroBase extends Macro {
    private final String name;
    private final String description;

    public MacroBase(String name, String description) {
        this.name = name;
        this.description = description;
    }

    protected abstract @Nullable Result calculateResult(Expression[] params, ExpressionContext context, boolean quick);

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPresentableName() {
        return description;
    }

    @Override
    public @Nullable Result calculateResult(Expression[] params, ExpressionContext context) {
        return calculateResult(params, context, false);
    }

    @Override
    public @Nullable Result calculateQuickResult(Expression[] params, ExpressionContext context) {
        return calculateResult(params, context, true);
    }
}
