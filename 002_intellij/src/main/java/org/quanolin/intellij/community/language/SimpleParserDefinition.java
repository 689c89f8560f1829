/*
 * Hands the platform a new SimpleLexer and SimpleParser on each request, one shared root type for
 * Simple files, and the PSI for parsed nodes: SimplePropertyImpl for PROPERTY nodes through
 * SimpleTypes.Factory, and SimpleFile for the root.
 */
package org.quanolin.intellij.community.language;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import org.quanolin.intellij.community.language.parser.SimpleParser;
import org.quanolin.intellij.community.language.psi.SimpleTypes;
import org.jetbrains.annotations.NotNull;

/**
 * Ties SimpleLexer, SimpleParser and the Simple PSI together for SimpleLanguage. Registered in
 * plugin.xml as lang.parserDefinition for the language "Simple".
 */
public class SimpleParserDefinition implements ParserDefinition {

    /**
     * Static, so every Simple file tree has the same root element type instance.
     */
    private static final IFileElementType FILE = new IFileElementType(SimpleLanguage.INSTANCE);

    @Override
    public @NotNull Lexer createLexer(Project project) {
        // A new lexer each time, since SimpleLexer keeps its position and state in fields.
        return new SimpleLexer();
    }

    @Override
    public @NotNull PsiParser createParser(Project project) {
        return new SimpleParser();
    }

    @Override
    public @NotNull IFileElementType getFileNodeType() {
        return FILE;
    }

    @Override
    public @NotNull TokenSet getCommentTokens() {
        // COMMENT covers the lines that SimpleLexer sees starting with # or ! at a line start.
        return TokenSet.create(SimpleTypes.COMMENT);
    }

    @Override
    public @NotNull TokenSet getStringLiteralElements() {
        return TokenSet.EMPTY;
    }

    @Override
    public @NotNull PsiElement createElement(ASTNode node) {
        // Any node type other than PROPERTY ends in an AssertionError.
        return SimpleTypes.Factory.createElement(node);
    }

    @Override
    public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
        return new SimpleFile(viewProvider);
    }

}
