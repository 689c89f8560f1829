package org.quanolin.intellij.community.language;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import org.quanolin.intellij.community.language.psi.SimpleTypes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lexer of SimpleLanguage, a properties-like text: "key = value" lines and "#" or "!" comment
 * lines. A key runs to the separator or to the end of the line, so a plain name such as
 * "myWidget", "cancel-create" or "my widget" is a single KEY token.
 */
public class SimpleLexer extends LexerBase {

    /**
     * At the start of a line, where a comment may begin.
     */
    private static final int LINE_START = 0;
    /**
     * After a key or a value on the current line.
     */
    private static final int IN_LINE = 1;
    /**
     * After a separator, where the rest of the line is the value.
     */
    private static final int WAITING_VALUE = 2;

    private CharSequence buffer;
    private int bufferEnd;
    private int state;
    private int tokenState;
    private int tokenStart;
    private int tokenEnd;
    private IElementType tokenType;

    @Override
    public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
        this.buffer = buffer;
        this.bufferEnd = endOffset;
        this.state = initialState;
        this.tokenEnd = startOffset;
        advance();
    }

    /**
     * The state the current token started in, so that relexing can resume from its start.
     */
    @Override
    public int getState() {
        return tokenState;
    }

    @Override
    public @Nullable IElementType getTokenType() {
        return tokenType;
    }

    @Override
    public int getTokenStart() {
        return tokenStart;
    }

    @Override
    public int getTokenEnd() {
        return tokenEnd;
    }

    @Override
    public void advance() {
        tokenStart = tokenEnd;
        tokenState = state;
        if (tokenStart >= bufferEnd) {
            tokenType = null;
            return;
        }
        int i = tokenStart;
        char c = buffer.charAt(i);
        if (isLineBreak(c)) {
            while (i < bufferEnd && isLineBreak(buffer.charAt(i))) {
                i++;
            }
            tokenType = SimpleTypes.CRLF;
            state = LINE_START;
        } else if (isWhiteSpace(c)) {
            while (i < bufferEnd && isWhiteSpace(buffer.charAt(i))) {
                i++;
            }
            tokenType = TokenType.WHITE_SPACE;
        } else if (state == WAITING_VALUE) {
            i = lineEnd(i);
            tokenType = SimpleTypes.VALUE;
            state = IN_LINE;
        } else if (state == LINE_START && (c == '#' || c == '!')) {
            i = lineEnd(i);
            tokenType = SimpleTypes.COMMENT;
            state = IN_LINE;
        } else if (isSeparator(c)) {
            i++;
            tokenType = SimpleTypes.SEPARATOR;
            state = WAITING_VALUE;
        } else {
            while (i < bufferEnd && !isLineBreak(buffer.charAt(i)) && !isSeparator(buffer.charAt(i))) {
                i++;
            }
            // Spaces inside a key belong to it, trailing ones before a separator or the line end
            // do not.
            while (isWhiteSpace(buffer.charAt(i - 1))) {
                i--;
            }
            tokenType = SimpleTypes.KEY;
            state = IN_LINE;
        }
        tokenEnd = i;
    }

    @Override
    public @NotNull CharSequence getBufferSequence() {
        return buffer;
    }

    @Override
    public int getBufferEnd() {
        return bufferEnd;
    }

    private int lineEnd(int from) {
        int i = from;
        while (i < bufferEnd && !isLineBreak(buffer.charAt(i))) {
            i++;
        }
        return i;
    }

    private static boolean isLineBreak(char c) {
        return c == '\n' || c == '\r';
    }

    private static boolean isWhiteSpace(char c) {
        return c == ' ' || c == '\t' || c == '\f';
    }

    private static boolean isSeparator(char c) {
        return c == '=' || c == ':';
    }

}
