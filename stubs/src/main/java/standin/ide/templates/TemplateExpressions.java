// Stand-in for IntelliJ IDEA: parses live-template variable expressions ("macro(args)", "\"text\"", VARIABLE) into Expressions.
package standin.ide.templates;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import org.jetbrains.annotations.Nullable;
import standin.ide.services.TemplateServices;

import java.util.ArrayList;
import java.util.List;

public final class TemplateExpressions {
    private final String s;
    private int pos;

    private TemplateExpressions(String s) {
        this.s = s;
    }

    /** Parses an expression string; null for an empty one. */
    public static @Nullable Expression parse(@Nullable String text) {
        if (text == null || text.trim().isEmpty()) return null;
        TemplateExpressions p = new TemplateExpressions(text);
        Expression e = p.expr();
        p.skipWs();
        if (p.pos != p.s.length()) throw new IllegalArgumentException("bad template expression: " + text);
        return e;
    }

    private void skipWs() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private Expression expr() {
        skipWs();
        if (pos >= s.length()) throw new IllegalArgumentException("bad template expression: " + s);
        char c = s.charAt(pos);
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < s.length() && s.charAt(pos) != '"') {
                char ch = s.charAt(pos++);
                if (ch == '\\' && pos < s.length()) {
                    char n = s.charAt(pos++);
                    sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
                } else {
                    sb.append(ch);
                }
            }
            pos++;
            return new Constant(sb.toString());
        }
        int start = pos;
        while (pos < s.length() && (Character.isJavaIdentifierPart(s.charAt(pos)) || s.charAt(pos) == '.' || s.charAt(pos) == '-')) pos++;
        if (start == pos) throw new IllegalArgumentException("bad template expression: " + s);
        String name = s.substring(start, pos);
        skipWs();
        if (pos < s.length() && s.charAt(pos) == '(') {
            pos++;
            List<Expression> args = new ArrayList<>();
            skipWs();
            if (pos < s.length() && s.charAt(pos) == ')') {
                pos++;
            } else {
                while (true) {
                    args.add(expr());
                    skipWs();
                    if (pos >= s.length()) throw new IllegalArgumentException("bad template expression: " + s);
                    char d = s.charAt(pos++);
                    if (d == ')') break;
                    if (d != ',') throw new IllegalArgumentException("bad template expression: " + s);
                }
            }
            return new MacroCall(name, args.toArray(new Expression[0]));
        }
        if (!name.isEmpty() && Character.isDigit(name.charAt(0))) return new Constant(name);
        return new VariableRef(name);
    }

    /** A string (or number) literal. */
    public static final class Constant extends Expression {
        private final String value;

        Constant(String value) {
            this.value = value;
        }

        @Override
        public Result calculateResult(ExpressionContext context) {
            return new TextResult(value);
        }
    }

    /** Reference to another variable's value. */
    public static final class VariableRef extends Expression {
        private final String name;

        VariableRef(String name) {
            this.name = name;
        }

        @Override
        public Result calculateResult(ExpressionContext context) {
            return context.getVariableValue(name);
        }
    }

    /** A call of a registered macro, looked up by name when evaluated; an unknown macro gives no result. */
    public static final class MacroCall extends Expression {
        private final String name;
        private final Expression[] args;

        MacroCall(String name, Expression[] args) {
            this.name = name;
            this.args = args;
        }

        public String getName() {
            return name;
        }

        @Override
        public Result calculateResult(ExpressionContext context) {
            Macro macro = TemplateServices.findMacro(name);
            return macro == null ? null : macro.calculateResult(args, context);
        }

        @Override
        public Result calculateQuickResult(ExpressionContext context) {
            Macro macro = TemplateServices.findMacro(name);
            return macro == null ? null : macro.calculateQuickResult(args, context);
        }
    }
}
