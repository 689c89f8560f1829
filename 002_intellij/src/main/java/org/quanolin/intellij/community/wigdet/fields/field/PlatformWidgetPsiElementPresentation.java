/*
 * Produces display text for PSI elements shown as navigation targets. JSON string literals and
 * properties are described by their enclosing named element and containing file. Every other
 * element falls back to SymbolPresentationUtil.
 */
package org.quanolin.intellij.community.wigdet.fields.field;

import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.presentation.java.SymbolPresentationUtil;
import com.intellij.psi.util.PsiTreeUtil;

import lombok.experimental.UtilityClass;

@UtilityClass
public class PlatformWidgetPsiElementPresentation {

    /**
     * Asks for icons decorated with the element's visibility marker.
     */
    public final int ICON_FLAGS = Iconable.ICON_FLAG_VISIBILITY;

    public String getElementText(PsiElement queryElement) {
        if (queryElement instanceof JsonStringLiteral || queryElement instanceof JsonProperty) {
            // Takes the nearest named ancestor so the text shows the surrounding entry, not just
            // the bare literal.
            PsiNamedElement namedPsiElement = PsiTreeUtil.getParentOfType(queryElement, PsiNamedElement.class);
            if (namedPsiElement != null) {
                Document document = PsiDocumentManager.getInstance(queryElement.getProject()).getDocument(
                        queryElement.getContainingFile());
                // Document line numbers start at zero, so a literal on the fourth line gives "3 "
                // followed by the named element's text. Without a document the prefix is dropped.
                return (document != null ? document.getLineNumber(queryElement.getTextOffset()) + " " : "") + namedPsiElement.getText();
            }
        }
        // Also reached by JSON elements that have no named ancestor.
        return SymbolPresentationUtil.getSymbolPresentableText(queryElement);
    }

    public String getContainerText(PsiElement queryElement) {
        if (queryElement instanceof JsonStringLiteral || queryElement instanceof JsonProperty) {
            // For JSON targets the container is just the file name, not a path.
            return queryElement.getContainingFile().getName();
        }
        return SymbolPresentationUtil.getSymbolContainerText(queryElement);
    }

}
