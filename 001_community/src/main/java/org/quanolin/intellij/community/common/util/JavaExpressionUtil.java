/*
 * Helpers that read Java call expressions and their arguments, and turn candidate argument
 * expressions into completion entries plus an optional navigation target. The three getRefIfKey
 * methods all take the same list of (expression, type text) pairs, and each keeps a different kind
 * of argument: string literals, enum name() calls, or references to fields with constant string
 * initializers. Each returns the first element matching the given value together with lookup
 * elements for every kept candidate. The smaller helpers pull argument lists and single arguments
 * out of calls, and no state is shared between them.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.ConstantExpressionUtil;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.quanolin.intellij.community.injection.SimpleLangToPlatformActionInjector;
import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaExpressionUtil {
    @Nullable
    public static PsiEnumConstant ifEnumNameCallThenEnumConst(@Nullable PsiExpression e) {
        // Only qualified calls of the form X.name() whose qualifier resolves to an enum constant
        // pass; for example, Color.RED.name() yields RED, while an unqualified name() or a
        // qualifier resolving to a variable yields null.
        if (!(e instanceof PsiMethodCallExpression call)) {
            return null;
        }
        if (!"name".equals(call.getMethodExpression().getReferenceName())) {
            return null;
        }
        if (!(call.getMethodExpression().getQualifierExpression() instanceof PsiReferenceExpression expr)) {
            return null;
        }
        return expr.resolve() instanceof PsiEnumConstant enumConst ? enumConst : null;
    }

    @Nullable
    public static PsiExpressionList getCallArgumentList(@Nullable PsiElement psi) {
        // Looks at the parent rather than psi itself, so it serves an element sitting inside a
        // call or an anonymous class creation; a null element or one with no parent gives null.
        var parent = psi == null ? null : psi.getParent();
        if (parent instanceof PsiCallExpression psiCallExpression) {
            return psiCallExpression.getArgumentList();
        }
        return parent instanceof PsiAnonymousClass psiAnonymousClass ? psiAnonymousClass.getArgumentList() : null;
    }

    @Nullable
    public static PsiExpression getArgumentByIndex(
            @NotNull PsiCallExpression callExpression,
            int index
    ) {
        // Because the argument's static type is PsiCallExpression, this picks the overload below,
        // which reads the call's own arguments rather than those of its parent.
        var callArgumentList = getCallArgumentList(callExpression);
        // An index at or past the argument count gives null; for example, a call with two
        // arguments and index 2.
        if (callArgumentList == null || callArgumentList.getExpressions().length <= index) {
            return null;
        }
        return callArgumentList.getExpressions()[index];
    }

    @Nullable
    public static PsiExpressionList getCallArgumentList(@NotNull PsiCallExpression callExpression) {
        return callExpression.getArgumentList() == null ? null : callExpression.getArgumentList();
    }

    @Nullable
    public static PsiExpression getFirstCallArg(PsiExpressionList argList) {
        // argList must not be null; an empty list gives null instead of throwing.
        return argList.isEmpty() ? null : argList.getExpressions()[0];
    }

    @NotNull
    public static String computeSecondCallArgToString(PsiExpressionList argList, Project project) {
        // The String type is the cast target for constant evaluation below.
        var stringType = PsiType.getTypeByName("java.lang.String", project, GlobalSearchScope.EMPTY_SCOPE);
        // The result is the second argument's value only when constant evaluation turns it into a
        // String, for example "a" + "b" giving "ab"; fewer than two arguments or a non-constant
        // argument gives an empty string.
        return argList.getExpressions().length >= 2
                && ConstantExpressionUtil.computeCastTo(argList.getExpressions()[1], stringType) instanceof String str
                ? str : "";
    }

    public static Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> getRefIfKeyIsString(
            @NotNull String value,
            @NotNull Project project,
            @NotNull com.intellij.openapi.module.Module module,
            List<Pair<PsiExpression, String>> args
    ) {
        // Keeps only literal arguments, pairing each with its type text for display.
        var refVars = args.stream()
                .filter(e -> e.getFirst() instanceof PsiLiteralExpression)
                .map(e -> new Pair<>((PsiLiteralExpression) e.getFirst(), e.getSecond())).toList();
        // Literals whose value is not a String, such as numbers, get no completion entry.
        var vars = refVars.stream()
                .filter(e -> e.getFirst().getValue() instanceof String)
                .map(e -> new Pair<String, LookupElement>((String) e.getFirst().getValue(),
                        LookupElementBuilder.create((String) e.getFirst().getValue())
                                .withTypeText(e.getSecond())
                                .withIcon(AllIcons.Nodes.Method))).toList();
        // The first literal equal to value is handed to the injector to find its named owner;
        // literals for which that lookup returns null are skipped, so a later equal literal can
        // still supply the target.
        var ref = refVars.stream()
                .filter(e -> Objects.equals(e.getFirst().getValue(), value))
                .map(e -> SimpleLangToPlatformActionInjector.getInjectedNameIdentifierOwner(project, module, e.getFirst()))
                .filter(Objects::nonNull)
                .findFirst();
        return new Pair<>(ref, vars);
    }

    public static Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> getRefIfKeyIsEnumNameCall(
            @NotNull String value,
            List<Pair<PsiExpression, String>> args
    ) {
        // Keeps only arguments that are name() calls on enum constants, replacing each expression
        // with the resolved constant.
        var refVars = args.stream()
                .map(e -> new Pair<>(ifEnumNameCallThenEnumConst(e.getFirst()), e.getSecond()))
                .filter(e -> e.getFirst() != null).toList();
        var vars = refVars.stream()
                .map(e -> new Pair<String, LookupElement>(e.getFirst().getName(),
                        LookupElementBuilder.create(e.getFirst().getName())
                                .withTypeText(e.getSecond() + " (enum)")
                                .withIcon(AllIcons.Nodes.Method))).toList();
        // Target is the first constant whose name equals value; the Optional is empty when none
        // matches.
        var enumConstant = refVars.stream()
                .map(e -> e.first)
                .filter(e -> value.equals(e.getName()))
                .findFirst();
        return new Pair<>(enumConstant, vars);
    }

    public static Pair<Optional<? extends PsiElement>, List<Pair<String, LookupElement>>> getRefIfKeyIsConstant(
            @NotNull String value,
            @NotNull Project project,
            List<Pair<PsiExpression, String>> argList
    ) {
        var stringType = PsiType.getTypeByName("java.lang.String", project, GlobalSearchScope.EMPTY_SCOPE);
        // Keeps reference arguments that resolve to a field; references to locals, methods or
        // unresolved names are dropped here.
        var refVars = argList.stream()
                .map(e -> new Pair<>(e.getFirst() instanceof PsiReferenceExpression ref ? ref.resolve() : null, e.getSecond()))
                .filter(e -> e.getFirst() instanceof PsiField)
                .map(e -> new Pair<>((PsiField) e.getFirst(), e.getSecond())).toList();
        // Fields whose initializer does not evaluate to a constant String produce no completion
        // entry.
        var vars = refVars.stream()
                .map(e -> new Pair<>(ConstantExpressionUtil.computeCastTo(e.getFirst().getInitializer(), stringType),
                        e.getSecond()))
                .map(e -> new Pair<>(e.getFirst() instanceof String str ? str : null, e.getSecond()))
                .filter(e -> e.getFirst() != null)
                .map(e -> new Pair<String, LookupElement>(e.getFirst(), LookupElementBuilder.create(e.getFirst())
                        .withTypeText(e.getSecond() + " (const)")
                        .withIcon(AllIcons.Nodes.Method))).toList();
        // The target is the matching field's initializer expression, not the field itself, taken
        // from the first field whose constant value equals value.
        var validReference = refVars.stream()
                .map(e -> e.getFirst().getInitializer())
                .filter(e -> Objects.equals(ConstantExpressionUtil.computeCastTo(e, stringType), value))
                .map(e -> (PsiElement) e)
                .findFirst();
        return new Pair<>(validReference, vars);
    }
}
