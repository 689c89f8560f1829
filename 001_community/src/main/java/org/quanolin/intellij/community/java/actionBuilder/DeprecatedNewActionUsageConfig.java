/*
 * Holds the method-name table and PSI patterns that decide which builder chains count as
 * deprecated; both the inspection and its quick fix share them. The start-method list drives both
 * the chain search and the text rewrite. The patterns decide where a chain may begin, continue and
 * end.
 */
package org.quanolin.intellij.community.java.actionBuilder;

import static com.intellij.patterns.PsiJavaPatterns.psiClass;
import static com.intellij.patterns.PsiJavaPatterns.psiExpression;
import static com.intellij.patterns.PsiJavaPatterns.psiMethod;
import static com.intellij.patterns.StandardPatterns.or;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethodCallExpression;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.quanolin.intellij.community.common.Cache;
import org.jetbrains.annotations.NotNull;

public class DeprecatedNewActionUsageConfig {

  /**
   * The quick fix looks entries up by name with findFirst, so names should stay distinct. Only
   * "action" keeps its own call inside the lambda; for the others the start call is dropped and
   * replaced by the lambda call of the same name.
   */
  public static final List<Fix> DEPRECATED_CREATE_ACTION_START_METHODS = List.of(
      new Fix("newAction", e -> ".action(act -> act" + e + ")", ".action(act -> act)", false),
      new Fix("action", e -> ".action(act -> act" + e + ")", ".action(act -> act)", true),
      new Fix("cancel", e -> ".cancel(cnl -> cnl" + e + ")", ".cancel(cnl -> cnl)", false),
      new Fix("create", e -> ".create(crt -> crt" + e + ")", ".create(crt -> crt)", false),
      new Fix("cancelCreate", e -> ".cancelCreate(ccr -> ccr" + e + ")", ".cancelCreate(ccr -> ccr)", false),
      new Fix("save", e -> ".save(sv -> sv" + e + ")", ".save(sv -> sv)", false),
      new Fix("delete", e -> ".delete(dlt -> dlt" + e + ")", ".delete(dlt -> dlt)", false),
      new Fix("associate", e -> ".associate(ast -> ast" + e + ")", ".associate(ast -> ast)", false)
      );

  /**
   * replacement takes the chain text between the start call and add(), leading dot included, so
   * ".foo()" becomes ".action(act -> act.foo())". emptyChainReplacement is used when that text is
   * blank. keepMethodInChain moves the start call itself into the lambda.
   */
  public record Fix(
      @NotNull String name,
      @NotNull Function<String, String> replacement,
      @NotNull String emptyChainReplacement,
      boolean keepMethodInChain
  ){

  }

  private static final String ACTION_DESCRIPTION_BUILDER_CLASS_FQN_WITHOUT_PREFIX = ".core.service.action.ActionDescriptionBuilder";

  /**
   * Each class pattern accepts the class under either package prefix, Cache.PLATFORM_1 or
   * "org.quanolin".
   */
  public static final ElementPattern<PsiClass> ACTION_DESCRIPTION_BUILDER_CLASS_PATTERN = or(Stream.of(Cache.PLATFORM_1, "org.quanolin")
          .map(e -> psiClass().withQualifiedName(e + ACTION_DESCRIPTION_BUILDER_CLASS_FQN_WITHOUT_PREFIX))
          .toArray(ElementPattern[]::new));

  /**
   * Matches a call to a zero-parameter add method defined in the description builder under either
   * prefix. The qualified reference to ADD_METHOD, declared further down, compiles and reads its
   * value because it is a compile-time constant.
   */
  public static final ElementPattern<PsiMethodCallExpression> DEPRECATED_ADD_PATTERN = or(Stream.of(Cache.PLATFORM_1, "org.quanolin")
      .map(e -> psiExpression().methodCall(psiMethod().withName(DeprecatedNewActionUsageConfig.ADD_METHOD).definedInClass(e + ACTION_DESCRIPTION_BUILDER_CLASS_FQN_WITHOUT_PREFIX).withParameterCount(0)))
      .toArray(ElementPattern[]::new));

  public static final String ACTION_DESCRIPTION_BUILDER_CLASS = "ActionDescriptionBuilder";

  public static final String ADD_METHOD = "add";

  private static final String ACTIONS_BUILDER_CLASS_FQN_WITHOUT_PREFIX= ".core.service.action.ActionsBuilder";

  public static final ElementPattern<PsiClass> ACTIONS_BUILDER_CLASS_PATTERN = or(Stream.of(Cache.PLATFORM_1, "org.quanolin")
      .map(e -> psiClass().withQualifiedName(e + ACTIONS_BUILDER_CLASS_FQN_WITHOUT_PREFIX))
      .toArray(ElementPattern[]::new));

  public static final String ACTIONS_BUILDER_CLASS = "ActionsBuilder";

}
