package org.quanolin.intellij.community.language;

import com.intellij.psi.PsiNameIdentifierOwner;

/**
 * An injected name: the target that references to widget, view, screen, SQL BC and action names
 * resolve to, and the element that rename renames. Its name is the text of its KEY token.
 */
public interface SimpleNamedElement extends PsiNameIdentifierOwner {
}
