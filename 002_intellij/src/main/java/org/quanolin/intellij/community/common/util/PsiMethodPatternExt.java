/*
 * Adds a condition to the PSI method pattern that passes a method's return type, and then the
 * return types of its super methods, to the condition's value processor. The static factory
 * returns a fresh instance, so chains start from this subclass.
 */
package org.quanolin.intellij.community.common.util;

import com.intellij.openapi.util.Ref;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternConditionPlus;
import com.intellij.patterns.PsiMethodPattern;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.searches.SuperMethodsSearch;
import com.intellij.psi.util.MethodSignatureBackedByPsiMethod;
import com.intellij.util.PairProcessor;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class PsiMethodPatternExt extends PsiMethodPattern {

  public static PsiMethodPatternExt psiMethod() {
    return new PsiMethodPatternExt();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public @NotNull PsiMethodPattern withReturnedType(ElementPattern<? extends PsiType> pattern) {
    return with(
        new PatternConditionPlus<PsiMethod, PsiType>("definedInClass", (ElementPattern) pattern) {
          @Override
          public boolean processValues(PsiMethod t, ProcessingContext context,
              PairProcessor<? super PsiType, ? super ProcessingContext> processor) {
            if (!processor.process(t.getReturnType(), context)) {
              return false;
            }
            // A mutable holder is needed because the search callback lambda cannot assign a local
            // variable. It stays true when no super method is found.
            Ref<Boolean> result = Ref.create(true);
            // return types of all super methods must match as well
            SuperMethodsSearch.search(t, null, true, false)
                .forEach((MethodSignatureBackedByPsiMethod superMethod) -> {
                  // A false answer from the processor clears the flag and also ends the
                  // super-method search early.
                  if (!processor.process(superMethod.getMethod().getReturnType(), context)) {
                    result.set(false);
                    return false;
                  }
                  return true;
                });
            return result.get();
          }
        });
  }
}
