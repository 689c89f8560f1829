/*
 * Flags deprecated action-builder chains that end in a zero-argument add() call and offers a quick
 * fix that rewrites them into lambda form. The visitor matches each add() call against the
 * config's pattern. findCreateActionStartCall then walks that call's qualifier chain back to a
 * start method on the actions builder. The quick fix reruns the same search, so both must agree on
 * what a chain looks like. Nothing is reported when the file is outside the platform scope or the
 * lambda builder is unavailable.
 */
package org.quanolin.intellij.community.java.actionBuilder;

import static org.quanolin.intellij.community.common.util.FeatureAvailabilityUtil.isLambdaActionBuilderAvailable;
import static org.quanolin.intellij.community.common.util.FeatureAvailabilityUtil.isPlatformInScope;
import static org.quanolin.intellij.community.java.actionBuilder.DeprecatedNewActionUsageConfig.ACTIONS_BUILDER_CLASS_PATTERN;
import static org.quanolin.intellij.community.java.actionBuilder.DeprecatedNewActionUsageConfig.ACTION_DESCRIPTION_BUILDER_CLASS_PATTERN;
import static org.quanolin.intellij.community.java.actionBuilder.DeprecatedNewActionUsageConfig.DEPRECATED_ADD_PATTERN;
import static org.quanolin.intellij.community.java.actionBuilder.DeprecatedNewActionUsageConfig.DEPRECATED_CREATE_ACTION_START_METHODS;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeprecatedNewActionUsage extends LocalInspectionTool {

  /**
   * Caps how many qualifier calls the backward walk inspects, so a very long chain ends the search
   * with null instead of continuing indefinitely.
   */
  private static final int MAX_CHAIN_DEPTH_SEARCH = 100;

  /**
   * Steps from the add() call to its qualifier, then to that call's qualifier, and so on. A step
   * succeeds when the qualifier is a call to a start method named in the config and declared in
   * the actions builder. Otherwise the walk continues only while the qualifier method returns the
   * description builder. For b.newAction().foo().add(), foo() returns the description builder so
   * the walk moves on, and newAction() then yields the pair (newAction call, "newAction"). Returns
   * null on a non-call qualifier, an unresolved call or any other return type.
   */
  @Nullable
  public static Pair<PsiMethodCallExpression, String> findCreateActionStartCall(PsiMethodCallExpression addCall) {
    var currentCall = addCall;
    for (int i = 0; i < MAX_CHAIN_DEPTH_SEARCH; i++) {
      if (!(currentCall.getMethodExpression().getQualifierExpression() instanceof PsiMethodCallExpression qualifierCall)) {
        break;
      }
      if (!(qualifierCall.getMethodExpression().resolve() instanceof PsiMethod qualifierMethod)) {
        break;
      }
      String methodName = qualifierMethod.getName();

      if (DEPRECATED_CREATE_ACTION_START_METHODS.stream().anyMatch(e -> e.name().equals(methodName))
          && ACTIONS_BUILDER_CLASS_PATTERN.accepts(qualifierMethod.getContainingClass())) {
        return new Pair<>(qualifierCall, methodName);
      }
      if (!ACTION_DESCRIPTION_BUILDER_CLASS_PATTERN.accepts(getReturnTypeClass(qualifierMethod))) {
        break;
      }
      currentCall = qualifierCall;
    }
    return null;
  }

  /**
   * Gives null for primitive, array or void return types, since only a class type is resolved to
   * its class.
   */
  public static PsiClass getReturnTypeClass(PsiMethod method) {
    PsiType returnType = method.getReturnType();
    if (returnType instanceof PsiClassType) {
      return ((PsiClassType) returnType).resolve();
    }
    return null;
  }

  @Nullable
  @Override
  public String getDescriptionFileName() {
    return "DeprecatedNewActionUsage.html";
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "Deprecated action definition variants found (for example .newAction()...add() chain). Use recommended .action(act -> act.<chain>) syntax instead";
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder,
      boolean isOnTheFly) {
    if (!isPlatformInScope(holder.getFile()) || !isLambdaActionBuilderAvailable(holder.getFile())) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }
    return new JavaElementVisitor() {

      @Override
      public void visitMethodCallExpression(@NotNull PsiMethodCallExpression addMethodCall) {
        super.visitMethodCallExpression(addMethodCall);
        if (DEPRECATED_ADD_PATTERN.accepts(addMethodCall)) {
          Pair<PsiMethodCallExpression, String> newActionCall = findCreateActionStartCall(addMethodCall);
          if (newActionCall == null) {
            return;
          }
          // The warning spans from the start method's name to the add name, so the quick fix can
          // recover the add call from the descriptor's end element.
          PsiElement rangeStart = PsiTreeUtil.getChildOfType(newActionCall.getFirst().getMethodExpression(), PsiIdentifier.class);
          PsiElement rangeEnd = PsiTreeUtil.getChildOfType(addMethodCall.getMethodExpression(), PsiIdentifier.class);
          // Either identifier can be absent while the code is still being typed, and then no range
          // can be built.
          if (rangeStart == null || rangeEnd == null) {
            return;
          }
          ProblemDescriptor descriptor = holder.getManager().createProblemDescriptor(
              rangeStart,
              rangeEnd,
              "Deprecated .newAction()...add() usage. Use the new lambda-based .action(act -> act.<chain>) instead.",
              ProblemHighlightType.WEAK_WARNING,
              isOnTheFly,
              new DeprecatedNewActionUsageQuickFix());
          holder.registerProblem(descriptor);
        }
      }
    };
  }

}
