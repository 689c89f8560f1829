// Stand-in for IntelliJ IDEA: shadow of the jar's PropertyPatternCondition, which has no constructor there; written from the plugin's calls.
package com.intellij.patterns;

import com.intellij.util.PairProcessor;
import com.intellij.util.ProcessingContext;

/** A condition that reads one property of the element and checks it against a value pattern. */
public abstract class PropertyPatternCondition<T, P> extends PatternConditionPlus<T, P> {

  public PropertyPatternCondition(String methodName, ElementPattern propertyPattern) {
    super(methodName, propertyPattern);
  }

  @Override
  public boolean processValues(T t, ProcessingContext context, PairProcessor<? super P, ? super ProcessingContext> processor) {
    return processor.process(getPropertyValue(t), context);
  }

  public abstract P getPropertyValue(Object o);
}
