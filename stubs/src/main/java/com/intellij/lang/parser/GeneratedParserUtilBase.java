// Stand-in for IntelliJ IDEA: the Grammar-Kit parser runtime, the subset generated parsers call.
package com.intellij.lang.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

public class GeneratedParserUtilBase {
  public static final int MAX_RECURSION_LEVEL = 1000;

  public static final int _NONE_ = 0x0;
  /** Accepted; the section is closed like _NONE_ (no node collapsing). */
  public static final int _COLLAPSE_ = 0x1;

  /** A parsing function of a generated parser. */
  public interface Parser {
    boolean parse(PsiBuilder builder, int level);
  }

  public static final Parser TRUE_CONDITION = (builder, level) -> true;

  private static final Key<ErrorState> STATE = Key.create("GeneratedParserUtilBase.ErrorState");

  /** Per-builder parse state: open sections and the tokens expected at the furthest failing offset. */
  public static class ErrorState {
    final Deque<Frame> frames = new ArrayDeque<>();
    int expectedOffset = -1;
    final Set<String> expected = new LinkedHashSet<>();

    void expect(PsiBuilder builder, String what) {
      int offset = builder.getCurrentOffset();
      if (offset > expectedOffset) {
        expectedOffset = offset;
        expected.clear();
      }
      if (offset == expectedOffset) expected.add(what);
    }

    String message(PsiBuilder builder) {
      String got = builder.eof() ? "<EOF>" : "'" + builder.getTokenText() + "'";
      if (expectedOffset == builder.getCurrentOffset() && !expected.isEmpty()) {
        return String.join(", ", expected) + " expected, got " + got;
      }
      return got + " unexpected";
    }
  }

  static final class Frame {
    final int level;
    final int modifiers;
    final IElementType elementType;
    final String name;
    final int position;

    Frame(int level, int modifiers, IElementType elementType, String name, int position) {
      this.level = level;
      this.modifiers = modifiers;
      this.elementType = elementType;
      this.name = name;
      this.position = position;
    }
  }

  public static ErrorState getErrorState(PsiBuilder builder) {
    ErrorState state = builder.getUserData(STATE);
    if (state == null) {
      state = new ErrorState();
      builder.putUserData(STATE, state);
    }
    return state;
  }

  /** Prepares the builder for a generated parser (fresh parse state); returns the builder to use. */
  public static PsiBuilder adapt_builder_(IElementType root, PsiBuilder builder, PsiParser parser, TokenSet[] extendsSets) {
    // IntelliJ wraps the builder in its own Builder and returns that, while this stub returns the
    // same builder and only resets the parse state.
    builder.putUserData(STATE, new ErrorState());
    return builder;
  }

  public static boolean recursion_guard_(PsiBuilder builder, int level, String funcName) {
    if (level > MAX_RECURSION_LEVEL) {
      builder.mark().error("Maximum recursion level (" + MAX_RECURSION_LEVEL + ") reached in '" + funcName + "'");
      return false;
    }
    return true;
  }

  public static boolean empty_element_parsed_guard_(PsiBuilder builder, String funcName, int position) {
    if (position == current_position_(builder)) {
      builder.error("Empty element parsed in '" + funcName + "' at offset " + builder.getCurrentOffset());
      return false;
    }
    return true;
  }

  public static int current_position_(PsiBuilder builder) {
    return builder.rawTokenIndex();
  }

  public static boolean consumeToken(PsiBuilder builder, IElementType token) {
    if (builder.getTokenType() == token) {
      builder.advanceLexer();
      return true;
    }
    getErrorState(builder).expect(builder, String.valueOf(token));
    return false;
  }

  public static boolean nextTokenIs(PsiBuilder builder, String frameName, IElementType... tokens) {
    IElementType current = builder.getTokenType();
    for (IElementType token : tokens) {
      if (current == token) return true;
    }
    ErrorState state = getErrorState(builder);
    if (frameName != null && !frameName.isEmpty()) {
      state.expect(builder, frameName);
    } else {
      for (IElementType token : tokens) state.expect(builder, String.valueOf(token));
    }
    return false;
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder) {
    return builder.mark();
  }

  /** Closes a plain section: done as elementType on success (dropped without a type), rolled back on failure. */
  public static void exit_section_(PsiBuilder builder, PsiBuilder.Marker marker, @Nullable IElementType elementType, boolean result) {
    close(marker, elementType, result);
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder, int level, int modifiers, String frameName) {
    return enter_section_(builder, level, modifiers, null, frameName);
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder, int level, int modifiers,
                                                 @Nullable IElementType elementType, @Nullable String frameName) {
    getErrorState(builder).frames.push(new Frame(level, modifiers, elementType, frameName, current_position_(builder)));
    return builder.mark();
  }

  public static void exit_section_(PsiBuilder builder, int level, PsiBuilder.Marker marker, boolean result, boolean pinned,
                                   @Nullable Parser eatMore) {
    ErrorState state = getErrorState(builder);
    Frame frame = state.frames.peek();
    exit_section_(builder, level, marker, frame == null ? null : frame.elementType, result, pinned, eatMore);
  }

  /**
   * Closes a section opened with enter_section_(builder, level, ...). When the section succeeded (or was
   * pinned) and eatMore is given, the tokens eatMore accepts up to the end of input are wrapped into one
   * error element (this is how the root section reports trailing garbage).
   */
  public static void exit_section_(PsiBuilder builder, int level, PsiBuilder.Marker marker, @Nullable IElementType elementType,
                                   boolean result, boolean pinned, @Nullable Parser eatMore) {
    ErrorState state = getErrorState(builder);
    if (!state.frames.isEmpty()) state.frames.pop();
    if ((result || pinned) && eatMore != null && !builder.eof() && eatMore.parse(builder, level + 1)) {
      String message = state.message(builder);
      PsiBuilder.Marker error = builder.mark();
      while (!builder.eof() && eatMore.parse(builder, level + 1)) {
        builder.advanceLexer();
      }
      error.error(message);
    }
    if (!result && pinned && elementType != null) {
      builder.error(state.message(builder));
    }
    close(marker, elementType, result || pinned);
  }

  private static void close(PsiBuilder.Marker marker, @Nullable IElementType elementType, boolean result) {
    if (marker == null) return;
    if (!result) {
      marker.rollbackTo();
    } else if (elementType != null) {
      marker.done(elementType);
    } else {
      marker.drop();
    }
  }
}
