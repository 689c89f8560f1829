package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.util.TextRange;

import groovyjarjarantlr4.v4.runtime.misc.NotNull;

import org.jetbrains.annotations.Nullable;

public class TextRangeUtil {

	/**
	 * Returns the range shrunk by one character on each side.
	 */
	@Nullable
	public static TextRange getTextRangeWithoutBrunch(@NotNull TextRange textRange) {
		// For example, (3, 10) becomes (4, 9). A range shorter than 2 yields an end before its
		// start.
		return
				new TextRange(
						textRange.getStartOffset() + 1, textRange.getEndOffset() - 1
				);
	}

}
