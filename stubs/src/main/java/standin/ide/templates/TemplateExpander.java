// Stand-in for IntelliJ IDEA: expands a live template into a document (inserts its text, evaluates its variables' macros in context).
package standin.ide.templates;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.Variable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TemplateExpander {
    /** What one expansion did: where, which text ended up in the document, the variable values, the caret. */
    public static final class Expansion {
        public final Template template;
        public final @Nullable PsiFile file;
        public final int startOffset;
        public final int endOffset;
        public final int caretOffset;
        public final String text;
        public final Map<String, String> values;

        Expansion(Template template, @Nullable PsiFile file, int startOffset, int endOffset, int caretOffset, String text, Map<String, String> values) {
            this.template = template;
            this.file = file;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.caretOffset = caretOffset;
            this.text = text;
            this.values = values;
        }

        @Override
        public String toString() {
            return "live template '" + template.getKey() + "' expanded in " + (file == null ? "?" : file.getName())
                    + " at " + startOffset + ".." + endOffset + " " + values + ":\n" + text;
        }
    }

    private static final class Segment {
        final String name;
        int start;
        int end;

        Segment(String name, int start) {
            this.name = name;
            this.start = start;
            this.end = start;
        }
    }

    private TemplateExpander() {
    }

    /**
     * Inserts the template at {@code offset} in {@code document} and fills its variables in order: a predefined value,
     * else the variable's expression, else its default value, else "". Runs in a write action.
     */
    public static Expansion expand(Project project, Document document, int offset, Template template,
                                   @Nullable Map<String, String> predefined, @Nullable Editor editor) {
        Expansion[] out = new Expansion[1];
        ApplicationManager.getApplication().runWriteAction((Runnable) () -> out[0] = doExpand(project, document, offset, template, predefined, editor));
        return out[0];
    }

    private static Expansion doExpand(Project project, Document document, int offset, Template template,
                                      @Nullable Map<String, String> predefined, @Nullable Editor editor) {
        PsiDocumentManager pdm = PsiDocumentManager.getInstance(project);
        // text with empty variable segments
        String src = template.getString();
        StringBuilder text = new StringBuilder();
        List<Segment> segments = new ArrayList<>();
        int i = 0;
        while (i < src.length()) {
            char c = src.charAt(i);
            if (c == '$') {
                int end = src.indexOf('$', i + 1);
                if (end < 0) {
                    text.append(src, i, src.length());
                    break;
                }
                if (end == i + 1) {
                    text.append('$');
                } else {
                    segments.add(new Segment(src.substring(i + 1, end), offset + text.length()));
                }
                i = end + 1;
            } else {
                text.append(c);
                i++;
            }
        }
        pdm.doPostponedOperationsAndUnblockDocument(document);
        document.replaceString(offset, offset, text);
        pdm.commitDocument(document);
        int[] templateEnd = {offset + text.length()};

        Map<String, String> values = new LinkedHashMap<>();
        Map<String, Variable> declared = new LinkedHashMap<>();
        for (Variable v : template.getVariables()) declared.putIfAbsent(v.getName(), v);
        // variables in declaration order, then undeclared segment names (they stay empty unless predefined)
        List<String> order = new ArrayList<>(declared.keySet());
        for (Segment s : segments) {
            if (!order.contains(s.name)) order.add(s.name);
        }
        // All values are fixed in one pass with no lookup or segment editing. In IntelliJ, the
        // template instead stays active while the user tabs through each variable segment.
        for (String name : order) {
            Segment first = null;
            for (Segment s : segments) {
                if (s.name.equals(name)) {
                    first = s;
                    break;
                }
            }
            String value;
            if (predefined != null && predefined.containsKey(name)) {
                value = predefined.get(name);
            } else if (TemplateImpl.END.equals(name) || TemplateImpl.SELECTION.equals(name)) {
                value = "";
            } else if (declared.containsKey(name)) {
                Variable v = declared.get(name);
                ExpressionContext ctx = context(project, document, editor, first == null ? offset : first.start, offset, templateEnd, values);
                Result r = eval(v.getExpression() != null ? v.getExpression() : TemplateExpressions.parse(v.getExpressionString()), ctx);
                if (r == null) {
                    r = eval(v.getDefaultValueExpression() != null ? v.getDefaultValueExpression() : TemplateExpressions.parse(v.getDefaultValueString()), ctx);
                }
                value = r == null ? "" : r.toString();
            } else {
                value = "";
            }
            if (value == null) value = "";
            values.put(name, value);
            if (first == null || value.isEmpty()) continue;
            for (Segment s : segments) {
                if (!s.name.equals(name)) continue;
                pdm.doPostponedOperationsAndUnblockDocument(document);
                document.replaceString(s.start, s.end, value);
                int delta = value.length() - (s.end - s.start);
                for (Segment o : segments) {
                    if (o != s && o.start >= s.end) {
                        o.start += delta;
                        o.end += delta;
                    }
                }
                s.end = s.start + value.length();
                templateEnd[0] += delta;
            }
            pdm.commitDocument(document);
        }

        int caret = templateEnd[0];
        for (Segment s : segments) {
            if (TemplateImpl.END.equals(s.name)) caret = s.start;
        }
        PsiFile file = pdm.getPsiFile(document);
        int start = offset;
        int end = templateEnd[0];
        if (file != null) {
            if (template.isToShortenLongNames() && file instanceof PsiJavaFile) {
                try {
                    int before = document.getTextLength();
                    JavaCodeStyleManager.getInstance(project).shortenClassReferences(file, start, end);
                    pdm.doPostponedOperationsAndUnblockDocument(document);
                    end += document.getTextLength() - before;
                } catch (RuntimeException ignored) {
                    // no Java code style service: names stay qualified
                }
            }
            if (template.isToReformat()) {
                try {
                    int before = document.getTextLength();
                    CodeStyleManager.getInstance(project).reformatText(file, start, end);
                    pdm.doPostponedOperationsAndUnblockDocument(document);
                    int delta = document.getTextLength() - before;
                    end += delta;
                    if (caret > end - delta) caret += delta;
                } catch (RuntimeException ignored) {
                    // no code style service: the text stays as inserted
                }
            }
            pdm.commitDocument(document);
        }
        caret = Math.min(caret, document.getTextLength());
        if (editor != null) editor.getCaretModel().moveToOffset(caret);
        String inserted = document.getText().substring(start, Math.min(end, document.getTextLength()));
        return new Expansion(template, file, start, end, caret, inserted, values);
    }

    private static @Nullable Result eval(@Nullable Expression e, ExpressionContext ctx) {
        return e == null ? null : e.calculateResult(ctx);
    }

    private static ExpressionContext context(Project project, Document document, @Nullable Editor editor, int segmentStart,
                                             int templateStart, int[] templateEnd, Map<String, String> values) {
        return new ExpressionContext() {
            @Override
            public Project getProject() {
                return project;
            }

            @Override
            public @Nullable Editor getEditor() {
                return editor;
            }

            @Override
            public int getStartOffset() {
                return segmentStart;
            }

            @Override
            public int getTemplateStartOffset() {
                return templateStart;
            }

            @Override
            public int getTemplateEndOffset() {
                return templateEnd[0];
            }

            @Override
            public @Nullable PsiElement getPsiElementAtStartOffset() {
                PsiDocumentManager pdm = PsiDocumentManager.getInstance(project);
                pdm.commitDocument(document);
                PsiFile file = pdm.getPsiFile(document);
                if (file == null) return null;
                return file.findElementAt(templateStart > 0 ? templateStart - 1 : templateStart);
            }

            @Override
            public @Nullable Result getVariableValue(String variableName) {
                String v = values.get(variableName);
                return v == null ? null : new TextResult(v);
            }
        };
    }

}
