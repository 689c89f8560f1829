/*
 * Holds the constants shared by the required-args inspection and its quick fix: field names, a
 * template variable, suppress-warnings values and class patterns. Core class names are kept
 * relative, starting with a dot. Each pattern is built by prefixing every root package from
 * Cache.getAllPossiblePlatformRootPackageWithoutDot and OR-ing the results, so a class matches
 * whichever root the project uses. For example, prefix "a.b" gives
 * "a.b.core.crudma.impl.VersionAwareResponseService".
 */
package org.quanolin.intellij.community.java.requiredArgsConstructor;

import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiClass;

import java.util.List;

import org.quanolin.intellij.community.common.Cache;

public class RequiredArgsConstructorFieldsExistsConfig {

  /**
   * Names of the fields the quick fix adds; ReplaceCandidates selects one of them per candidate.
   */
  public static final String DAO = "dao";
  public static final String META = "meta";
  public static final String ANY_SOURCE_BASE_DAO = ".core.dao.AnySourceBaseDAO";
  /**
   * Placeholder written into the live template text; it is the $-wrapped form of the CLASS_OBJECT
   * variable that the fix registers.
   */
  public static final String VARIABLE_NAME = "$CLASS_OBJECT$";

  /**
   * The fix adds the any-source list to any-source services and the shorter list to the other
   * services.
   */
  public static final List<String> ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_ATTRIBUTE_VALUE_NEW_VALUE_LIST_FOR_ANY_SOURCE = List.of("java:S1170", "java:S2387");
  public static final List<String> ANNOTATION_JAVA_LANG_SUPPRESS_WARNINGS_ATTRIBUTE_VALUE_NEW_VALUE_LIST_FOR_VERSION_AWARE = List.of("java:S1170");

  /**
   * With strict set to true, inheritorOf matches subclasses only and never the base service class
   * itself.
   */
  public static final ElementPattern<PsiClass> HAS_SUPER_ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE =
      StandardPatterns.<PsiClass>or(Cache.getAllPossiblePlatformRootPackageWithoutDot()
          .stream()
          .map(prefix -> PsiJavaPatterns.psiClass().inheritorOf(true, prefix + ".core.crudma.impl.AnySourceVersionAwareResponseService"))
          .toArray(ElementPattern[]::new));

  public static final ElementPattern<PsiClass> HAS_SUPER_VERSION_AWARE_RESPONSE_SERVICE =
      StandardPatterns.<PsiClass>or(Cache.getAllPossiblePlatformRootPackageWithoutDot()
          .stream()
          .map(prefix -> PsiJavaPatterns.psiClass().inheritorOf(true, prefix + ".core.crudma.impl.VersionAwareResponseService"))
          .toArray(ElementPattern[]::new));

  public static final ElementPattern<PsiClass> HAS_REQUIRED_ARGS_ANNOTATION = PsiJavaPatterns.psiClass()
      .withAnnotation("lombok.RequiredArgsConstructor");


  /**
   * Matches the base class by exact qualified name, unlike the inheritorOf patterns above.
   */
  public static final ElementPattern<PsiClass> VERSION_AWARE_RESPONSE_SERVICE_PATTERN =
      StandardPatterns.<PsiClass>or(StandardPatterns.or(Cache.getAllPossiblePlatformRootPackageWithoutDot()
          .stream()
          .map(prefix -> PsiJavaPatterns.psiClass().withQualifiedName(prefix + ".core.crudma.impl.VersionAwareResponseService"))
          .toArray(ElementPattern[]::new)));

  public static final ElementPattern<PsiClass> ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE_PATTERN =
      StandardPatterns.<PsiClass>or(StandardPatterns.or(Cache.getAllPossiblePlatformRootPackageWithoutDot()
          .stream()
          .map(prefix -> PsiJavaPatterns.psiClass().withQualifiedName(prefix + ".core.crudma.impl.AnySourceVersionAwareResponseService"))
          .toArray(ElementPattern[]::new)));

  public static final ElementPattern<PsiClass> VERSION_AWARE_RESPONSE_SERVICE_OR_ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE =
      StandardPatterns.or(VERSION_AWARE_RESPONSE_SERVICE_PATTERN, ANY_SOURCE_VERSION_AWARE_RESPONSE_SERVICE_PATTERN);
}
