/*
 * Adds or replaces a class's SuppressWarnings annotation with a merged value list. First the new
 * values and any already present are joined into quoted annotation text. Then an annotation is
 * parsed from that text and the old annotation is deleted. Finally the new annotation is inserted
 * in front of the class's other annotations inside a write command. Any exception on that path is
 * shown as a popup and rethrown. Two extra helpers cover related checks: one yields the values
 * that are not yet present, the other compares present values with the requested ones.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayInitializerMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.codeStyle.CodeStyleManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.quanolin.intellij.community.exception.PlatformValidationException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnnotationUtil {

    public static final String ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_FQN = "java.lang.SuppressWarnings";
    /**
     * The fully qualified name is used to find an existing annotation on the class; the short name
     * is used to build the replacement's text.
     */
    public static final String ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_SHORT = "SuppressWarnings";
    public static final String ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_ATTRIBUTE_NAME = "value";
    public static final String ANNOTATION_AUTOWIRED = "org.springframework.beans.factory.annotation.Autowired";

    public static final String REQUIRED_ARGS_CONSTRUCTOR_FQN = "lombok.RequiredArgsConstructor";
    public static final String REQUIRED_ARGS_CONSTRUCTOR_SHORT = "RequiredArgsConstructor";
    public static final String LOMBOK_GETTER_FQN = "lombok.Getter";


    public static void addSuppressWarningsAnnotationWithNewValue(@NotNull Project project,
                                                                 @NotNull PsiClass clz,
                                                                 @NotNull List<String> valuesToAdd) {
        PsiElementFactory psiElementFactory = PsiElementFactory.getInstance(project);
        try {
            // The value text is built before the old annotation is deleted, so the values already
            // in it are still readable and get merged in.
            getNewSuppressWarningsAnnotation(
                    psiElementFactory,
                    getNewValueExpression(clz, valuesToAdd, ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_FQN, ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_ATTRIBUTE_NAME),
                    valuesToAdd)
                    .ifPresent(value -> {
                        final PsiAnnotation oldAnnotation = clz.getAnnotation(ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_FQN);
                        if (oldAnnotation != null) {
                            // Deleting the old annotation leaves the class with a single
                            // SuppressWarnings that carries the merged list.
                            oldAnnotation.delete();
                        }
                        WriteCommandAction.writeCommandAction(project, clz.getContainingFile()).run(() -> {
                            addAnnotation(project, clz, value);
                        });

                    });
        } catch (Exception e) {
            // Any failure on this path is wrapped, including a parse failure in the element
            // factory. A popup is shown, then the exception is rethrown so the caller also sees
            // the failure.
            PlatformValidationException platformValidationException = new PlatformValidationException("Error during update of the VALUE parameter in the SuppressWarnings annotation", clz, project);
            platformValidationException.showPopupWithLinks();
            throw platformValidationException;
        }
    }


    @NonNls
    @NotNull
    private static String getNewValueExpression(@NotNull PsiClass aClass,
                                                @NotNull List<String> valuesToAdd,
                                                @NotNull String annotationFQN,
                                                @NotNull String valueName) {
        PsiAnnotation annotation = aClass.getAnnotation(annotationFQN);
        // Requested values go first and existing ones are appended after them; an annotation
        // without a value attribute adds nothing.
        List<String> newValues = new ArrayList<>(valuesToAdd);
        if (annotation != null) {
            newValues.addAll(annotation.hasAttribute(valueName)
                    ? getValuesFromAnnotation(annotation.findAttributeValue(valueName))
                    : Collections.emptyList());
        }
        // Braces are chosen from the list size before duplicates are removed. Adding ["unused"] to
        // an existing "rawtypes" gives {"unused", "rawtypes"}. A lone ["unused"] gives "unused"
        // without braces. Adding ["unused"] where "unused" already exists gives {"unused"},
        // because the size is 2 before distinct runs.
        return (newValues.size() > 1 ? "{" : "")
                + newValues.
                stream()
                .distinct()
                .map(value -> "\"" + value + "\"")
                .collect(Collectors.joining(", "))
                + (newValues.size() > 1 ? "}" : "");
    }

    @NotNull
    private static List<String> getValuesFromAnnotation(@Nullable PsiAnnotationMemberValue value) {
        if (value == null) {
            return Collections.emptyList();
        } else if (value instanceof PsiArrayInitializerMemberValue arrayValue) {
            // In an array initializer, only the literal children are kept, which drops the brace
            // and comma tokens. Each literal's getValue already lacks the quotes.
            return Arrays.stream(value.getChildren())
                    .map(ob -> ob instanceof PsiLiteralExpression ? (PsiLiteralExpression) ob : null)
                    .filter(Objects::nonNull)
                    .map(PsiLiteralExpression::getValue)
                    .map(Object::toString)
                    .toList();
        } else {
            // A single value is read from its children's text, so the surrounding quotes have to
            // be stripped by hand.
            return Arrays.stream(value.getChildren())
                    .map(PsiElement::getText)
                    .map(AnnotationUtil::removeSideLugs)
                    .toList();
        }
    }

    /**
     * Strips at most one leading and one trailing double quote: "\"unused\"" becomes "unused". A
     * lone "\"" loses its leading quote and no trailing quote is left, so nothing remains.
     */
    protected static String removeSideLugs(@NotNull String psiElementText) {
        if (psiElementText.startsWith("\"")) {
            psiElementText = psiElementText.replaceFirst("\"", "");
        }

        if (psiElementText.endsWith("\"")) {
            psiElementText = psiElementText.substring(0, psiElementText.length() - 1);
        }
        return psiElementText;
    }

    @NotNull
    @NonNls
    private static String getLastPartValue(@NotNull List<String> valuesAlreadyAreInAnnotation,
                                           @NotNull List<String> newValues) {
        // Returns the new values that are not already present, quoted and joined with ", ". With
        // present ["unused"] and new ["unused", "rawtypes"] the result is "\"rawtypes\"".
        return newValues.stream()
                .filter(newValue -> !valuesAlreadyAreInAnnotation.contains(newValue))
                .map(value -> "\"" + value + "\"")
                .collect(java.util.stream.Collectors.joining(", "));
    }

    @Nullable
    public static PsiElement addAnnotation(@NotNull Project project, @NotNull PsiClass clz, @NotNull PsiAnnotation annotation) {

        PsiModifierList modifierList = clz.getModifierList();
        if (modifierList != null) {
            // When the class already has annotations, the new one goes before the first of them
            // inside the modifier list, so it ends up first.
            if (clz.getAnnotations().length > 0 && clz.getAnnotations()[0] != null)
            {
                PsiElement addedAnnotation = modifierList.addBefore(annotation, clz.getAnnotations()[0]);
                CodeStyleManager.getInstance(project).reformat(addedAnnotation);
                return addedAnnotation;
            } else {
                // With no annotations, it is added as a child of the class just before the
                // modifier list. The inserted element is reformatted and returned.
                PsiElement addedAnnotation = clz.addBefore(annotation, modifierList);
                CodeStyleManager.getInstance(project).reformat(addedAnnotation);
                return addedAnnotation;
            }
        }
        // Null is returned only when the class has no modifier list.
        return null;
    }

    private static Optional<PsiAnnotation> getNewSuppressWarningsAnnotation(@NotNull PsiElementFactory psiElementFactory,
                                                                                   @NotNull @NonNls String newValue,
                                                                                   @NotNull List<String> valuesToAdd) {
        // Uses the short name and no context element; a null result from the factory becomes an
        // empty Optional, and then nothing is replaced.
        String newAnnotationText = "@" + ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_SHORT + "(" + newValue + ")";
        return Optional.ofNullable(
                psiElementFactory
                        .createAnnotationFromText(newAnnotationText, null));
    }


    /**
     * Checks whether every value currently in the annotation appears in valuesToAdd. It is false
     * when the value attribute is missing.
     */
    private static boolean containSuppressWarningsValueAllNewValues(@NotNull final PsiAnnotation annotation, @NotNull final List<String> valuesToAdd) {
        if (!annotation.hasAttribute(ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_ATTRIBUTE_NAME)) {
            return false;
        }

        PsiAnnotationMemberValue attributeValue = annotation.findAttributeValue(ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_ATTRIBUTE_NAME);
        if (attributeValue != null && attributeValue instanceof PsiLiteralExpression) {
            // A single literal is compared directly by its unquoted value.
            return valuesToAdd.contains(((PsiLiteralExpression) annotation.findAttributeValue(ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_ATTRIBUTE_NAME)).getValue().toString());
        }

        // For an array, allMatch over an empty list of values yields true.
        return Optional.ofNullable(annotation.findAttributeValue(ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_ATTRIBUTE_NAME))
                .stream()
                .map(AnnotationUtil::getValuesFromAnnotation)
                .flatMap(Collection::stream)
                .allMatch(valuesToAdd::contains);
    }
}
