// Stand-in for IntelliJ IDEA: supplies dictionaries to the spell checker at run time, written from the plugin's calls.
package com.intellij.spellchecker.dictionary;

public interface RuntimeDictionaryProvider {
  Dictionary[] getDictionaries();
}
