// Stand-in for IntelliJ IDEA: JSON PSI helper statics, written from the plugin's calls.
package com.intellij.json.psi;

import com.intellij.json.JsonElementTypes;
import com.intellij.lang.ASTNode;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JsonPsiUtil {

  /** A value directly inside an array. */
  public static boolean isArrayElement(@NotNull PsiElement element) {
    return element instanceof JsonValue && element.getParent() instanceof JsonArray;
  }

  /** The name element of its parent property. */
  public static boolean isPropertyKey(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    return parent instanceof JsonProperty && element == ((JsonProperty) parent).getNameElement();
  }

  /** The value element of its parent property. */
  public static boolean isPropertyValue(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    return parent instanceof JsonProperty && element == ((JsonProperty) parent).getValue();
  }

  /**
   * Walks from the anchor over siblings of the same element type (whitespace in between is skipped) and
   * returns the last one of the run, forward or backward.
   */
  public static @NotNull PsiElement findFurthestSiblingOfSameType(@NotNull PsiElement anchor, boolean after) {
    ASTNode node = anchor.getNode();
    IElementType expected = node.getElementType();
    ASTNode lastSeen = node;
    while (node != null) {
      IElementType type = node.getElementType();
      if (type == expected) {
        lastSeen = node;
      } else if (type != TokenType.WHITE_SPACE) {
        break;
      }
      node = after ? node.getTreeNext() : node.getTreePrev();
    }
    return lastSeen.getPsi();
  }

  /** The element's text as written in the host when the JSON is injected, else its own text. */
  public static @NotNull String getElementTextWithoutHostEscaping(@NotNull PsiElement element) {
    Project project = element.getProject();
    InjectedLanguageManager manager = project.getService(InjectedLanguageManager.class);
    PsiFile file = element.getContainingFile();
    if (manager != null && file != null) {
      PsiLanguageInjectionHost host = manager.getInjectionHost(file);
      if (host != null) {
        TextRange inHost = manager.injectedToHost(element, element.getTextRange());
        PsiFile hostFile = host.getContainingFile();
        if (inHost != null && hostFile != null && inHost.getEndOffset() <= hostFile.getTextLength()) {
          return inHost.substring(hostFile.getText());
        }
      }
    }
    return element.getText();
  }

  /** Removes a leading quote and a matching trailing quote (either may be missing). */
  public static @NotNull String stripQuotes(@NotNull String text) {
    if (text.isEmpty()) return text;
    char first = text.charAt(0);
    if (first != '"' && first != '\'') return text;
    int end = text.length() > 1 && text.charAt(text.length() - 1) == first ? text.length() - 1 : text.length();
    return text.substring(1, end);
  }

  /**
   * Adds the property as the first or the last property of the object, inserting the comma the neighbour
   * needs. Returns the added property.
   */
  public static @NotNull PsiElement addProperty(@NotNull JsonObject object, @NotNull JsonProperty property, boolean first) {
    List<JsonProperty> properties = object.getPropertyList();
    JsonElementGenerator generator = new JsonElementGenerator(object.getProject());
    if (!first && !properties.isEmpty()) {
      PsiElement added = object.addAfter(property, properties.get(properties.size() - 1));
      object.addBefore(generator.createComma(), added);
      return added;
    }
    PsiElement leftBrace = object.getFirstChild();
    if (leftBrace == null || leftBrace.getNode().getElementType() != JsonElementTypes.L_CURLY) {
      throw new IllegalArgumentException("object does not start with '{': " + object.getText());
    }
    PsiElement added = object.addAfter(property, leftBrace);
    if (!properties.isEmpty()) {
      object.addAfter(generator.createComma(), added);
    }
    return added;
  }

  /** Names of the other properties of the property's object (empty for null or a detached property). */
  public static @NotNull Set<String> getOtherSiblingPropertyNames(@Nullable JsonProperty property) {
    Set<String> result = new HashSet<>();
    if (property == null || !(property.getParent() instanceof JsonObject)) return result;
    for (JsonProperty other : ((JsonObject) property.getParent()).getPropertyList()) {
      if (other != property) result.add(other.getName());
    }
    return result;
  }
}
