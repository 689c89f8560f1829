/*
 * Supplies quick documentation and hover popups for the field-type property in widget JSON files.
 * generateDoc checks that the element is a JSON property whose name element matches the pattern in
 * Holder, takes the property's value when it is a string literal, and passes that value with the
 * file path to renderFullDoc. renderFullDoc builds the HTML popup: a definition header, a content
 * block and a table of type, file and comment rows. Elements that do not match get null, so other
 * providers can answer.
 */
package org.quanolin.intellij.community.wigdet.fields.field;

import com.intellij.codeInsight.documentation.DocumentationManagerProtocol;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.lang.documentation.AbstractDocumentationProvider;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.presentation.java.SymbolPresentationUtil;
import com.intellij.util.Url;

import java.util.List;

import org.quanolin.intellij.community.common.conf.JWidget;
import org.quanolin.intellij.community.common.util.Common;
import org.quanolin.intellij.community.common.util.JsonFacade;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.builtInWebServer.BuiltInWebBrowserUrlProviderKt;

public class WidgetFieldTypeDocumentationProvider extends AbstractDocumentationProvider {

	/**
	 * Wraps the label in code tags and prefixes refText with the PSI element protocol, so a click
	 * is resolved inside the documentation popup.
	 */
	private static HtmlChunk createLink(String refText, @Nls String label) {
		HtmlChunk text = HtmlChunk.text(label).wrapWith("code");
		String link = DocumentationManagerProtocol.PSI_ELEMENT_PROTOCOL + refText;
		return HtmlChunk.link(link, text);
	}

	@Nullable
	@Override
	public String generateHoverDoc(@NotNull PsiElement element, @Nullable PsiElement originalElement) {
		// Hover popups show the same content as the full documentation.
		return generateDoc(element, originalElement);
	}

	@Nullable
	@Override
	public String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
		// The pattern is tested against the property's name element, not its value, so the
		// property is recognised by its key.
		if (element instanceof JsonProperty && Holder.FIELDS_FIELD_TYPE_REF_PATTERN.accepts(
				((JsonProperty) element).getNameElement()
		)) {
			// The field type is the property's value; it is used only when it is a string literal.
			JsonStringLiteral fieldType = ((JsonProperty) element).getValue() instanceof JsonStringLiteral
					? (JsonStringLiteral) ((JsonProperty) element).getValue() : null;
			String file = SymbolPresentationUtil.getFilePathPresentation(element.getContainingFile());
			String docComment = "go field type documentation";
			// Takes the first built-in web server URL for the file, or null when the list is
			// empty.
			String builtInServerUrl = BuiltInWebBrowserUrlProviderKt.getBuiltInServerUrls(
					element.getContainingFile().getVirtualFile(),
					element.getProject(),
					null
			).stream().map(Url::toExternalForm).findFirst().orElse(null);
			return renderFullDoc(JsonFacade.safeGetValueAsString(fieldType), file, docComment, builtInServerUrl);
		}
		return null;
	}

	/**
	 * Each piece is appended to one builder in order: header with the field type, a content block
	 * repeating it, then the three section rows.
	 */
	private String renderFullDoc(String fieldType, String file, String docComment, @Nullable String url) {
		StringBuilder sb = new StringBuilder();
		sb.append("<div class='definition'><pre>");
		sb.append("field type ").append(fieldType);
		sb.append(" <a href=\"http://localhost:8000/widget/fields/field/input/input/\">Platform doc</a> ");
		sb.append("</pre></div>");

		sb.append("<div class='content'>").append(fieldType).append("</div>");

		sb.append("<table class='sections'>");
		addKeyValueSection("Type:", fieldType, sb);
		addKeyValueSection("File:", file, sb);
		addKeyValueSection("Comment:", docComment, sb);
		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * Appends one table row holding a key cell and a value cell to the caller's builder, so rows
	 * appear in the order of the calls.
	 */
	private void addKeyValueSection(String key, String value, StringBuilder sb) {
		sb.append("<tr><td valign='top' class='section'><p>");
		sb.append(key);
		sb.append("</td><td valign='top'>");
		sb.append("<p>");
		sb.append(value);
		sb.append("</td>");
	}

	/**
	 * The pattern lives in a nested class, so it is built only when Holder is first used, not when
	 * the provider class loads.
	 */
	public static class Holder {

		/**
		 * Built from the name of JWidget.FIELDS_FIELD_TYPE and the .widget.json suffix.
		 */
		public static final PsiElementPattern.Capture<JsonStringLiteral> FIELDS_FIELD_TYPE_REF_PATTERN =
				Common.createPropertyNamePattern(
						List.of(JWidget.FIELDS_FIELD_TYPE.getName()),
						".widget.json"
				);

	}

}
