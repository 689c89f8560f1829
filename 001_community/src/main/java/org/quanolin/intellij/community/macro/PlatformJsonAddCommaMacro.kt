/*
 * A JSON live template macro that evaluates to a comma plus newline when one is needed at the
 * template position, and to an empty string otherwise. It finds the nearest non-whitespace tokens
 * before and after the start offset. It then compares their types with the comma, brace and
 * bracket tokens taken from freshly generated JSON elements. The result is null when there is no
 * PSI element or file at the start offset.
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
import com.intellij.json.psi.JsonObject
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.elementType
import com.intellij.psi.util.siblings

/**
 * Registered as platformJsonAddComma and written in templates as platformJsonAddComma().
 */
class PlatformJsonAddCommaMacro : MacroBase("platformJsonAddComma", "platformJsonAddComma()") {
    override fun calculateResult(
        params: Array<Expression>,
        context: ExpressionContext,
        quick: Boolean
    ): Result? =
        context
            .psiElementAtStartOffset
            ?.containingFile
            ?.let { jsonPsiFile ->
                val previousType = getSiblingElementType(jsonPsiFile.findElementAt(context.startOffset - 1), false)
                // The backward search starts one character before the offset and the forward
                // search starts at it, so the two sides are looked up independently.
                val currentType = getSiblingElementType(jsonPsiFile.findElementAt(context.startOffset), true)
                val generator = JsonElementGenerator(context.project)
                // Token types are read from generated PSI. The object's first and last children
                // give the opening and closing brace types, and the array's give the bracket
                // types.
                val commaType = generator.createComma().elementType
                val commasGroup: JsonObject = generator.createObject("")
                val commasArray: JsonArray = generator.createValue("[]") as JsonArray
                // Add a comma only when neither neighbour is already a comma or a container bracket
                if (previousType != commaType &&
                    previousType != commasGroup.firstChild?.elementType &&
                    previousType != commasArray.firstChild?.elementType &&
                    currentType != commaType &&
                    currentType != commasGroup.lastChild?.elementType &&
                    currentType != commasArray.lastChild?.elementType
                ) {
                    // For example, after "a": 1 with "b" next, neither neighbour is a comma or a
                    // bracket, so the comma is inserted; directly after { nothing is added.
                    TextResult(",\n")
                } else {
                    TextResult("")
                }
            }

    override fun getDefaultValue(): String = ""

    private fun getSiblingElementType(
        element: PsiElement?,
        forward: Boolean
    ): IElementType? =
        element?.run {
            // withSelf is true, so a non-whitespace element is its own answer. A null element
            // gives a null type, which matches none of the checks above.
            siblings(forward, true)
                .filter { sibling -> sibling !is PsiWhiteSpace }
                .firstOrNull()
                ?.elementType
        }

    /**
     * Restricts the macro to JSON live template contexts.
     */
    override fun isAcceptableInContext(context: TemplateContextType?): Boolean = context is JsonContextType
}
