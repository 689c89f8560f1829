// Stand-in for IntelliJ IDEA: the application service behind Query.transforming/filtering (the jar has only the
// abstract, package-private Queries), written from the plugin's calls.
package com.intellij.util;

import com.intellij.mock.MockApplication;

import java.util.Collection;
import java.util.function.Function;

public final class StandInQueries extends Queries {

  /** Registers the service unless the application has one already. */
  public static void register(MockApplication app) {
    if (app.getPicoContainer().getComponentAdapter(Queries.class.getName()) == null
        && app.getPicoContainer().getComponentAdapter(Queries.class) == null) {
      app.registerService(Queries.class, new StandInQueries());
    }
  }

  /** A query whose results are, in order, the outputs of the transformation for each result of {@code base}. */
  @Override
  protected <I, O> Query<O> transforming(Query<? extends I> base,
                                         Function<? super I, ? extends Collection<? extends O>> transformation) {
    return new AbstractQuery<O>() {
      @Override
      protected boolean processResults(Processor<? super O> consumer) {
        return delegateProcessResults(base, (I input) -> {
          for (O output : transformation.apply(input)) {
            if (!consumer.process(output)) return false;
          }
          return true;
        });
      }
    };
  }
}
