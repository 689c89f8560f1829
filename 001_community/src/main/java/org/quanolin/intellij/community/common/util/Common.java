/*
 * Builds IntelliJ PSI patterns that pick out JSON elements by where they sit in the property tree,
 * and by the containing file's name ending with a given suffix. Each factory pairs a type
 * restriction from PlatformPatterns.psiElement with an anonymous ElementFilter whose isAcceptable
 * climbs to enclosing properties or objects through JsonFacade and compares names or string
 * values. The filters keep no state of their own: they capture the caller's list and suffix by
 * reference, so the list is read again on every match. Several any-level variants share
 * hasParentPropertyWithName to walk up the chain of enclosing properties.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.patterns.PlatformPatterns;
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
	 * Accepts a string literal whose enclosing property sits directly inside a property named in
	 * the list, and whose string value equals that enclosing property's name. That holds for the
	 * key literal. For {"scripts": {"build": "x"}} with ["scripts"], the key "build" passes, but
	 * the value "x" fails because "x" differs from "build". A value also passes if its text
	 * happens to equal its own key.
	 */
	public static PsiElementPattern.Capture<JsonStringLiteral>	createPropertyNamePatternByParent(@NotNull List<String> propertyNames, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonStringLiteral.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonStringLiteral castedElement) {
					JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
					JsonProperty parentProperty = JsonFacade.getParentOfType(property, JsonProperty.class, true);
					// The name comparison runs before the value comparison, and each list entry is
					// tested with equals, so an empty list accepts nothing.
					if (parentProperty != null && propertyNames.stream().anyMatch(propertyName -> propertyName
							.equals(parentProperty.getName())) && Objects.equals(property
									.getName(), JsonFacade.safeGetValueAsString(castedElement))) {
						PsiFile file = property.getContainingFile();
						// The suffix test is a plain endsWith on the file name, so "package.json"
						// matches both "package.json" and "my-package.json".
						return file != null && file.getName().endsWith(fileEndsWith);
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
			
			// Returning true leaves all type narrowing to the psiElement(Class) part of the
			// pattern, so this filter is consulted for every candidate class.
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Accepts the key literal of a property whose name is in the list: both the enclosing
	 * property's name and the literal's string value must equal the same entry. For {"name":
	 * "name"}, the value literal passes too, because its text equals the key.
	 */
	public static PsiElementPattern.Capture<JsonStringLiteral>	createPropertyNamePattern(@NotNull List<String> propertyNames, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonStringLiteral.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonStringLiteral castedElement) {
					JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
					// Both equalities sit inside one anyMatch lambda, so a single list entry has
					// to satisfy them together.
					if (property != null && propertyNames.stream().anyMatch(propertyName -> propertyName
							.equals(property.getName()) && propertyName.equals(JsonFacade.safeGetValueAsString(castedElement)))) {
						PsiFile file = property.getContainingFile();
						return file != null && file.getName().endsWith(fileEndsWith);
					}
				}
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Accepts the value of a property whose own name is in the list, such as "1.0" in {"version":
	 * "1.0"} for ["version"].
	 */
	public static PsiElementPattern.Capture<JsonValue>	createPropertyValuePattern(@NotNull List<String> propertyNames, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonValue castedElement) {
					JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
					// The identity check property.getValue() == element keeps out the key literal
					// and anything nested deeper inside the value, such as array items.
					if (property != null && property.getValue() == element && propertyNames.stream().anyMatch(propertyName -> propertyName
							.equals(property.getName()))) {
						PsiFile file = property.getContainingFile();
						return file != null && file.getName().endsWith(fileEndsWith);
					}
				}
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Matches property values by a name suffix: with postfix "Id", "userId" passes but a property
	 * named exactly "Id" does not, because a name equal to the postfix is excluded.
	 */
	public static PsiElementPattern.Capture<JsonValue>	createPropertyValuePatternWithPostfix(@NotNull List<String> propertyNamesPostfix, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonValue castedElement) {
					JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
					if (property != null && property.getValue() == element && propertyNamesPostfix.stream().anyMatch(postfix -> !property
							.getName().equals(postfix) && property.getName().endsWith(postfix))) {
						PsiFile file = property.getContainingFile();
						return file != null && file.getName().endsWith(fileEndsWith);
					}
				}
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Accepts a JsonProperty of any name whose nearest enclosing property is named in the list,
	 * such as each entry of {"dependencies": {...}}.
	 */
	public static PsiElementPattern.Capture<JsonProperty>	createPropertyPatternByParent(@NotNull List<String> parentPropertyNames, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonProperty.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonProperty castedElement) {
					JsonProperty parentProperty = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
					if (parentProperty != null && parentPropertyNames.stream().anyMatch(propertyName -> propertyName.equals(parentProperty.getName()))) {
						// The file is taken from the enclosing property, which lives in the same
						// file as the candidate.
						PsiFile file = parentProperty.getContainingFile();
						return file != null && file.getName().endsWith(fileEndsWith);
					}
				}
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Tests the JsonProperty itself rather than its key or value: the property matches if its own
	 * name is in the list.
	 */
	public static PsiElementPattern.Capture<JsonProperty>	createPropertyNamePatternByProperty(@NotNull List<String> propertyNames, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonProperty.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonProperty castedElement && propertyNames.stream().anyMatch(propertyName -> propertyName.equals(castedElement.getName()))) {
					PsiFile file = castedElement.getContainingFile();
					return file != null && file.getName().endsWith(fileEndsWith);
				} else {
					return false;
				}
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Accepts the value of any property whose immediately enclosing property is named in the list.
	 * For {"scripts": {"build": "x"}} with ["scripts"], "x" passes.
	 */
	public static PsiElementPattern.Capture<JsonValue>	createPropertyValuePatternByParent(@NotNull List<String> parentPropertyNames, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonValue castedElement) {
					JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
					// parentProperty is looked up before property is null-checked. The condition
					// then requires both property and parentProperty to be present.
					JsonProperty parentProperty = JsonFacade.getParentOfType(property, JsonProperty.class, true);
					if (property != null && property.getValue() == element && parentProperty != null && parentPropertyNames.stream().anyMatch(parentPropertyName -> parentPropertyName
							.equals(parentProperty.getName()))) {
						PsiFile file = property.getContainingFile();
						return file != null && file.getName().endsWith(fileEndsWith);
					}
				}
				
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Like createPropertyValuePatternByParent, but the named property may be any enclosing level.
	 * For {"a": {"b": {"c": 1}}} with ["a"], the value 1 passes.
	 */
	public static PsiElementPattern.Capture<JsonValue>	createPropertyValuePatternByNameParentAnyLevel(@NotNull List<String> parentPropertyNames, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonValue castedElement) {
					JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
					if (property != null && property.getValue() == element && parentPropertyNames.stream().anyMatch(parentPropertyName -> Common
							.hasParentPropertyWithName(property, parentPropertyName))) {
						PsiFile file = property.getContainingFile();
						return file != null && file.getName().endsWith(fileEndsWith);
					}
				}
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Uses the same any-level ancestor rule, but does not require the element to be the property's
	 * value. The key literal, the value, and values nested in arrays of a qualifying property all
	 * pass, since each has the same nearest enclosing property.
	 */
	public static PsiElementPattern.Capture<JsonValue>	createPropertyNamePatternByNameParentAnyLevel(@NotNull List<String> parentPropertyNames, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonValue castedElement) {
					JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
					if (property != null && parentPropertyNames.stream()
							.anyMatch(parentPropertyName -> Common.hasParentPropertyWithName(property, parentPropertyName))) {
						PsiFile file = property.getContainingFile();
						return file != null && file.getName().endsWith(fileEndsWith);
					}
				}
				
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Accepts items whose PSI parent is the property's value, that is, the direct elements of an
	 * array value, with a named property at any enclosing level.
	 */
	public static PsiElementPattern.Capture<JsonValue>	createArrayPropertyValuePatternByNameParentAnyLevel(@NotNull List<String> parentPropertyNames, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonValue castedElement) {
					JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
					// The element's parent, not the element itself, is compared with the
					// property's value. A plain scalar value therefore fails, because its parent
					// is the property.
					if (property != null && property.getValue() == ((JsonValue) element)
							.getParent() && parentPropertyNames.stream().anyMatch(parentPropertyName -> Common
									.hasParentPropertyWithName(property, parentPropertyName))) {
						PsiFile file = property.getContainingFile();
						return file != null && file.getName().endsWith(fileEndsWith);
					}
				}
				
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Matches the value of a property two levels below a named property. For {"a": {"b": {"c":
	 * 1}}} with ["a"], the value 1 of "c" passes, but the value of "b" does not.
	 */
	public static PsiElementPattern.Capture<JsonValue>	createPropertyValuePatternByGrandParent(@NotNull List<String> parentPropertyNames, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonValue castedElement) {
					JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
					JsonProperty parentProperty = JsonFacade.getParentOfType(property, JsonProperty.class, true);
					// Each lookup starts from the previous result, so the chain is value, then
					// property, then parent, then grandparent. Only property and
					// grandParentProperty are null-checked in the condition.
					JsonProperty grandParentProperty = JsonFacade.getParentOfType(parentProperty, JsonProperty.class, true);
					if (property != null && property.getValue() == element && grandParentProperty != null && parentPropertyNames.stream().anyMatch(parentPropertyName -> parentPropertyName
							.equals(grandParentProperty.getName()))) {
						PsiFile file = property.getContainingFile();
						return file != null && file.getName().endsWith(fileEndsWith);
					}
				}
				
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Accepts a string literal that is a direct item of an array held by a property named in the
	 * list. For {"files": ["a", "b"]} with ["files"], both "a" and "b" pass.
	 */
	public static PsiElementPattern.Capture<JsonStringLiteral>	createArrayPropertyValuePatternByParent(@NotNull List<String> parentPropertyNames, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonStringLiteral.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonStringLiteral castedElement) {
					JsonProperty parentProperty = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
					// contains on the value list is what keeps out literals nested deeper, for
					// example inside an object within the array.
					if (parentProperty != null && parentProperty.getValue() != null && parentProperty
							.getValue() instanceof JsonArray && ((JsonArray) parentProperty
									.getValue()).getValueList().contains(element) && parentPropertyNames.stream().anyMatch(parentPropertyName -> parentPropertyName
											.equals(parentProperty.getName()))) {
						PsiFile file = parentProperty.getContainingFile();
						return file != null && file.getName().endsWith(fileEndsWith);
					}
				}
				
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * The filter checks for JsonValue, while the pattern itself restricts matches to
	 * JsonStringLiteral. The effective rule is: a string literal that is a direct child of the
	 * value of a property named in the list, typically an array item.
	 */
	public static PsiElementPattern.Capture<JsonStringLiteral>	createArrayPropertyValue(@NotNull List<String> propertyNames, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonStringLiteral.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonValue castedElement) {
					JsonProperty property = JsonFacade.getParentOfType(castedElement, JsonProperty.class, true);
					if (property != null && property.getValue() == ((JsonValue) element)
							.getParent() && propertyNames.stream().anyMatch(propertyName -> propertyName.equals(property.getName()))) {
						PsiFile file = property.getContainingFile();
						return file != null && file.getName().endsWith(fileEndsWith);
					}
				}
				
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Accepts any JSON value whose nearest enclosing object declares a property with the given
	 * name. The value's own key is not examined, so every value in such an object passes,
	 * including the sibling's own value.
	 */
	public static PsiElementPattern.Capture<JsonValue>	createPropertyValuePatternBySibling(@NotNull String siblingPropertyName, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonValue castedElement) {
					JsonObject object = JsonFacade.getParentOfType(castedElement, JsonObject.class, true);
					// findProperty looks only at the object's direct properties, so a same-named
					// property in a nested object does not count.
					JsonProperty property = object != null ? object.findProperty(siblingPropertyName) : null;
					if (property != null) {
						PsiFile file = property.getContainingFile();
						return file != null && file.getName().endsWith(fileEndsWith);
					}
				}
				
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Adds a check on the sibling's content. In {"type": "x", "opts": 1} with sibling "type" and
	 * values ["x"], the value 1 passes, but it fails if "type" holds "y".
	 */
	public static PsiElementPattern.Capture<JsonValue>	createPropertyValuePatternBySibling(@NotNull String siblingPropertyName, @NotNull List<String> anyOfSiblingPropertyValues, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonValue castedElement) {
					JsonObject object = JsonFacade.getParentOfType(castedElement, JsonObject.class, true);
					JsonProperty property = object != null ? object.findProperty(siblingPropertyName) : null;
					// The sibling's value is read through JsonFacade as a string literal. The list
					// membership test compares against whatever string that read produces.
					String propertyValue = JsonFacade.safeGetValueAsString(JsonFacade.safeGetPropertyValueOfType(object, siblingPropertyName, JsonStringLiteral.class));
					if (property != null && anyOfSiblingPropertyValues.contains(propertyValue)) {
						PsiFile file = property.getContainingFile();
						return file != null && file.getName().endsWith(fileEndsWith);
					}
				}
				
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * A single-name variant of createPropertyValuePattern that looks only at the element's direct
	 * PSI parent instead of asking JsonFacade for an enclosing property.
	 */
	public static PsiElementPattern.Capture<JsonValue> createPropertyValuePattern(@NotNull String propertyName, String fileEndsWith) {
		return PlatformPatterns.psiElement(JsonValue.class).and(new FilterPattern(new ElementFilter() {
			public boolean isAcceptable(Object element, @Nullable PsiElement context) {
				if (element instanceof JsonValue jsonValue) {
					// tryCast yields null when the parent is not a property, for example for an
					// array item, and such elements are then rejected.
					JsonProperty property = ObjectUtils.tryCast(jsonValue.getParent(), JsonProperty.class);
					if (property != null && property.getValue() == element && propertyName.equals(property.getName())) {
						// The file is taken from the value itself, which is in the same file as
						// its property.
						PsiFile containingFile = jsonValue.getContainingFile();
						return containingFile != null && containingFile.getName().endsWith(fileEndsWith);
					}
				}
				
				return false;
			}
			
			public boolean isClassAcceptable(Class hintClass) {
				return true;
			}
		}));
	}
	
	/**
	 * Walks outward from the given property through each enclosing property, comparing names,
	 * until one matches or none remain. For {"a": {"b": {"c": 1}}}, starting at "c", the walk
	 * checks "b" and then "a". It answers true for "a" but false for "c", because the starting
	 * property is not compared.
	 */
	private static boolean hasParentPropertyWithName(@NotNull JsonProperty property, @NotNull String parentName) {
		JsonProperty parent = property;
		
		// The assignment inside the condition moves one level up on each pass. The loop ends when
		// JsonFacade reports no further enclosing property.
		while ((parent = JsonFacade.getParentOfType(parent, JsonProperty.class, true)) != null) {
			if (parent.getName().equals(parentName)) {
				return true;
			}
		}
		
		return false;
	}
}
