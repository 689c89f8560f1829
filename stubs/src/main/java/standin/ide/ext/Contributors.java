// Stand-in for IntelliJ IDEA: registers PsiReferenceContributors (plugin.xml "psi.referenceContributor") with the core's registry.
package standin.ide.ext;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.ExtensionsArea;
import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProviderBean;
import com.intellij.psi.impl.source.resolve.reference.PsiReferenceContributorEP;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistryImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The core's ReferenceProvidersRegistryImpl asks its LanguageExtension "com.intellij.psi.referenceContributor"
 * for the contributors of an element's language (and of "any"), so that
 * {@code ReferenceProvidersRegistry.getReferencesFromProviders(element)} (called by PsiLiteralExpressionImpl and by
 * the JSON string literal's getReferences()) returns the references of every contributor whose pattern accepts the
 * element. This class adds contributor instances to that extension.
 */
public final class Contributors {
  public static final String CONTRIBUTOR_EP = "com.intellij.psi.referenceContributor";
  public static final String PROVIDER_EP = "com.intellij.psi.referenceProvider";

  public record Registered(String languageId, PsiReferenceContributor contributor) {
  }

  private static final List<Registered> REGISTERED = Collections.synchronizedList(new ArrayList<>());

  private Contributors() {
  }

  /** Registers the extension points the registry reads, if the environment has not. */
  public static void ensureExtensionPoints() {
    ExtensionsArea area = ApplicationManager.getApplication().getExtensionArea();
    if (!area.hasExtensionPoint(CONTRIBUTOR_EP)) {
      CoreApplicationEnvironment.registerApplicationExtensionPoint(new ExtensionPointName<>(CONTRIBUTOR_EP), PsiReferenceContributorEP.class);
    }
    if (!area.hasExtensionPoint(PROVIDER_EP)) {
      CoreApplicationEnvironment.registerApplicationExtensionPoint(new ExtensionPointName<>(PROVIDER_EP), PsiReferenceProviderBean.class);
    }
  }

  /**
   * Registers a contributor for a language id as plugin.xml gives it ("JAVA", "JSON"; null, "" or "any" for every
   * language). The language must be loaded already.
   */
  public static void register(@Nullable String languageId, @NotNull PsiReferenceContributor contributor) {
    Language language;
    if (languageId == null || languageId.isEmpty() || "any".equalsIgnoreCase(languageId)) {
      language = Language.ANY;
    } else {
      language = Language.findLanguageByID(languageId);
      if (language == null) {
        throw new IllegalArgumentException("No language with id '" + languageId + "' is loaded; load it before registering "
            + contributor.getClass().getName());
      }
    }
    register(language, contributor);
  }

  public static void register(@NotNull Language language, @NotNull PsiReferenceContributor contributor) {
    ensureExtensionPoints();
    contributorExtension().addExplicitExtension(language, contributor);
    REGISTERED.add(new Registered(language.getID(), contributor));
    // registrars are built once per language from the extension; drop them so the next lookup sees the new one
    ReferenceProvidersRegistry registry = ReferenceProvidersRegistry.getInstance();
    for (Language registeredLanguage : Language.getRegisteredLanguages()) {
      registry.unloadProvidersFor(registeredLanguage);
    }
  }

  public static @NotNull List<Registered> registered() {
    synchronized (REGISTERED) {
      return new ArrayList<>(REGISTERED);
    }
  }

  @SuppressWarnings("unchecked")
  private static LanguageExtension<PsiReferenceContributor> contributorExtension() {
    try {
      Field field = ReferenceProvidersRegistryImpl.class.getDeclaredField("CONTRIBUTOR_EXTENSION");
      field.setAccessible(true);
      return (LanguageExtension<PsiReferenceContributor>) field.get(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot reach the core's reference contributor extension", e);
    }
  }
}
