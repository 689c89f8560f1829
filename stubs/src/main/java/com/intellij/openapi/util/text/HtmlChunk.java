// Stand-in for IntelliJ IDEA: shadow of the jar's HtmlChunk (its members rewritten) plus link(String, HtmlChunk), written from the plugin's calls.
package com.intellij.openapi.util.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** An immutable piece of HTML: a tag with attributes and children, escaped text, or nothing. */
public abstract class HtmlChunk {

  public HtmlChunk() {
  }

  /** This chunk as the only child of a new tag. */
  public Element wrapWith(String tagName) {
    return tag(tagName).child(this);
  }

  public static Element tag(String tagName) {
    return new Element(tagName, Collections.emptyMap(), Collections.emptyList());
  }

  /** Plain text; it is escaped when written out. */
  public static HtmlChunk text(String text) {
    return text.isEmpty() ? empty() : new Text(text);
  }

  public static HtmlChunk empty() {
    return Empty.INSTANCE;
  }

  /** An {@code <a href=target>} element around the given content. */
  public static Element link(String target, HtmlChunk text) {
    return tag("a").attr("href", target).child(text);
  }

  public abstract void appendTo(StringBuilder builder);

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    appendTo(builder);
    return builder.toString();
  }

  public static class Element extends HtmlChunk {
    private static final Set<String> VOID_TAGS = Set.of("br", "hr", "img", "input", "meta", "link", "col", "area", "base", "wbr");

    private final String myTagName;
    private final Map<String, String> myAttributes;
    private final List<HtmlChunk> myChildren;

    private Element(String tagName, Map<String, String> attributes, List<HtmlChunk> children) {
      myTagName = tagName;
      myAttributes = attributes;
      myChildren = children;
    }

    /** A copy with the attribute set (escaped when written out). */
    public Element attr(String name, String value) {
      Map<String, String> attributes = new LinkedHashMap<>(myAttributes);
      attributes.put(name, value);
      return new Element(myTagName, Collections.unmodifiableMap(attributes), myChildren);
    }

    public Element addText(String text) {
      return child(text(text));
    }

    /** A copy with the chunk added as the last child. */
    public Element child(HtmlChunk chunk) {
      if (chunk instanceof Empty) return this;
      List<HtmlChunk> children = new ArrayList<>(myChildren);
      children.add(chunk);
      return new Element(myTagName, myAttributes, Collections.unmodifiableList(children));
    }

    @Override
    public void appendTo(StringBuilder builder) {
      builder.append('<').append(myTagName);
      for (Map.Entry<String, String> attribute : myAttributes.entrySet()) {
        builder.append(' ').append(attribute.getKey()).append("=\"")
          .append(StringUtil.escapeXmlEntities(attribute.getValue())).append('"');
      }
      if (myChildren.isEmpty() && VOID_TAGS.contains(myTagName)) {
        builder.append("/>");
        return;
      }
      builder.append('>');
      for (HtmlChunk child : myChildren) {
        child.appendTo(builder);
      }
      builder.append("</").append(myTagName).append('>');
    }
  }

  static final class Text extends HtmlChunk {
    private final String myContent;

    private Text(String content) {
      myContent = content;
    }

    @Override
    public void appendTo(StringBuilder builder) {
      builder.append(StringUtil.escapeXmlEntities(myContent));
    }
  }

  static final class Empty extends HtmlChunk {
    private static final Empty INSTANCE = new Empty();

    private Empty() {
    }

    @Override
    public void appendTo(StringBuilder builder) {
    }
  }
}
