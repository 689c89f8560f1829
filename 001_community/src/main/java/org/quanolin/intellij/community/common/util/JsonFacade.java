/*
 * A static facade over the IntelliJ JSON plugin helpers (JsonUtil, JsonPsiUtil, JsonPsiImplUtils)
 * and PsiTreeUtil. Most methods pass their arguments straight through, and a few add a null guard
 * or a type check before delegating. The only shared state is the public Java-type-to-JSON-type
 * map. safeSetTopLevelPropertyIfChanged has real logic of its own: getTopLevelObject,
 * safeGetPropertyValueOfType and safeGetValueAsString read a top-level string property, and the
 * method then returns, rewrites that literal, or builds and inserts a new property. Because it
 * edits the PSI tree, the platform only allows that call inside a write action.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.json.JsonUtil;
import com.intellij.json.psi.JsonBooleanLiteral;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonElementGenerator;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonNumberLiteral;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonPsiUtil;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.json.psi.impl.JsonPsiImplUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiElementFilter;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Consumer;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.quanolin.intellij.community.common.conf.JsonTag;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class JsonFacade {

  /**
   * Map.of makes the map itself immutable, though the field can still be reassigned. Most keys are
   * fully qualified class names; "Enum" and "Dictionary" are bare words, and Long and Double both
   * map to "number". A lookup for an unlisted key such as "String" or "long" returns null, while
   * get(null) on a Map.of map throws NullPointerException.
   */
  public static Map<String, String> JAVA_TYPE_TO_JSON_TYPE = Map.of(
      "java.lang.String", "input",
      "java.time.LocalDateTime", "date",
      "java.lang.Long", "number",
      "java.lang.Double", "number",
      "Enum", "dictionary",
      "Dictionary", "dictionary",
      "java.lang.Boolean", "checkbox"
  );

  /**
   * The project may be null here and is handed to JsonUtil unchanged.
   */
  public static boolean isJsonFile(@NotNull VirtualFile file, @Nullable Project project) {
    return JsonUtil.isJsonFile(file, project);
  }


  /**
   * Returns null for a null file and for a file whose top-level value is not an object, such as a
   * top-level array.
   */
  @Nullable
  public static JsonObject getTopLevelObject(@Nullable JsonFile context) {
    return JsonUtil.getTopLevelObject(context);
  }

  /**
   * There is no null check on object, unlike the safe variants below. The result is null when no
   * property has that name or when its value is not an instance of clazz.
   */
  public static <T extends JsonElement> T getPropertyValueOfType(@NotNull JsonObject object, @NotNull String name, @NotNull Class<T> clazz) {
    return JsonUtil.getPropertyValueOfType(object, name, clazz);
  }

  /**
   * Both the property name and the expected value class come from the tag. A null object returns
   * null before JsonUtil is reached, so the result of getTopLevelObject can be passed in without
   * checking it first.
   */
  @Nullable
  public static <T extends JsonElement & JsonValue> T safeGetPropertyValueOfType(JsonObject object,
                                                                                 @NotNull JsonTag<T> jsonTag) {
    if (object == null) {
      return null;
    }
    return JsonUtil.getPropertyValueOfType(object, jsonTag.getName(), jsonTag.valueType());
  }

  /**
   * Same null short-circuit, but with an explicit name and class. safeSetTopLevelPropertyIfChanged
   * relies on it because its top-level object may be null.
   */
  @Nullable
  public static <T extends JsonElement> T safeGetPropertyValueOfType(JsonObject object,
                                                                    @NotNull String name, @NotNull Class<T> clazz) {
    if (object == null) {
      return null;
    }
    return JsonUtil.getPropertyValueOfType(object, name, clazz);
  }

  /**
   * Gives the position of an item within its enclosing JSON array, as computed by JsonUtil.
   */
  public static int getArrayIndexOfItem(@NotNull PsiElement e) {
    return JsonUtil.getArrayIndexOfItem(e);
  }

  public static boolean isArrayElement(@NotNull PsiElement element) {
    return JsonPsiUtil.isArrayElement(element);
  }

  public static boolean isPropertyKey(@NotNull PsiElement element) {
    return JsonPsiUtil.isPropertyKey(element);
  }

  public static boolean isPropertyValue(@NotNull PsiElement element) {
    return JsonPsiUtil.isPropertyValue(element);
  }

  @NotNull
  public static PsiElement findFurthestSiblingOfSameType(@NotNull PsiElement anchor, boolean after) {
    return JsonPsiUtil.findFurthestSiblingOfSameType(anchor, after);
  }

  @NotNull
  public static String getElementTextWithoutHostEscaping(@NotNull PsiElement element) {
    return JsonPsiUtil.getElementTextWithoutHostEscaping(element);
  }

  @NotNull
  public static String stripQuotes(@NotNull String text) {
    return JsonPsiUtil.stripQuotes(text);
  }

  /**
   * first chooses whether the property is placed at the start or the end of the object. The
   * returned element is the one actually inserted into the tree.
   */
  @NotNull
  public static PsiElement addProperty(@NotNull JsonObject object, @NotNull JsonProperty property, boolean first) {
    return JsonPsiUtil.addProperty(object, property, first);
  }

  @NotNull
  public static Set<String> getOtherSiblingPropertyNames(@Nullable JsonProperty property) {
    return JsonPsiUtil.getOtherSiblingPropertyNames(property);
  }

  @NotNull
  public static String getValue(@NotNull JsonStringLiteral literal) {
    return JsonPsiImplUtils.getValue(literal);
  }

  /**
   * Any value that is not a string literal yields "", including a number, an object or a missing
   * value. For {"a": 5} the result is "", which cannot be told apart from {"a": ""}. Use
   * getValueAsString when absence must show as null.
   */
  @NotNull
  public static String getStringValue(@NotNull JsonProperty property) {
    if (property.getValue() instanceof JsonStringLiteral) {
      return JsonPsiImplUtils.getValue((JsonStringLiteral) property.getValue());
    }
    return "";
  }

  /**
   * The instanceof test also covers null, so a null element or any non-number literal gives null
   * rather than an exception. The underlying getValue is deprecated, hence the suppressions.
   */
  @Nullable
  public static Double safeGetValueAsDouble(@Nullable PsiElement element) {
    //noinspection deprecation
    if (element instanceof JsonNumberLiteral) {
      //noinspection deprecation
      return JsonPsiImplUtils.getValue((JsonNumberLiteral) element);
    }
    return null;
  }

  /**
   * Only string literals produce a value. A number literal 5 yields null, not "5", and a null
   * element also yields null.
   */
  @Nullable
  public static String safeGetValueAsString(@Nullable PsiElement element) {
    if (element instanceof JsonStringLiteral) {
      return JsonPsiImplUtils.getValue((JsonStringLiteral) element);
    }
    return null;
  }

  /**
   * The getValue overloads are selected by the static type of the argument: boolean, number and
   * string literals each reach their own JsonPsiImplUtils method.
   */
  public static boolean getValue(@NotNull JsonBooleanLiteral literal) {
    //noinspection deprecation
    return JsonPsiImplUtils.getValue(literal);
  }

  public static double getValue(@NotNull JsonNumberLiteral literal) {
    //noinspection deprecation
    return JsonPsiImplUtils.getValue(literal);
  }

  /**
   * Can return null when the property has no value, as in the incomplete text "a": with nothing
   * after the colon.
   */
  @Nullable
  public static JsonValue getValue(@NotNull JsonProperty property) {
    return JsonPsiImplUtils.getValue(property);
  }

  /**
   * Null for a null property, a missing value, or a value that is not a string literal. This
   * differs from getStringValue, which returns "" in those cases.
   */
  @Nullable
  public static String getValueAsString(@Nullable JsonProperty property) {
    if (property != null && JsonPsiImplUtils.getValue(property) instanceof JsonStringLiteral) {
      return getValue((JsonStringLiteral) JsonPsiImplUtils.getValue(property));
    }
    return null;
  }

  /**
   * Returns the element holding the property's key, not its value.
   */
  @NotNull
  public static JsonValue getNameElement(@NotNull JsonProperty property) {
    return JsonPsiImplUtils.getNameElement(property);
  }

  /**
   * With strict set to true, an element does not count as its own ancestor. A null ancestor always
   * gives false.
   */
  @Contract("null, _, _ -> false")
  public static boolean isAncestor(@Nullable PsiElement ancestor, @NotNull PsiElement element, boolean strict) {
    return PsiTreeUtil.isAncestor(ancestor, element, strict);
  }

  @Nullable
  public static PsiElement findCommonParent(@NotNull List<? extends PsiElement> elements) {
    return PsiTreeUtil.findCommonParent(elements);
  }

  @Nullable
  public static PsiElement findCommonParent(@NotNull PsiElement... elements) {
    return PsiTreeUtil.findCommonParent(elements);
  }

  /**
   * Searches all descendants, not only direct children. For direct children only, use
   * getChildOfType.
   */
  @Nullable
  @Contract("null, _ -> null")
  public static <T extends PsiElement> T findChildOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    return PsiTreeUtil.findChildOfType(element, aClass);
  }

  @Nullable
  @Contract("null, _, _ -> null")
  public static <T extends PsiElement> T findChildOfType(@Nullable PsiElement element, @NotNull Class<T> aClass,
                                                         boolean strict) {
    return PsiTreeUtil.findChildOfType(element, aClass, strict);
  }

  @Nullable
  @Contract("null, _, _, _ -> null")
  public static <T extends PsiElement> T findChildOfType(@Nullable PsiElement element, @NotNull Class<T> aClass,
                                                         boolean strict, @Nullable Class<? extends PsiElement> stopAt) {
    // stopAt keeps the search from descending into elements of that class.
    return PsiTreeUtil.findChildOfType(element, aClass, strict, stopAt);
  }

  @Nullable
  @SafeVarargs
  @Contract("null, _ -> null")
  public static <T extends PsiElement> T findChildOfAnyType(@Nullable PsiElement element, @NotNull Class<? extends T>... classes) {
    return PsiTreeUtil.findChildOfAnyType(element, classes);
  }

  @Nullable
  @Contract("null, _, _ -> null")
  @SafeVarargs
  public static <T extends PsiElement> T findChildOfAnyType(@Nullable PsiElement element, boolean strict,
                                                            @NotNull Class<? extends T>... classes) {
    return PsiTreeUtil.findChildOfAnyType(element, strict, classes);
  }

  /**
   * Collects every matching descendant at any depth. A null element yields an empty collection
   * rather than null.
   */
  @NotNull
  public static <T extends PsiElement> Collection<T> findChildrenOfType(@Nullable PsiElement element,
                                                                        @NotNull Class<? extends T> aClass) {
    return PsiTreeUtil.findChildrenOfType(element, aClass);
  }

  @NotNull
  @SafeVarargs
  public static <T extends PsiElement> Collection<T> findChildrenOfAnyType(@Nullable PsiElement element,
                                                                           @NotNull Class<? extends T>... classes) {
    return PsiTreeUtil.findChildrenOfAnyType(element, classes);
  }

  @NotNull
  @SafeVarargs
  public static <T extends PsiElement> Collection<T> findChildrenOfAnyType(@Nullable PsiElement element, boolean strict,
                                                                           @NotNull Class<? extends T>... classes) {
    return PsiTreeUtil.findChildrenOfAnyType(element, strict, classes);
  }

  /**
   * Looks only at direct children and returns the first one of the class.
   */
  @Nullable
  @Contract("null, _ -> null")
  public static <T extends PsiElement> T getChildOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    return PsiTreeUtil.getChildOfType(element, aClass);
  }

  @Nullable
  public static PsiElement findFirstParent(@Nullable PsiElement element, @NotNull Condition<? super PsiElement> condition) {
    return PsiTreeUtil.findFirstParent(element, condition);
  }

  @Nullable
  public static PsiElement findFirstParent(@Nullable PsiElement element, boolean strict, @NotNull Condition<? super PsiElement> condition) {
    return PsiTreeUtil.findFirstParent(element, strict, condition);
  }

  /**
   * Counts direct children of the class, not deeper descendants.
   */
  public static int countChildrenOfType(@NotNull PsiElement element, @NotNull Class<? extends PsiElement> clazz) {
    return PsiTreeUtil.countChildrenOfType(element, clazz);
  }

  public static <T extends PsiElement> T[] getChildrenOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    return PsiTreeUtil.getChildrenOfType(element, aClass);
  }

  @NotNull
  public static <T extends PsiElement> List<T> getChildrenOfAnyType(@Nullable PsiElement element,
                                                                    @NotNull Class<? extends T>... classes) {
    return PsiTreeUtil.getChildrenOfAnyType(element, classes);
  }

  @NotNull
  public static <T extends PsiElement> List<T> getChildrenOfTypeAsList(@Nullable PsiElement element,
                                                                       @NotNull Class<? extends T> aClass) {
    return PsiTreeUtil.getChildrenOfTypeAsList(element, aClass);
  }

  @NotNull
  public static List<PsiElement> getElementsOfRange(@NotNull PsiElement start, @NotNull PsiElement end) {
    return PsiTreeUtil.getElementsOfRange(start, end);
  }

  /**
   * True when object is an instance of at least one of the listed classes.
   */
  public static boolean instanceOf(Object object, @NotNull Class<?>... classes) {
    return PsiTreeUtil.instanceOf(object, classes);
  }

  @Nullable
  @Contract("null, _ -> null")
  @SafeVarargs
  public static <T extends PsiElement> T getChildOfAnyType(@Nullable PsiElement element, Class<? extends T>... classes) {
    return PsiTreeUtil.getChildOfAnyType(element, classes);
  }

  @Nullable
  @Contract("null, _ -> null")
  public static <T extends PsiElement> T getNextSiblingOfType(@Nullable PsiElement sibling, @NotNull Class<T> aClass) {
    return PsiTreeUtil.getNextSiblingOfType(sibling, aClass);
  }

  @Nullable
  @Contract("null, _ -> null")
  public static <T extends PsiElement> T getPrevSiblingOfType(@Nullable PsiElement sibling, @NotNull Class<T> aClass) {
    return PsiTreeUtil.getPrevSiblingOfType(sibling, aClass);
  }

  @Nullable
  @Contract("null, _ -> null")
  public static <T extends PsiElement> T getTopmostParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    return PsiTreeUtil.getTopmostParentOfType(element, aClass);
  }

  @Nullable
  @Contract("null, _ -> null")
  public static <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass) {
    return PsiTreeUtil.getParentOfType(element, aClass);
  }

  @Nullable
  @Contract("null, _, _ -> null")
  public static <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass, boolean strict) {
    return PsiTreeUtil.getParentOfType(element, aClass, strict);
  }

  /**
   * The upward walk stops once a parent starts before minStartOffset, so only parents beginning at
   * or after that offset can match.
   */
  @Contract("null, _, _, _ -> null")
  public static <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass, boolean strict,
                                                         int minStartOffset) {
    return PsiTreeUtil.getParentOfType(element, aClass, strict, minStartOffset);
  }

  /**
   * The search gives up, returning null, on reaching a parent of one of the stopAt classes.
   */
  @Nullable
  @SafeVarargs
  @Contract("null, _, _, _ -> null")
  public static <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<T> aClass,
                                                         boolean strict, @NotNull Class<? extends PsiElement>... stopAt) {
    return PsiTreeUtil.getParentOfType(element, aClass, strict, stopAt);
  }

  /**
   * Gathers matching parents while walking upward until stopCondition holds. includeMyself decides
   * whether element itself is tested.
   */
  @NotNull
  public static <T extends PsiElement> List<T> collectParents(@NotNull PsiElement element, @NotNull Class<? extends T> parent,
                                                              boolean includeMyself, @NotNull Predicate<? super PsiElement> stopCondition) {
    return PsiTreeUtil.collectParents(element, parent, includeMyself, stopCondition);
  }

  /**
   * Matches siblings by node element type rather than by class. The consumer, when given, is
   * passed the siblings stepped over along the way.
   */
  @Nullable
  public static PsiElement findSiblingForward(@NotNull PsiElement element, @NotNull IElementType elementType,
                                              @Nullable Consumer<? super PsiElement> consumer) {
    return PsiTreeUtil.findSiblingForward(element, elementType, consumer);
  }

  @Nullable
  public static PsiElement findSiblingForward(@NotNull PsiElement element, @NotNull IElementType elementType, boolean strict,
                                              @Nullable Consumer<? super PsiElement> consumer) {
    return PsiTreeUtil.findSiblingForward(element, elementType, strict, consumer);
  }

  @Nullable
  public static PsiElement findSiblingBackward(@NotNull PsiElement element, @NotNull IElementType elementType,
                                               @Nullable Consumer<? super PsiElement> consumer) {
    return PsiTreeUtil.findSiblingBackward(element, elementType, consumer);
  }

  @Nullable
  public static PsiElement findSiblingBackward(@NotNull PsiElement element, @NotNull IElementType elementType, boolean strict,
                                               @Nullable Consumer<? super PsiElement> consumer) {
    return PsiTreeUtil.findSiblingBackward(element, elementType, strict, consumer);
  }

  /**
   * Moves forward past consecutive siblings of the given classes and returns the first sibling
   * that is not one of them, or null.
   */
  @Nullable
  @SafeVarargs
  @Contract("null, _ -> null")
  public static PsiElement skipSiblingsForward(@Nullable PsiElement element, @NotNull Class<? extends PsiElement>... elementClasses) {
    return PsiTreeUtil.skipSiblingsForward(element, elementClasses);
  }

  @Nullable
  @Contract("null -> null")
  public static PsiElement skipWhitespacesForward(@Nullable PsiElement element) {
    return PsiTreeUtil.skipWhitespacesForward(element);
  }

  @Nullable
  @Contract("null -> null")
  public static PsiElement skipWhitespacesAndCommentsForward(@Nullable PsiElement element) {
    return PsiTreeUtil.skipWhitespacesAndCommentsForward(element);
  }

  @Nullable
  @SafeVarargs
  @Contract("null, _ -> null")
  public static PsiElement skipSiblingsBackward(@Nullable PsiElement element, @NotNull Class<? extends PsiElement>... elementClasses) {
    return PsiTreeUtil.skipSiblingsBackward(element, elementClasses);
  }

  @Nullable
  @Contract("null -> null")
  public static PsiElement skipWhitespacesBackward(@Nullable PsiElement element) {
    return PsiTreeUtil.skipWhitespacesBackward(element);
  }

  @Nullable
  @Contract("null -> null")
  public static PsiElement skipWhitespacesAndCommentsBackward(@Nullable PsiElement element) {
    return PsiTreeUtil.skipWhitespacesAndCommentsBackward(element);
  }

  /**
   * Climbs past parents of the listed classes and returns the first parent outside them.
   */
  @Nullable
  @SafeVarargs
  @Contract("null, _ -> null")
  public static PsiElement skipParentsOfType(@Nullable PsiElement element, @NotNull Class<? extends PsiElement>... parentClasses) {
    return PsiTreeUtil.skipParentsOfType(element, parentClasses);
  }

  /**
   * Repeatedly applies next while condition holds for the current element and returns the first
   * element that fails it, or null when next runs out.
   */
  @Nullable
  @Contract("null, _, _ -> null")
  public static PsiElement skipMatching(@Nullable PsiElement element, @NotNull Function<? super PsiElement, ? extends PsiElement> next,
                                        @NotNull Predicate<? super PsiElement> condition) {
    return PsiTreeUtil.skipMatching(element, next, condition);
  }

  /**
   * A strict search: the element itself is never returned, only a parent matching one of the
   * classes.
   */
  @Nullable
  @SafeVarargs
  @Contract("null, _ -> null")
  public static <T extends PsiElement> T getParentOfType(@Nullable PsiElement element, @NotNull Class<? extends T>... classes) {
    return PsiTreeUtil.getParentOfType(element, classes);
  }

  /**
   * Unlike getParentOfType, the element itself is returned if it already matches one of the
   * classes.
   */
  @Nullable
  @SafeVarargs
  @Contract("null, _ -> null")
  public static <T extends PsiElement> T getNonStrictParentOfType(@Nullable PsiElement element, @NotNull Class<? extends T>... classes) {
    return PsiTreeUtil.getNonStrictParentOfType(element, classes);
  }

  /**
   * Walks the whole subtree and keeps each element the filter accepts.
   */
  @Contract(pure = true)
  public static PsiElement[] collectElements(@Nullable PsiElement element, @NotNull PsiElementFilter filter) {
    return PsiTreeUtil.collectElements(element, filter);
  }

  @NotNull
  @Contract(pure = true)
  @SafeVarargs
  public static <T extends PsiElement> Collection<T> collectElementsOfType(@Nullable PsiElement element,
                                                                           @NotNull Class<T>... classes) {
    return PsiTreeUtil.collectElementsOfType(element, classes);
  }

  /**
   * Returns false when the processor stops the walk early. For a null element the result is true,
   * meaning nothing was processed.
   */
  @Contract("null, _, _ -> true")
  public static <T extends PsiElement> boolean processElements(@Nullable PsiElement element, @NotNull Class<T> elementClass,
                                                               @NotNull PsiElementProcessor<? super T> processor) {
    return PsiTreeUtil.processElements(element, elementClass, processor);
  }

  @Contract("null, _ -> true")
  public static boolean processElements(@Nullable PsiElement element, @NotNull PsiElementProcessor<? super PsiElement> processor) {
    return PsiTreeUtil.processElements(element, processor);
  }

  public static boolean processElements(@NotNull PsiElementProcessor<? super PsiElement> processor, PsiElement... elements) {
    return PsiTreeUtil.processElements(processor, elements);
  }

  /**
   * Optional.ofNullable absorbs the null array that getChildrenOfType returns for a null object or
   * an object with no properties. Only direct properties are checked, so nested keys never match.
   * When a key repeats, as in {"a":1,"a":2}, the first property wins.
   */
  @NotNull
  public static Optional<JsonProperty> getPropertyChildByName(@Nullable JsonObject element, @NotNull String name) {
    return Optional.ofNullable(PsiTreeUtil.getChildrenOfType(element, JsonProperty.class))
        .stream()
        .flatMap(Arrays::stream)
        .filter(property -> name.equals(property.getName()))
        .findFirst();
  }

  public static void safeSetTopLevelPropertyIfChanged(JsonFile jsonFile, String propName, String newValue) {
    // Null when the file is empty or its top-level value is not an object.
    JsonObject topLevelObject = JsonFacade.getTopLevelObject(jsonFile);
    // A property whose value is not a string literal also gives null here, so the method treats it
    // like a missing property and follows the insertion branch.
    JsonStringLiteral valueStringLiteral = safeGetPropertyValueOfType(topLevelObject, propName, JsonStringLiteral.class);
    String value = safeGetValueAsString(valueStringLiteral);
    // Objects.equals treats two nulls as equal, so an absent property with a null newValue, or an
    // unchanged value, returns without editing the tree.
    if (Objects.equals(value, newValue)) {
      return;
    }
    Project project = jsonFile.getProject();
    // Rewrites the existing literal in place, which keeps the property's position and its
    // neighbours untouched.
    if (valueStringLiteral != null) {
      QuickFixUtils.safeReplaceJsonStringLiteralValueWithText(project, valueStringLiteral, newValue);
    } else {
      JsonElementGenerator json = new JsonElementGenerator(project);
      // The value text is built by escaping newValue and wrapping it in double quotes, so the
      // generator receives a JSON string token such as "abc" for newValue abc.
      JsonProperty nameProperty = json.createProperty(propName, "\"" + StringUtil.escapeStringCharacters(newValue) + "\"");
      if (topLevelObject != null) {
        // The property list is read again after the insertion, so get(0) is now the new property
        // and the comma lands right after it. For {"b":1} and new value x, the text becomes
        // {"a":"x","b":1}.
        if (!topLevelObject.getPropertyList().isEmpty()) {
          topLevelObject.addBefore(nameProperty, topLevelObject.getPropertyList().get(0));
          topLevelObject.addAfter(json.createComma(), topLevelObject.getPropertyList().get(0));
        } else {
          // With no properties, the whole object is replaced by one the generator builds from the
          // property text, rather than the property being added between the braces.
          topLevelObject.replace(json.createObject(nameProperty.getText()));
        }
      } else {
        // With no top-level object, a fresh object holding only the new property is appended to
        // the file's children.
        jsonFile.add(json.createObject(nameProperty.getText()));
      }
    }
  }
}
