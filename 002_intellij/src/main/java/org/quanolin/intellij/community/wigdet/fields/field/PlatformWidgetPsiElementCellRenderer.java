/*
 * Renders rows in the navigation popup for elements found by the field line marker. For a JSON
 * string literal or property, the row reads as a zero-based document line number followed by the
 * text of the enclosing named element, and the container column shows the file name. Any other
 * element uses the standard symbol presentation for its text and container.
 */
package org.quanolin.intellij.community.wigdet.fields.field;

import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.presentation.java.SymbolPresentationUtil;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.Nullable;

public class PlatformWidgetPsiElementCellRenderer extends PsiElementListCellRenderer<PsiElement> {

	/**
	 * Requests the visibility overlay on element icons in the list.
	 */
	protected int getIconFlags() {
		return Iconable.ICON_FLAG_VISIBILITY;
	}

	public String getElementText(final PsiElement element) {
		if (element instanceof JsonStringLiteral) {
			@Nullable PsiNamedElement namedElement = PsiTreeUtil.getParentOfType(
					element,
					PsiNamedElement.class
			);
			if (namedElement != null) {
				Document document = PsiDocumentManager.getInstance(element.getProject()).getDocument(
						element.getContainingFile()
				);
				return ((document != null) ? (document.getLineNumber(element.getTextOffset()) + " ") : "")
						+ namedElement.getText();
			}
		}

		// getParentOfType is strict here, so for a property the text comes from the nearest named
		// ancestor above it, not from the property itself.
		if (element instanceof JsonProperty) {
			@Nullable PsiNamedElement namedElement = PsiTreeUtil.getParentOfType(
					element,
					PsiNamedElement.class
			);
			if (namedElement != null) {
				Document document = PsiDocumentManager.getInstance(element.getProject()).getDocument(
						element.getContainingFile()
				);
				return ((document != null) ? (document.getLineNumber(element.getTextOffset()) + " ") : "")
						+ namedElement.getText();
			}
		}

		// Reached for non-JSON elements and for JSON elements with no named ancestor.
		return SymbolPresentationUtil.getSymbolPresentableText(element);
	}

	/**
	 * JSON elements show only their file name as the container; all other elements use the
	 * standard container text.
	 */
	public String getContainerText(final PsiElement element, final String name) {
		if (element instanceof JsonStringLiteral) {
			return element.getContainingFile().getName();
		}
		if (element instanceof JsonProperty) {
			return element.getContainingFile().getName();
		}

		return SymbolPresentationUtil.getSymbolContainerText(element);
	}

}
