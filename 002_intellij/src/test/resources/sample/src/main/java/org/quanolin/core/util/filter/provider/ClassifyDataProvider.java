package org.quanolin.core.util.filter.provider;

/**
 * Turns a filter value into a query condition.
 */
public interface ClassifyDataProvider {
}
