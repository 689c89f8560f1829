package org.quanolin.core.util.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import org.quanolin.core.util.filter.provider.ClassifyDataProvider;
import org.quanolin.core.util.filter.provider.impl.StringValueProvider;

/**
 * Filtering of a DTO field. {@code name} is the path to the entity field, dot-separated
 * (e.g. "manager.name"); empty means the DTO field's own name.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SearchParameter {

	String name() default "";

	Class<? extends ClassifyDataProvider> provider() default StringValueProvider.class;
}
