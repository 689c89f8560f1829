// Stand-in for IntelliJ IDEA: the bookkeeping of the stand-in's hand-written lexers (JSON, SQL): the buffer
// and the bounds and type of the current token; a subclass reads the next token in advance().
package standin.ide.lang;

import com.intellij.lexer.LexerBase;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public abstract class HandWrittenLexer extends LexerBase {
  protected CharSequence buffer = "";
  protected int bufferEnd;
  protected int tokenStart;
  protected int tokenEnd;
  protected IElementType tokenType;

  @Override
  public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
    this.buffer = buffer;
    this.bufferEnd = endOffset;
    this.tokenEnd = startOffset;
    advance();
  }

  @Override
  public int getState() {
    return 0;
  }

  @Override
  public IElementType getTokenType() {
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
  public @NotNull CharSequence getBufferSequence() {
    return buffer;
  }

  @Override
  public int getBufferEnd() {
    return bufferEnd;
  }
}
