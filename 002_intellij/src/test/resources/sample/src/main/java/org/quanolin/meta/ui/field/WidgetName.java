package org.quanolin.meta.ui.field;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parameter whose value is the name of a widget.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.SOURCE)
public @interface WidgetName {

	WidgetTypeFamily typeFamily() default WidgetTypeFamily.ANY;
}
