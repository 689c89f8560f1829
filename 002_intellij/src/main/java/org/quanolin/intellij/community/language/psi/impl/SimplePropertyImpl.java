package org.quanolin.intellij.community.language.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;

import org.quanolin.intellij.community.language.SimpleNamedElement;
import org.quanolin.intellij.community.language.psi.SimpleElementFactory;
import org.quanolin.intellij.community.language.psi.SimpleTypes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of a property. An injected name parses as a property made of a lone KEY, so the key is the
 * name, and replacing the KEY token renames it.
 */
public class SimplePropertyImpl extends ASTWrapperPsiElement implements SimpleNamedElement {

    public SimplePropertyImpl(@NotNull ASTNode node) {
        super(node);
    }

    /**
     * Null for a property that has only a separator and a value.
     */
    @Override
    public @Nullable String getName() {
        ASTNode keyNode = getNode().findChildByType(SimpleTypes.KEY);
        return keyNode != null ? keyNode.getText() : null;
    }

    /**
     * The KEY token is swapped for the KEY of a property parsed from the new name. Inside an
     * injection the change goes through the injected document, which writes it into the host
     * literal. A property without a key is left as it is.
     */
    @Override
    public PsiElement setName(@NotNull String newName) throws IncorrectOperationException {
        ASTNode keyNode = getNode().findChildByType(SimpleTypes.KEY);
        if (keyNode != null) {
            SimplePropertyImpl property = SimpleElementFactory.createProperty(getProject(), newName);
            ASTNode newKeyNode = property.getNode().findChildByType(SimpleTypes.KEY);
            getNode().replaceChild(keyNode, newKeyNode);
        }
        return this;
    }

    @Override
    public @Nullable PsiElement getNameIdentifier() {
        ASTNode keyNode = getNode().findChildByType(SimpleTypes.KEY);
        return keyNode != null ? keyNode.getPsi() : null;
    }

}
