/*
 * Provides a live-template macro that returns a comma plus a newline, or nothing, depending on the
 * JSON tokens next to the caret. It finds the nearest non-whitespace sibling before and after the
 * caret offset. It then compares their types with a comma and with the brace and bracket tokens of
 * throwaway elements built by JsonElementGenerator. It is offered only in JSON template contexts.
 */
package org.quanolin.intellij.community.macro

import com.intellij.codeInsight.template.Expression
import com.intellij.codeInsight.template.ExpressionContext
import com.intellij.codeInsight.template.Result
import com.intellij.codeInsight.template.TemplateContextType
import com.intellij.codeInsight.template.TextResult
import com.intellij.codeInsight.template.macro.MacroBase
import com.intellij.json.liveTemplates.JsonContextType
import com.intellij.json.psi.JsonArray
import com.intellij.json.psi.JsonElementGenerator
import com.intellij.json.psi.JsonValue
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.elementType
import com.intellij.psi.util.siblings

class PlatformJsonAddCommaMacro : MacroBase("platformJsonAddComma", "platformJsonAddComma()") {
    // Inserts a comma unless one is already adjacent or the position is at the start or end of an object or array
    override fun calculateResult(
        params: Array<Expression?>,
        context: ExpressionContext,
        quick: Boolean
    ): Result? {
        val startElement = context.psiElementAtStartOffset ?: return null
        val psiFile = startElement.containingFile ?: return null
        // Looks backward from the character just before the caret, so the token the caret follows
        // is the first candidate.
        val prevSibling = getSiblingElementType(psiFile.findElementAt(context.startOffset - 1), false)
        val nextSibling = getSiblingElementType(psiFile.findElementAt(context.startOffset), true)
        val generator = JsonElementGenerator(context.project)
        val comma = generator.createComma().elementType
        // A throwaway object and array are built only to read the token types of their first and
        // last children, the opening and closing braces and brackets.
        val jsonObject = generator.createObject("")
        val jsonArray = generator.createValue<JsonValue>("[]") as JsonArray
        // Example: with `"a": 1` before the caret and `"b"` after it, neither neighbour is a
        // comma, brace or bracket, so the result is ",\n". Right after `{` or right before `]`,
        // the result is "".
        return if (!(prevSibling == comma || prevSibling === jsonObject!!.firstChild.elementType || prevSibling ===
                    jsonArray.firstChild.elementType ||
                    nextSibling == comma || nextSibling === jsonObject.lastChild.elementType || nextSibling ===
                    jsonArray.lastChild.elementType)
        ) TextResult(",\n") else TextResult("")
    }

    override fun getDefaultValue(): String {
        return ""
    }

    /**
     * The element itself is included and counts first unless it is whitespace. Returns null when
     * the element is null or only whitespace remains in that direction.
     */
    private fun getSiblingElementType(element: PsiElement?, forward: Boolean): IElementType? {
        return if (element == null) null else element.siblings(
            forward,
            true
        )
            .filter { it !is PsiWhiteSpace }
            .map { it.elementType }
            .firstOrNull()
    }

    override fun isAcceptableInContext(context: TemplateContextType?): Boolean {
        return context is JsonContextType
    }
}
