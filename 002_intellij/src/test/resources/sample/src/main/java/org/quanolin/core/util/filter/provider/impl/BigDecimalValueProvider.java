/*
 * Implements the memberless ClassifyDataProvider interface and adds no members itself.
 */
package org.quanolin.core.util.filter.provider.impl;

import org.quanolin.core.util.filter.provider.ClassifyDataProvider;

public class BigDecimalValueProvider implements ClassifyDataProvider {
}
