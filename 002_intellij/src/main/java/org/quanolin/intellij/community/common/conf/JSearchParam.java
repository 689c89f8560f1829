/*
 * Declares an empty configuration class in the same package as JScreen.
 */
package org.quanolin.intellij.community.common.conf;

public class JSearchParam {

}
