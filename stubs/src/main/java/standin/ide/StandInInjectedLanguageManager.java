// Stand-in for IntelliJ IDEA: the injected-language manager. It keeps a registry of the files injected into each
// host; the injection support (Ext area) fills it through a computer asked on demand.
package standin.ide;

import com.intellij.injected.editor.DocumentWindow;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

/**
 * Caches, per host, the injected files that the registered computers return, and recomputes them
 * when the host's text differs from the cached text. A reverse map from each injected file to its
 * host serves the host lookups. Unlike IntelliJ, injections come only from computers added here,
 * never from injector extensions, and no injected documents are kept.
 */
public class StandInInjectedLanguageManager extends InjectedLanguageManager {
    /** Computes the injections of a host: pairs of (injected file, range of the injected text in the host). */
    public interface InjectionComputer extends Function<PsiLanguageInjectionHost, List<Pair<PsiElement, TextRange>>> {
    }

    private final Project project;
    private final Map<PsiLanguageInjectionHost, Entry> byHost = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<PsiFile, PsiLanguageInjectionHost> hostOf = Collections.synchronizedMap(new WeakHashMap<>());
    private final List<InjectionComputer> computers = new ArrayList<>();

    private static final class Entry {
        final String hostText;
        final List<Pair<PsiElement, TextRange>> injected;

        Entry(String hostText, List<Pair<PsiElement, TextRange>> injected) {
            this.hostText = hostText;
            this.injected = injected;
        }
    }

    public StandInInjectedLanguageManager(Project project) {
        this.project = project;
    }

    public static StandInInjectedLanguageManager getInstance(Project project) {
        return (StandInInjectedLanguageManager) InjectedLanguageManager.getInstance(project);
    }

    // ---- hook for the injection support ----

    /** Adds a computer asked for a host's injections when the registry has none (or the host's text changed). */
    public void addInjectionComputer(InjectionComputer computer) {
        synchronized (computers) {
            computers.add(computer);
        }
    }

    /** Forgets a host's injections. */
    private void clearInjections(PsiLanguageInjectionHost host) {
        Entry old = byHost.remove(host);
        if (old != null) for (Pair<PsiElement, TextRange> p : old.injected) hostOf.remove(p.first.getContainingFile());
    }

    // ---- InjectedLanguageManager ----

    @Override
    public List<Pair<PsiElement, TextRange>> getInjectedPsiFiles(PsiElement host) {
        if (!(host instanceof PsiLanguageInjectionHost) || !host.isValid()) return null;
        PsiLanguageInjectionHost h = (PsiLanguageInjectionHost) host;
        Entry e = byHost.get(h);
        String text = host.getText();
        if (e == null || !e.hostText.equals(text)) {
            List<Pair<PsiElement, TextRange>> found = new ArrayList<>();
            List<InjectionComputer> copy;
            synchronized (computers) {
                copy = new ArrayList<>(computers);
            }
            for (InjectionComputer c : copy) {
                List<Pair<PsiElement, TextRange>> r = c.apply(h);
                if (r != null) found.addAll(r);
            }
            if (e != null) clearInjections(h);
            e = new Entry(text, found);
            byHost.put(h, e);
            for (Pair<PsiElement, TextRange> p : found) {
                PsiFile f = p.first.getContainingFile();
                if (f != null) hostOf.put(f, h);
            }
        }
        return e.injected.isEmpty() ? null : Collections.unmodifiableList(e.injected);
    }

    @Override
    public PsiLanguageInjectionHost getInjectionHost(PsiElement injectedElement) {
        if (injectedElement == null) return null;
        PsiFile file = injectedElement instanceof PsiFile ? (PsiFile) injectedElement : injectedElement.getContainingFile();
        if (file == null) return null;
        PsiLanguageInjectionHost host = hostOf.get(file);
        if (host == null) host = hostOf.get(file.getOriginalFile());
        if (host == null && file.getContext() instanceof PsiLanguageInjectionHost) {
            host = (PsiLanguageInjectionHost) file.getContext();
        }
        return host;
    }

    @Override
    public TextRange injectedToHost(PsiElement injectedContext, TextRange injectedTextRange) {
        PsiLanguageInjectionHost host = getInjectionHost(injectedContext);
        if (host == null) return injectedTextRange;
        PsiFile file = injectedContext.getContainingFile();
        Entry e = byHost.get(host);
        if (e != null) {
            for (Pair<PsiElement, TextRange> p : e.injected) {
                if (p.first.getContainingFile() == file) {
                    // Maps by a plain shift of the host's start plus the injection's start,
                    // without the prefix, suffix and multi-fragment handling IntelliJ applies.
                    int shift = host.getTextRange().getStartOffset() + p.second.getStartOffset();
                    return injectedTextRange.shiftRight(shift);
                }
            }
        }
        return injectedTextRange.shiftRight(host.getTextRange().getStartOffset());
    }

    @Override
    public boolean isInjectedFragment(PsiFile injectedFile) {
        return getInjectionHost(injectedFile) != null;
    }

    @Override
    public boolean isInjectedViewProvider(FileViewProvider viewProvider) {
        for (PsiFile f : viewProvider.getAllFiles()) if (isInjectedFragment(f)) return true;
        return false;
    }

    @Override
    public PsiFile getTopLevelFile(PsiElement element) {
        if (element == null) return null;
        PsiLanguageInjectionHost host = getInjectionHost(element);
        if (host != null && host != element) return getTopLevelFile(host);
        return element instanceof PsiFile ? (PsiFile) element : element.getContainingFile();
    }

    @Override
    public List<DocumentWindow> getCachedInjectedDocumentsInRange(PsiFile hostPsiFile, TextRange range) {
        // Always empty here, so callers never see cached injected documents, unlike IntelliJ.
        return Collections.emptyList();
    }

    @Override
    public List<TextRange> getNonEditableFragments(DocumentWindow window) {
        return Collections.emptyList();
    }
}
