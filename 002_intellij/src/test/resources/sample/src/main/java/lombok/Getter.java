package lombok;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Lombok's annotation. "onMethod_" is declared so that the platform's
 * {@code @Getter(onMethod_ = @Override)} idiom resolves without the Lombok plugin.
 */
@Target({ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.SOURCE)
public @interface Getter {
	Override[] onMethod_() default {};
}
