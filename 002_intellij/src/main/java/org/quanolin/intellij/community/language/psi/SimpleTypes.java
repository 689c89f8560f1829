package org.quanolin.intellij.community.language.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.quanolin.intellij.community.language.psi.impl.SimplePropertyImpl;

/**
 * Element and token types of the grammar that SimpleParser implements:
 * simpleFile ::= (property | COMMENT | CRLF)*, property ::= (KEY? SEPARATOR VALUE?) | KEY.
 */
public interface SimpleTypes {

    IElementType PROPERTY = new SimpleElementType("PROPERTY");

    IElementType COMMENT = new SimpleTokenType("COMMENT");
    IElementType CRLF = new SimpleTokenType("CRLF");
    IElementType KEY = new SimpleTokenType("KEY");
    IElementType SEPARATOR = new SimpleTokenType("SEPARATOR");
    IElementType VALUE = new SimpleTokenType("VALUE");

    class Factory {

        /**
         * PROPERTY is the only composite type the parser builds, so any other node type is an
         * error.
         */
        public static PsiElement createElement(ASTNode node) {
            IElementType type = node.getElementType();
            if (type == PROPERTY) {
                return new SimplePropertyImpl(node);
            }
            throw new AssertionError("Unknown element type: " + type);
        }
    }

}
