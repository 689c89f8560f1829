/*
 * Binds each composite node type, such as PROPERTY in SimpleTypes, to SimpleLanguage under its
 * debug name.
 */
package org.quanolin.intellij.community.language.psi;

import com.intellij.psi.tree.IElementType;

import org.quanolin.intellij.community.language.SimpleLanguage;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Composite element type of SimpleLanguage, as built by SimpleParser.
 */
public class SimpleElementType extends IElementType {

    public SimpleElementType(@NotNull @NonNls String debugName) {
        // Nodes of this type report SimpleLanguage as their language.
        super(debugName, SimpleLanguage.INSTANCE);
    }

}
