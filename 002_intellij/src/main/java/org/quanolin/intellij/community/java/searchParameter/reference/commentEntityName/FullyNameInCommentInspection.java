package org.quanolin.intellij.community.java.searchParameter.reference.commentEntityName;

import com.intellij.codeInspection.AbstractBaseJavaLocalInspectionTool;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reports "//@entity:<fully qualified name>" comments whose class cannot be found. Such a comment
 * names the entity of a DTO when no response service links the two.
 */
public final class FullyNameInCommentInspection extends AbstractBaseJavaLocalInspectionTool {

    private static final String ENTITY_MARKER = "@entity:";

    /**
     * The marker, optional spaces or tabs on the same line, then a dotted name; the name ends at
     * the first character that cannot be part of it, such as a space, a line break or the "*" of
     * a block comment end.
     */
    private static final Pattern ENTITY_NAME_PATTERN =
            Pattern.compile(Pattern.quote(ENTITY_MARKER) + "[ \\t]*([\\p{javaJavaIdentifierPart}.]+)");

    /**
     * Returns the class name written after the first "@entity:" marker in the text, or null when
     * there is no marker or no name after it. The text may be one comment or a whole modifier list
     * with comments among its annotations; "//@entity: com.a.Entity" gives "com.a.Entity".
     */
    @Nullable
    public static String getCommentFromMultiComment(@Nullable String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = ENTITY_NAME_PATTERN.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Finds the class in the project and its libraries; null for a null name or an unknown class.
     */
    @Nullable
    public static PsiClass getClassByName(@NotNull Project project, @Nullable String fullyName) {
        if (fullyName == null) {
            return null;
        }
        return JavaPsiFacade.getInstance(project).findClass(fullyName, GlobalSearchScope.allScope(project));
    }

    @Override
    public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        return new JavaElementVisitor() {

            @Override
            public void visitComment(@NotNull PsiComment comment) {
                super.visitComment(comment);
                String text = comment.getText();
                // The same comments as FullyNameInCommentReferenceProvider links to their class.
                if (!text.trim().startsWith("//" + ENTITY_MARKER)) {
                    return;
                }
                String fullyName = getCommentFromMultiComment(text);
                if (getClassByName(comment.getProject(), fullyName) != null) {
                    return;
                }
                // The name itself is marked; a comment without a name is marked as a whole.
                TextRange range;
                String message;
                if (fullyName == null) {
                    range = new TextRange(0, text.length());
                    message = "Fully qualified name of the entity expected after " + ENTITY_MARKER;
                } else {
                    int start = text.indexOf(fullyName, text.indexOf(ENTITY_MARKER) + ENTITY_MARKER.length());
                    range = TextRange.from(start, fullyName.length());
                    message = "Cannot resolve entity class '" + fullyName + "'";
                }
                holder.registerProblem(
                        holder.getManager().createProblemDescriptor(
                                comment,
                                range,
                                message,
                                ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
                                isOnTheFly
                        )
                );
            }
        };
    }
}
