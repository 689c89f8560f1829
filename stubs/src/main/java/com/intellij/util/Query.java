// Stand-in for IntelliJ IDEA: shadow of the jar's Query interface (all its members kept) plus allowParallelProcessing, written from the plugin's calls.
package com.intellij.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;

public interface Query<Result> extends Iterable<Result> {

  Collection<Result> findAll();

  Result findFirst();

  boolean forEach(Processor<? super Result> consumer);

  /** Each result is replaced by the results the transformation gives for it. */
  default <R> Query<R> transforming(Function<? super Result, ? extends Collection<? extends R>> transformation) {
    return Queries.getInstance().transforming(this, transformation);
  }

  /** Only the results that pass the predicate. */
  default Query<Result> filtering(Predicate<? super Result> predicate) {
    return transforming(value -> predicate.test(value) ? Collections.singletonList(value) : Collections.emptyList());
  }

  @Override
  default Iterator<Result> iterator() {
    return findAll().iterator();
  }

  /**
   * Lets the query hand its results to the processor from several threads. The stand-in queries
   * run sequentially, which every caller must accept anyway, so the query itself is returned.
   */
  default Query<Result> allowParallelProcessing() {
    return this;
  }
}
