/*
 * Binds each lexer token type, such as KEY or VALUE, to SimpleLanguage and prefixes its printed
 * name.
 */
package org.quanolin.intellij.community.language.psi;

import com.intellij.psi.tree.IElementType;

import org.quanolin.intellij.community.language.SimpleLanguage;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Token type of SimpleLanguage, as returned by SimpleLexer.
 */
public class SimpleTokenType extends IElementType {

    public SimpleTokenType(@NotNull @NonNls String debugName) {
        super(debugName, SimpleLanguage.INSTANCE);
    }

    @Override
    public String toString() {
        // The inherited toString gives the debug name, so KEY prints as SimpleTokenType.KEY.
        return "SimpleTokenType." + super.toString();
    }

}
