/*
 * Finds a comment that carries any of the given prefixes in the file holding a PSI element, and
 * returns either the extracted comment text or only whether one exists. Both public methods reach
 * the file through the element's class, then walk the file's top-level children in order and look
 * one level into each top-level class; checkElement decides whether each element matches. The
 * first match in document order wins, and neither method descends into nested classes or method
 * bodies.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;

import org.quanolin.intellij.community.java.searchParameter.reference.commentEntityName.FullyNameInCommentInspection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiCommentUtil {

    /**
     * Return comment with prefix and class name
     */
    @Nullable
    public static String getCommentWithPrefixesAndFullyName(@NotNull PsiElement dtoPsiField, @NotNull List<String> prefixes) {
        // Returns null when the element has no enclosing class, when no prefix matches, or when
        // prefixes is empty. The class only leads to its file, so a comment belonging to another
        // top-level class in the same file can match too.
        PsiClass dtoClass = (dtoPsiField instanceof PsiClass) ? (PsiClass) dtoPsiField :
                PsiTreeUtil.getParentOfType(dtoPsiField, PsiClass.class);
        if (dtoClass != null) {
            var children = new ArrayList<>(List.of(dtoClass.getContainingFile().getChildren()));
            for (PsiElement psiElement : children) {
                if (psiElement instanceof PsiClass) {
                    for (var childFromList : psiElement.getChildren()) {
                        boolean result = checkElement(childFromList, prefixes);
                        if (result) {
                            // When the match is a modifier list, the whole modifier-list text,
                            // annotations included, is handed on, not just its comment child.
                            return FullyNameInCommentInspection.getCommentFromMultiComment(childFromList.getText());
                        }
                    }
                } else {
                    boolean result = checkElement(psiElement, prefixes);
                    if (result) {
                        return FullyNameInCommentInspection.getCommentFromMultiComment(psiElement.getText());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches a comment whose text contains any prefix as a substring anywhere. It also matches a
     * modifier list that has such a comment as a direct child, but only when
     * getCommentFromMultiComment extracts non-null text from the full modifier-list text.
     */
    private static boolean checkElement(@NotNull PsiElement element, @NotNull List<String> prefixes) {
        if (element instanceof PsiComment && prefixes.stream().anyMatch(prefix -> element.getText().contains(prefix))) {
            return true;
        }

        if (element instanceof PsiModifierList psiModifierList) {
            for (var childFromList : psiModifierList.getChildren()) {
                if (childFromList instanceof PsiComment && prefixes.stream().anyMatch(prefix -> childFromList.getText().contains(prefix))) {
                    var commentText = FullyNameInCommentInspection.getCommentFromMultiComment(element.getText());
                    if (commentText != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs the same scan as getCommentWithPrefixesAndFullyName but returns true at the first match
     * instead of the text; it returns false when there is no enclosing class or prefixes is empty.
     */
    public static boolean containCommitWithPrefixes(@NotNull PsiElement dtoPsiField, @NotNull List<String> prefixes) {
        PsiClass dtoClass = (dtoPsiField instanceof PsiClass) ? (PsiClass) dtoPsiField :
                PsiTreeUtil.getParentOfType(dtoPsiField, PsiClass.class);
        if (dtoClass != null) {
            var children = new ArrayList<>(List.of(dtoClass.getContainingFile().getChildren()));
            for (PsiElement psiElement : children) {
                if (psiElement instanceof PsiClass) {
                    for (var childFromList : psiElement.getChildren()) {
                        boolean result = checkElement(childFromList, prefixes);
                        if (result) {
                            return true;
                        }
                    }
                } else {
                    boolean result = checkElement(psiElement, prefixes);
                    if (result) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
