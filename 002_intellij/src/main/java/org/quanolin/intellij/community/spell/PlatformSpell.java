/*
 * Supplies the IDE spell checker with a runtime dictionary of platform name spellings, so that
 * these names are not reported as typos. The words come from the second dot-separated segment of
 * two package-like strings, each expanded into camel, underscore and hyphen case variants. The
 * word set is built again on every call, with nothing cached.
 */
package org.quanolin.intellij.community.spell;

import static com.google.common.base.CaseFormat.LOWER_CAMEL;
import static com.google.common.base.CaseFormat.LOWER_HYPHEN;
import static com.google.common.base.CaseFormat.LOWER_UNDERSCORE;
import static com.google.common.base.CaseFormat.UPPER_CAMEL;
import static com.google.common.base.CaseFormat.UPPER_UNDERSCORE;

import com.intellij.spellchecker.dictionary.Dictionary;
import com.intellij.spellchecker.dictionary.RuntimeDictionaryProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.quanolin.intellij.community.common.Cache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PlatformSpell implements Dictionary {

    @Override
    public @NotNull String getName() {
        return "Platform name variants";
    }

    @Override
    public @Nullable Boolean contains(@NotNull String word) {
        // Each check rebuilds the whole word set, and the match is exact and case-sensitive.
        return getWords().contains(word);
    }

    @Override
    public @NotNull Set<String> getWords() {
        Set<String> result = new HashSet<>();
        // Takes the second dot-separated segment, so the constant must contain a dot. For example,
        // "org.quanolin" gives "quanolin".
        String platform1 = Cache.PLATFORM_1.split("\\.")[1];
        // The same segment extraction is applied to a fixed literal, so the literal's variants are
        // always present.
        String platform2 = "org.quanolin".split("\\.")[1];
        result.addAll(getVariants(platform1));
        result.addAll(getVariants(platform2));
        return result;
    }

    /**
     * The input is read as lowerCamel. For example, myPlatform gives MyPlatform, my_platform,
     * MY_PLATFORM and my-platform, while a single lowercase word such as quanolin yields only
     * quanolin, Quanolin and QUANOLIN, because the set removes duplicates.
     */
    private Set<String> getVariants(String platform1) {
        Set<String> result = new HashSet<>();
        result.add(platform1);
        result.add(LOWER_CAMEL.to(UPPER_CAMEL, platform1));
        result.add(LOWER_CAMEL.to(LOWER_UNDERSCORE, platform1));
        result.add(LOWER_CAMEL.to(UPPER_UNDERSCORE, platform1));
        result.add(LOWER_CAMEL.to(LOWER_HYPHEN, platform1));
        result.add(LOWER_CAMEL.to(UPPER_CAMEL, platform1));
        return result;
    }

    public static class PlatformSpellProvider implements RuntimeDictionaryProvider {

        @Override
        public Dictionary[] getDictionaries() {
            // Each call returns a new array holding one new dictionary instance.
            return List.of(
                    new PlatformSpell()
            ).toArray(new PlatformSpell[0]);
        }

    }

}
