package org.quanolin.intellij.community.language.parser;

import com.intellij.lang.parser.GeneratedParserUtilBase;

/**
 * Parser utilities for the generated SimpleParser. All it uses is inherited from
 * GeneratedParserUtilBase.
 */
public class SimpleParserUtil extends GeneratedParserUtilBase {
}
