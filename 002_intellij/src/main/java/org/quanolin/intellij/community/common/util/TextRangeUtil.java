/*
 * Shrinks a text range by one character at each end, for example 10–20 becomes 11–19.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextRangeUtil {

    @Nullable
    public static TextRange getTextRangeWithoutBrunch(@NotNull TextRange textRange) {
        // The input range needs to be at least two characters long.
        return new TextRange(textRange.getStartOffset() + 1, textRange.getEndOffset() - 1);
    }

}
