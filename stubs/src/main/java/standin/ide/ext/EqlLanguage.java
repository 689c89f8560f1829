// Stand-in for IntelliJ IDEA: the "EQL" (JPA query) language of IDEA Ultimate, with a one-token parser.
package standin.ide.ext;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.DummyLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/** The whole query text is one EQL_TEXT token: enough for injected EQL files to exist and map back to their host. */
public final class EqlLanguage extends Language {
  public static final EqlLanguage INSTANCE = new EqlLanguage();
  public static final IElementType EQL_TEXT = new IElementType("EQL_TEXT", INSTANCE);
  public static final IFileElementType FILE = new IFileElementType("EQL_FILE", INSTANCE);

  private EqlLanguage() {
    super("EQL");
  }

  /** The file type of EQL files, so that EQL text gets parsed (a language without one counts as binary). */
  public static final class EqlFileType extends LanguageFileType {
    public static final EqlFileType INSTANCE = new EqlFileType();

    private EqlFileType() {
      super(EqlLanguage.INSTANCE);
    }

    @Override
    public @NotNull String getName() {
      return "EQL";
    }

    @Override
    public @NotNull String getDescription() {
      return "EQL (JPA query language)";
    }

    @Override
    public @NotNull String getDefaultExtension() {
      return "eql";
    }

    @Override
    public Icon getIcon() {
      return null;
    }
  }

  public static final class EqlFile extends PsiFileBase {
    public EqlFile(@NotNull FileViewProvider viewProvider) {
      super(viewProvider, INSTANCE);
    }

    @Override
    public @NotNull FileType getFileType() {
      return EqlFileType.INSTANCE;
    }

    @Override
    public String toString() {
      return "EqlFile:" + getName();
    }
  }

  public static final class EqlParserDefinition implements ParserDefinition {
    @Override
    public @NotNull Lexer createLexer(Project project) {
      return new DummyLexer(EQL_TEXT);
    }

    @Override
    public @NotNull PsiParser createParser(Project project) {
      return (root, builder) -> {
        PsiBuilder.Marker marker = builder.mark();
        while (!builder.eof()) {
          builder.advanceLexer();
        }
        marker.done(root);
        return builder.getTreeBuilt();
      };
    }

    @Override
    public @NotNull IFileElementType getFileNodeType() {
      return FILE;
    }

    @Override
    public @NotNull TokenSet getCommentTokens() {
      return TokenSet.EMPTY;
    }

    @Override
    public @NotNull TokenSet getStringLiteralElements() {
      return TokenSet.EMPTY;
    }

    @Override
    public @NotNull PsiElement createElement(ASTNode node) {
      return new LeafPsiElement(node.getElementType(), node.getText());
    }

    @Override
    public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
      return new EqlFile(viewProvider);
    }
  }
}
