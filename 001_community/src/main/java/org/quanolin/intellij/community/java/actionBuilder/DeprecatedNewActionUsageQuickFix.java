/*
 * Rewrites a flagged chain by working on source text rather than PSI nodes. It finds the add()
 * call from the problem's end element, reruns the inspection's backward search to get the start
 * call, and slices the text of their common parent into head, chain and tail pieces. The start
 * method's Fix entry turns the chain into a lambda body. The joined text is then parsed as one
 * expression that replaces the common parent, and the result is reformatted.
 */
package org.quanolin.intellij.community.java.actionBuilder;

import static org.quanolin.intellij.community.java.actionBuilder.DeprecatedNewActionUsageConfig.DEPRECATED_CREATE_ACTION_START_METHODS;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public class DeprecatedNewActionUsageQuickFix implements LocalQuickFix {

  /**
   * Replaces only the last occurrence, so replaceLast("b.add().add()", ".add()", "") gives
   * "b.add()"; text without a match comes back unchanged.
   */
  public static String replaceLast(String string, String toReplace, String replacement) {
    int pos = string.lastIndexOf(toReplace);
    if (pos > -1) {
      return string.substring(0, pos)
          + replacement
          + string.substring(pos + toReplace.length());
    } else {
      return string;
    }
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Refactor to action builder to recommended lambda based syntax";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The end element is the add name identifier, so its nearest enclosing call is the add() call.
    // Each IncorrectOperationException fires when the code no longer has the shape the warning was
    // built for.
    PsiMethodCallExpression addCall = PsiTreeUtil.getParentOfType(descriptor.getEndElement(), PsiMethodCallExpression.class);
    if (addCall == null) {
      throw new IncorrectOperationException();
    }
    Pair<PsiMethodCallExpression, String> newAction = DeprecatedNewActionUsage.findCreateActionStartCall(addCall);
    if (newAction == null) {
      throw new IncorrectOperationException();
    }

    var newActionName = newAction.getSecond();
    PsiMethodCallExpression newActionCall = newAction.getFirst();
    if (newActionCall == null) {
      throw new IncorrectOperationException();
    }

    PsiElement commonParent = PsiTreeUtil.findCommonParent(addCall, newActionCall);
    if (commonParent == null) {
      throw new IncorrectOperationException();
    }

    PsiFile file = addCall.getContainingFile();

    String builderToAddIncluding = file.getText().subSequence(
        commonParent.getTextRange().getStartOffset(),
        addCall.getTextRange().getEndOffset()
    ).toString();

    String builderToNewActionIncluding = file.getText().subSequence(
        commonParent.getTextRange().getStartOffset(),
        newActionCall.getTextRange().getEndOffset()
    ).toString();

    String newActionExcludingToAddIncluding = file.getText().subSequence(
        newActionCall.getTextRange().getEndOffset(),
        addCall.getTextRange().getEndOffset()
    ).toString();

    String builderToItsEndIncluding = file.getText().subSequence(
        commonParent.getTextRange().getStartOffset(),
        commonParent.getTextRange().getEndOffset()
    ).toString();

    // The name came from this same list during the search, so a match is expected here.
    var fix = DEPRECATED_CREATE_ACTION_START_METHODS.stream().filter(e -> e.name().equals(newActionName)).findFirst().orElseThrow();

    String builderWithRefactoredAction;
    // For b.newAction().foo().add(), head is "b" after dropping ".newAction()" and dotAndChainText
    // is ".foo()", so body is ".action(act -> act.foo())". tail keeps whatever of the common
    // parent follows the add() call, giving "b.action(act -> act.foo())".
    if (!fix.keepMethodInChain()) {
      String head = replaceLast(builderToNewActionIncluding, "." + newActionName + "()", "");
      String dotAndChainText = replaceLast(newActionExcludingToAddIncluding, ".add()", "");
      String body = (!dotAndChainText.isBlank() ? fix.replacement().apply(dotAndChainText) : fix.emptyChainReplacement());
      String tail = builderToItsEndIncluding.replace(builderToAddIncluding, "");
      builderWithRefactoredAction =
          head + body + tail;
    } else {
      // the start method itself stays part of the chain moved into the lambda
      String builderToNewActionExcluding = file.getText().subSequence(
          commonParent.getTextRange().getStartOffset(),
          newActionCall.getMethodExpression().getQualifierExpression().getTextRange().getEndOffset()
      ).toString();

      String newActionIncludingToAddIncluding = file.getText().subSequence(
          newActionCall.getMethodExpression().getQualifierExpression().getTextRange().getEndOffset(),
          addCall.getTextRange().getEndOffset()
      ).toString();

      // Here the cut is at the end of the start call's qualifier, so the chain keeps the start
      // call. For b.action().foo().add(), head is "b" and the chain is ".action().foo()". The
      // result is "b", a line break, then ".action(act -> act.action().foo())".
      String head = builderToNewActionExcluding;
      String dotAndChainText = replaceLast(newActionIncludingToAddIncluding, ".add()", "");
      String body = (!dotAndChainText.isBlank() ? "\n" + fix.replacement().apply(dotAndChainText) : fix.emptyChainReplacement());
      String tail = builderToItsEndIncluding.replace(builderToAddIncluding, "");
      builderWithRefactoredAction =
          head + body + tail;
    }

    // Carries the replaced element out of the lambda, which can only capture effectively final
    // locals.
    AtomicReference<PsiElement> newCommonParent = new AtomicReference<>();

    // The replacement runs with the formatter off, and the new element is then reformatted once as
    // a whole, including the line break added in the keep branch.
    CodeStyleManager.getInstance(project).performActionWithFormatterDisabled(
        (Runnable) () -> {
      PsiElementFactory elementFactory = JavaPsiFacade.getInstance(project).getElementFactory();
      newCommonParent.set(commonParent.replace(elementFactory.createExpressionFromText(
          builderWithRefactoredAction,
          commonParent
      )));
    });
    CodeStyleManager.getInstance(project).reformat(newCommonParent.get());
  }

}
