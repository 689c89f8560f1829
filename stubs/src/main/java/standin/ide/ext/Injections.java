// Stand-in for IntelliJ IDEA: performs language injections from the registered LanguageInjectionContributors
// (plugin.xml "languageInjectionContributor"), for the stand-in InjectedLanguageManager to answer from.
package standin.ide.ext;

import com.intellij.lang.Language;
import com.intellij.lang.injection.general.Injection;
import com.intellij.lang.injection.general.LanguageInjectionContributor;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.ElementManipulator;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.LiteralTextEscaper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.impl.source.resolve.FileContextUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.ide.Plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * For a host ({@link PsiLanguageInjectionHost}) the first registered contributor of the host's language that answers
 * an {@link Injection} decides the injected language, prefix and suffix. The injected file is parsed from
 * prefix + the host's unescaped value + suffix, is kept on the host until the host's text changes, and knows its host:
 * {@link #hostOf(PsiElement)} for any element in it, and {@code getContext()} of the injected file.
 */
public final class Injections {
  public record Registered(String hostLanguageId, LanguageInjectionContributor contributor) {
  }

  /** One performed injection: the injected file and where its value part sits in the host and in the file. */
  public record Injected(PsiLanguageInjectionHost host, Injection injection, PsiFile file, String hostText,
                         TextRange rangeInHost, String prefix) {
  }

  private static final Key<Injected> INJECTED = Key.create("standin.injected.file");
  private static final Key<Injected> HOST_OF_FILE = Key.create("standin.injection.host");
  private static final List<Registered> REGISTERED = Collections.synchronizedList(new ArrayList<>());

  private Injections() {
  }

  /** Registers a contributor for the host language id of plugin.xml ("JAVA", "JSON"; null or "any" for all). */
  public static void register(@Nullable String hostLanguageId, @NotNull LanguageInjectionContributor contributor) {
    REGISTERED.add(new Registered(hostLanguageId == null || hostLanguageId.isEmpty() ? "any" : hostLanguageId, contributor));
  }

  public static @NotNull List<Registered> registered() {
    synchronized (REGISTERED) {
      return new ArrayList<>(REGISTERED);
    }
  }

  public static void clearRegistered() {
    REGISTERED.clear();
  }

  /** The injection the contributors give for the element, or null. */
  public static @Nullable Injection injectionFor(@NotNull PsiElement host) {
    Language hostLanguage = host.getLanguage();
    for (Registered registered : registered()) {
      if (!Plugin.appliesTo(registered.hostLanguageId(), hostLanguage)) {
        continue;
      }
      Injection injection = registered.contributor().getInjection(host);
      if (injection != null) {
        return injection;
      }
    }
    return null;
  }

  /** The injection performed on the host (cached until its text changes), or null when nothing is injected. */
  public static @Nullable Injected injected(@NotNull PsiElement element) {
    if (!(element instanceof PsiLanguageInjectionHost host) || !element.isValid() || !host.isValidHost()) {
      return null;
    }
    String hostText = host.getText();
    Injected cached = host.getUserData(INJECTED);
    Injection injection = injectionFor(host);
    if (injection == null) {
      host.putUserData(INJECTED, null);
      return null;
    }
    if (cached != null && cached.hostText().equals(hostText) && cached.file().isValid()
        && cached.injection().getInjectedLanguageId().equals(injection.getInjectedLanguageId())
        && cached.injection().getPrefix().equals(injection.getPrefix())
        && cached.injection().getSuffix().equals(injection.getSuffix())) {
      return cached;
    }
    Injected created = create(host, injection, hostText);
    host.putUserData(INJECTED, created);
    return created;
  }

  private static @Nullable Injected create(PsiLanguageInjectionHost host, Injection injection, String hostText) {
    TextRange valueRange = valueRange(host);
    StringBuilder value = new StringBuilder();
    LiteralTextEscaper<? extends PsiLanguageInjectionHost> escaper = host.createLiteralTextEscaper();
    if (!escaper.decode(valueRange, value)) {
      value.setLength(0);
      value.append(valueRange.substring(hostText));
    }
    String text = injection.getPrefix() + value + injection.getSuffix();
    Language language = injection.getInjectedLanguage();
    PsiFileFactory factory = PsiFileFactory.getInstance(host.getProject());
    PsiFile file = null;
    if (language != null) {
      file = factory.createFileFromText("injected." + language.getID().toLowerCase(), language, text, false, false);
    }
    if (file == null) {
      // no parser for the language: keep the injected text as plain text so the host is still findable
      file = factory.createFileFromText("injected." + injection.getInjectedLanguageId().toLowerCase() + ".txt",
          PlainTextLanguage.INSTANCE, text, false, false);
    }
    if (file == null) {
      return null;
    }
    Injected injected = new Injected(host, injection, file, hostText, valueRange, injection.getPrefix());
    file.putUserData(HOST_OF_FILE, injected);
    try {
      file.putUserData(FileContextUtil.INJECTED_IN_ELEMENT, SmartPointerManager.createPointer(host));
    } catch (RuntimeException ignored) {
      // no smart pointers in this environment: hostOf still answers
    }
    return injected;
  }

  private static TextRange valueRange(PsiLanguageInjectionHost host) {
    ElementManipulator<PsiLanguageInjectionHost> manipulator = ElementManipulators.getManipulator(host);
    if (manipulator != null) {
      return manipulator.getRangeInElement(host);
    }
    return host.createLiteralTextEscaper().getRelevantTextRange();
  }

  /** The files injected into the host: none or one. */
  public static @NotNull List<PsiFile> injectedFiles(@NotNull PsiElement host) {
    Injected injected = injected(host);
    return injected == null ? Collections.emptyList() : List.of(injected.file());
  }

  /** As InjectedLanguageManager.getInjectedPsiFiles: each injected file with its value range in the host, or null. */
  public static @Nullable List<Pair<PsiElement, TextRange>> injectedPsiFiles(@NotNull PsiElement host) {
    Injected injected = injected(host);
    return injected == null ? null : List.of(Pair.create(injected.file(), injected.rangeInHost()));
  }

  /** The host an injected element (or injected file) lives in, or null for an element that is not injected. */
  public static @Nullable PsiLanguageInjectionHost hostOf(@Nullable PsiElement injected) {
    Injected info = infoOf(injected);
    return info == null || !info.host().isValid() ? null : info.host();
  }

  /**
   * After a change of an injected file's PSI: as the IDE's injected document does, writes the file's value part (its
   * text without prefix and suffix) into the host through the host's manipulator, and keeps the file as the host's
   * injection (so the changed element stays injected and finds its host). Nothing happens when the value is unchanged.
   */
  public static void writeBack(@NotNull PsiFile file) {
    Injected info = file.getUserData(HOST_OF_FILE);
    if (info == null || !info.host().isValid()) {
      return;
    }
    String text = file.getText();
    String suffix = info.injection().getSuffix();
    if (!text.startsWith(info.prefix()) || !text.endsWith(suffix) || text.length() < info.prefix().length() + suffix.length()) {
      return;
    }
    String value = text.substring(info.prefix().length(), text.length() - suffix.length());
    PsiLanguageInjectionHost host = info.host();
    StringBuilder current = new StringBuilder();
    if (host.createLiteralTextEscaper().decode(info.rangeInHost(), current) && current.toString().equals(value)) {
      return;
    }
    ElementManipulator<PsiLanguageInjectionHost> manipulator = ElementManipulators.getManipulator(host);
    if (manipulator == null) {
      return;
    }
    PsiLanguageInjectionHost newHost = manipulator.handleContentChange(host, info.rangeInHost(), value);
    if (newHost == null || !newHost.isValid()) {
      return;
    }
    Injected moved = new Injected(newHost, info.injection(), file, newHost.getText(), valueRange(newHost), info.prefix());
    file.putUserData(HOST_OF_FILE, moved);
    newHost.putUserData(INJECTED, moved);
    try {
      file.putUserData(FileContextUtil.INJECTED_IN_ELEMENT, SmartPointerManager.createPointer(newHost));
    } catch (RuntimeException ignored) {
      // no smart pointers in this environment: hostOf still answers
    }
  }

  /** True for a file made by this class. */
  public static boolean isInjectedFile(@Nullable PsiFile file) {
    return file != null && file.getUserData(HOST_OF_FILE) != null;
  }

  /** Maps a range of an injected file to the host's file; the prefix and suffix map to the value's ends. */
  public static @Nullable TextRange injectedToHost(@NotNull PsiElement injected, @NotNull TextRange range) {
    Injected info = infoOf(injected);
    if (info == null) {
      return null;
    }
    int hostStart = info.host().getTextRange().getStartOffset() + info.rangeInHost().getStartOffset();
    int valueLength = info.rangeInHost().getLength();
    int start = Math.max(0, Math.min(valueLength, range.getStartOffset() - info.prefix().length()));
    int end = Math.max(start, Math.min(valueLength, range.getEndOffset() - info.prefix().length()));
    return new TextRange(hostStart + start, hostStart + end);
  }

  private static @Nullable Injected infoOf(@Nullable PsiElement injected) {
    if (injected == null) {
      return null;
    }
    PsiFile file = injected instanceof PsiFile ? (PsiFile) injected : injected.getContainingFile();
    return file == null ? null : file.getUserData(HOST_OF_FILE);
  }
}
