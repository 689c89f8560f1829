// Stand-in for IntelliJ IDEA: asks the runtime dictionaries whether a word is spelled right, as the spell checker does.
package standin.ide.ext;

import com.intellij.spellchecker.dictionary.Dictionary;
import com.intellij.spellchecker.dictionary.RuntimeDictionaryProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class Spelling {
  private Spelling() {
  }

  /** TRUE/FALSE from the first dictionary that knows the word, null if none does. */
  public static @Nullable Boolean isKnown(@NotNull List<? extends RuntimeDictionaryProvider> providers, @NotNull String word) {
    for (RuntimeDictionaryProvider provider : providers) {
      Dictionary[] dictionaries = provider.getDictionaries();
      if (dictionaries == null) {
        continue;
      }
      for (Dictionary dictionary : dictionaries) {
        Boolean known = dictionary.contains(word);
        if (known != null) {
          return known;
        }
      }
    }
    return null;
  }
}
