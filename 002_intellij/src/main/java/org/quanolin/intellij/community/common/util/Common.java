/*
 * Builds IntelliJ PSI element patterns that match positions in JSON files, mainly for completion
 * or reference providers. Every factory wraps an anonymous ElementFilter in a FilterPattern and
 * combines it with psiElement of the matched JSON type. Each filter finds the enclosing
 * JsonProperty or JsonObject through JsonFacade and checks property names, the value's position,
 * or a sibling. It then accepts only if the containing file's name ends with fileEndsWith. The
 * helper hasParentPropertyWithName is shared by the two "any level" patterns.
 */
package org.quanolin.intellij.community.common.util;

import static com.intellij.patterns.PlatformPatterns.psiElement;

import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.filters.position.FilterPattern;
import com.intellij.util.ObjectUtils;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Common {

  /**
   * Matches a string literal whose text equals its enclosing property's name, which is the case
   * for the property key. The property one level further up must have one of the listed names.
   * Example: with ["scripts"] in {"scripts": {"build": "x"}}, the literal "build" is accepted.
   */
  public static PsiElementPattern.Capture<JsonStringLiteral> createPropertyNamePatternByParent(@NotNull List<String> propertyNames,
                                                                                               String fileEndsWith) {
    return psiElement(JsonStringLiteral.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        // The type check on element is done here, so isClassAcceptable below can accept every
        // class.
        if (element instanceof JsonStringLiteral) {
          final JsonStringLiteral castedElement = (JsonStringLiteral) element;
          JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
          final JsonProperty parentProperty = JsonFacade.getParentOfType(property, JsonProperty.class, true);
          if (parentProperty != null
              && propertyNames.stream().anyMatch(propertyName -> propertyName.equals(parentProperty.getName()))
              && Objects.equals(property.getName(), JsonFacade.safeGetValue(castedElement))) {
            final PsiFile file = property.getContainingFile();
            // The file suffix test is made last, after the cheaper tree checks; a property with no
            // containing file is rejected.
            return file != null && file.getName().endsWith(fileEndsWith);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        return true;
      }
    }));
  }

  /**
   * Matches a string literal whose enclosing property has a listed name and whose own text equals
   * that same name. In practice this is the key of a listed property, such as "name" in {"name":
   * 1} with ["name"].
   */
  public static PsiElementPattern.Capture<JsonStringLiteral> createPropertyNamePattern(@NotNull List<String> propertyNames,
                                                                                      String fileEndsWith) {
    return psiElement(JsonStringLiteral.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        if (element instanceof JsonStringLiteral) {
          final JsonStringLiteral castedElement = (JsonStringLiteral) element;
          JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
          if (property != null
              && propertyNames.stream().anyMatch(propertyName -> propertyName.equals(property.getName())
                  && propertyName.equals(JsonFacade.safeGetValue(castedElement)))) {
            final PsiFile file = property.getContainingFile();
            return file != null && file.getName().endsWith(fileEndsWith);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        return true;
      }
    }));
  }

  /**
   * Matches a JSON value that is the direct value of a property with one of the listed names,
   * whatever kind of value it is.
   */
  public static PsiElementPattern.Capture<JsonValue> createPropertyValuePattern(@NotNull List<String> propertyNames,
                                                                                String fileEndsWith) {
    return psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        if (element instanceof JsonValue) {
          final JsonValue castedElement = (JsonValue) element;
          JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
          // The identity check excludes values nested deeper: in {"deps": ["x"]}, the array
          // matches but "x" does not, because the nearest property's value is the array, not the
          // literal.
          if (property != null && property.getValue() == element
              && propertyNames.stream().anyMatch(propertyName -> propertyName.equals(property.getName()))) {
            final PsiFile file = property.getContainingFile();
            return file != null && file.getName().endsWith(fileEndsWith);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        return true;
      }
    }));
  }

  /**
   * Matches the direct value of a property whose name ends with one of the postfixes but is not
   * equal to it. With ["Id"], "userId": 5 matches, while "Id": 5 does not.
   */
  public static PsiElementPattern.Capture<JsonValue> createPropertyValuePatternWithPostfix(@NotNull List<String> propertyNamesPostfix,
                                                                                           String fileEndsWith) {
    return psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        if (element instanceof JsonValue) {
          final JsonValue castedElement = (JsonValue) element;
          JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
          if (property != null && property.getValue() == element
              && propertyNamesPostfix.stream().anyMatch(postfix ->
                  !property.getName().equals(postfix) && property.getName().endsWith(postfix))) {
            final PsiFile file = property.getContainingFile();
            return file != null && file.getName().endsWith(fileEndsWith);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        return true;
      }
    }));
  }

  /**
   * Matches any property whose enclosing property has one of the listed names, for example every
   * entry of the object under "dependencies".
   */
  public static PsiElementPattern.Capture<JsonProperty> createPropertyPatternByParent(@NotNull List<String> parentPropertyNames,
                                                                                      String fileEndsWith) {
    return psiElement(JsonProperty.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        if (element instanceof JsonProperty) {
          final JsonProperty castedElement = (JsonProperty) element;
          final JsonProperty parentProperty = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
          if (parentProperty != null
              && parentPropertyNames.stream().anyMatch(propertyName -> propertyName.equals(parentProperty.getName()))) {
            // The file is taken from the parent property, which is in the same file as the
            // element.
            final PsiFile file = parentProperty.getContainingFile();
            return file != null && file.getName().endsWith(fileEndsWith);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        return true;
      }
    }));
  }

  /**
   * Matches the direct value of a property whose immediate parent property has a listed name. With
   * ["env"] in {"env": {"A": "1"}}, the value "1" matches, but "env"'s own object value does not.
   */
  public static PsiElementPattern.Capture<JsonValue> createPropertyValuePatternByParent(@NotNull List<String> parentPropertyNames,
                                                                                       String fileEndsWith) {
    return psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        if (element instanceof JsonValue) {
          final JsonValue castedElement = (JsonValue) element;
          JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
          final JsonProperty parentProperty = JsonFacade.getParentOfType(property, JsonProperty.class, true);
          if (property != null && property.getValue() == element && parentProperty != null
              && parentPropertyNames.stream().anyMatch(parentPropertyName -> parentPropertyName.equals(parentProperty.getName()))) {
            final PsiFile file = property.getContainingFile();
            return file != null && file.getName().endsWith(fileEndsWith);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        return true;
      }
    }));
  }

  /**
   * Like createPropertyValuePatternByParent, but the listed name may sit on any enclosing
   * property, not just the nearest one. With ["a"] in {"a": {"b": {"c": 1}}}, the value 1 of "c"
   * matches.
   */
  public static PsiElementPattern.Capture<JsonValue> createPropertyValuePatternByNameParentAnyLevel(@NotNull List<String> parentPropertyNames,
                                                                                                    String fileEndsWith) {
    return psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        if (element instanceof JsonValue) {
          final JsonValue castedElement = (JsonValue) element;
          JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
          if (property != null && property.getValue() == element
              && parentPropertyNames.stream()
                  .anyMatch(parentPropertyName -> hasParentPropertyWithName(property, parentPropertyName))) {
            final PsiFile file = property.getContainingFile();
            return file != null && file.getName().endsWith(fileEndsWith);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        return true;
      }
    }));
  }

  /**
   * Matches a value whose parent is a property's value, such as an item of an array or a direct
   * child of an object value. An enclosing property at any level above must carry one of the
   * listed names.
   */
  public static PsiElementPattern.Capture<JsonValue> createArrayPropertyValuePatternByNameParentAnyLevel(
        @NotNull List<String> parentPropertyNames,
        String fileEndsWith
  ) {
    return psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        if (element instanceof JsonValue) {
          final JsonValue castedElement = (JsonValue) element;
          JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
          // Comparing with the element's parent rather than the element itself is what moves the
          // match one level down. In {"x": ["a"]}, "a" passes because its parent is the array that
          // "x" holds.
          if (property != null && property.getValue() == castedElement.getParent()
              && parentPropertyNames.stream()
                  .anyMatch(parentPropertyName -> hasParentPropertyWithName(property, parentPropertyName))) {
            final PsiFile file = property.getContainingFile();
            return file != null && file.getName().endsWith(fileEndsWith);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        return true;
      }
    }));
  }

  /**
   * Matches the direct value of a property whose grandparent property has a listed name. With
   * ["g"] in {"g": {"p": {"v": 1}}}, the value 1 matches.
   */
  public static PsiElementPattern.Capture<JsonValue> createPropertyValuePatternByGrandParent(@NotNull List<String> parentPropertyNames,
                                                                                             String fileEndsWith) {
    return psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        if (element instanceof JsonValue) {
          final JsonValue castedElement = (JsonValue) element;
          JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
          final JsonProperty parentProperty = JsonFacade.getParentOfType(property, JsonProperty.class, true);
          // Each lookup starts from the previous result, so grandParentProperty is two property
          // levels above the value's own property.
          final JsonProperty grandParentProperty = JsonFacade.getParentOfType(parentProperty, JsonProperty.class, true);
          if (property != null && property.getValue() == element && grandParentProperty != null
              && parentPropertyNames.stream().anyMatch(parentPropertyName -> parentPropertyName.equals(grandParentProperty.getName()))) {
            final PsiFile file = property.getContainingFile();
            return file != null && file.getName().endsWith(fileEndsWith);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        return true;
      }
    }));
  }

  /**
   * Matches a string literal that is an item of an array held directly by a property with a listed
   * name. With ["keywords"] in {"keywords": ["a", "b"]}, both "a" and "b" match.
   */
  public static PsiElementPattern.Capture<JsonStringLiteral> createArrayPropertyValuePatternByParent(
          @NotNull List<String> parentPropertyNames,
          String fileEndsWith
  ) {
    return psiElement(JsonStringLiteral.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        if (element instanceof JsonStringLiteral) {
          final JsonStringLiteral castedElement = (JsonStringLiteral) element;
          JsonProperty parentProperty = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
          if (parentProperty != null && parentProperty.getValue() != null && parentProperty.getValue() instanceof JsonArray
                  && ((JsonArray)(parentProperty.getValue())).getValueList().contains(element)
                  && parentPropertyNames.stream().anyMatch(parentPropertyName -> parentPropertyName.equals(parentProperty.getName()))) {
            final PsiFile file = parentProperty.getContainingFile();
            return file != null && file.getName().endsWith(fileEndsWith);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        return true;
      }
    }));
  }

  /**
   * Matches an element whose parent is the value of a property with a listed name. For example, an
   * item in an array held directly by that property.
   */
  public static PsiElementPattern.Capture<JsonStringLiteral> createArrayPropertyValue(@NotNull List<String> propertyNames,
                                                                                      String fileEndsWith) {
    return psiElement(JsonStringLiteral.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        if (element instanceof JsonValue) {
          final JsonValue castedElement = (JsonValue) element;
          JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
          if (property != null && property.getValue() == castedElement.getParent()
              && propertyNames.stream().anyMatch(propertyName -> propertyName.equals(property.getName()))) {
            final PsiFile file = property.getContainingFile();
            return file != null && file.getName().endsWith(fileEndsWith);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        return true;
      }
    }));
  }

  /**
   * Matches any JSON value whose nearest enclosing object also contains a property with the given
   * name, whatever that property holds. In {"type": "a", "ref": "b"} with "type", both "a" and "b"
   * match, and so does the object's own value if it sits inside another object.
   */
  public static PsiElementPattern.Capture<JsonValue> createPropertyValuePatternBySibling(@NotNull String siblingPropertyName,
                                                                                         String fileEndsWith) {
    return psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        if (element instanceof JsonValue) {
          final JsonValue castedElement = (JsonValue) element;
          JsonObject object = JsonFacade.getParentOfType(castedElement, JsonObject.class, true);
          // A value with no enclosing object leaves property null, so it is rejected.
          final JsonProperty property = object != null ? object.findProperty(siblingPropertyName) : null;
          if (property != null) {
            final PsiFile file = property.getContainingFile();
            return file != null && file.getName().endsWith(fileEndsWith);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        return true;
      }
    }));
  }

  /**
   * Narrows the overload above: the sibling property must hold a string literal whose value is one
   * of anyOfSiblingPropertyValues. With "type" and ["file"], values in {"type": "file", "path":
   * "x"} match, but not those in {"type": "dir"}.
   */
  public static PsiElementPattern.Capture<JsonValue> createPropertyValuePatternBySibling(
      @NotNull String siblingPropertyName,
      @NotNull List<String> anyOfSiblingPropertyValues,
      String fileEndsWith) {
    return psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
      @Override
      public boolean isAcceptable(Object element, @Nullable PsiElement context) {
        if (element instanceof JsonValue) {
          final JsonValue castedElement = (JsonValue) element;
          JsonObject object = JsonFacade.getParentOfType(castedElement, JsonObject.class, true);
          final JsonProperty property = object != null ? object.findProperty(siblingPropertyName) : null;
          // The sibling value is read through JsonFacade helpers that take the object and property
          // name, so a non-string sibling value does not satisfy the list check.
          final String propertyValue = JsonFacade.safeGetValue(
                  JsonFacade.safeGetPropertyValueOfType(object, siblingPropertyName, JsonStringLiteral.class)
          );
          if (property != null && anyOfSiblingPropertyValues.contains(propertyValue)) {
            final PsiFile file = property.getContainingFile();
            return file != null && file.getName().endsWith(fileEndsWith);
          }
        }
        return false;
      }

      @Override
      public boolean isClassAcceptable(Class hintClass) {
        return true;
      }
    }));
  }

  /**
   * Matches only a value whose direct PSI parent is a property with exactly this name. It does no
   * ancestor search, so a value inside an array or object under that property does not match.
   */
  public static PsiElementPattern.Capture<JsonValue> createPropertyValuePattern(@NotNull String propertyName,
                                                                                String fileEndsWith) {
    return psiElement(JsonValue.class)
        .and(new FilterPattern(
            new ElementFilter() {
              @Override
              public boolean isAcceptable(Object element, @Nullable PsiElement context) {
                if (element instanceof JsonValue) {
                  final JsonValue jsonValue = (JsonValue) element;
                  // tryCast yields null when the parent is not a property, for example for an
                  // array item, and the value is then rejected.
                  JsonProperty property = ObjectUtils.tryCast(jsonValue.getParent(), JsonProperty.class);
                  if (property != null && property.getValue() == element && propertyName.equals(property.getName())) {
                    // Unlike the other filters, the file is taken from the value itself rather
                    // than from the property.
                    final PsiFile containingFile = jsonValue.getContainingFile();
                    return containingFile != null && containingFile.getName().endsWith(fileEndsWith);
                  }
                }
                return false;
              }

              @Override
              public boolean isClassAcceptable(Class hintClass) {
                return true;
              }
            }));
  }

  // Walks up the enclosing JSON properties looking for one with the given name.
  private static boolean hasParentPropertyWithName(@NotNull JsonProperty property, @NotNull String parentName) {
    JsonProperty parent = property;
    while ((parent = JsonFacade.getParentOfType(parent, JsonProperty.class, true)) != null) {
      if (parent.getName().equals(parentName)) {
        return true;
      }
    }
    return false;
  }
}
