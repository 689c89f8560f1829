// Stand-in for IntelliJ IDEA: the IDE's start. Loads the plugin from plugin.xml, opens a project folder and runs
// one command the way the user would trigger it, printing what the user would see.
package standin.ide;

import com.intellij.codeInsight.daemon.ImplicitUsageProvider;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.codeInsight.hints.InlayInfo;
import com.intellij.codeInsight.hints.InlayParameterHintsProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.TemplateActionContext;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateSettings;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptor;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.Language;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ThreeState;
import io.netty.handler.codec.http.FullHttpResponse;
import standin.ide.ext.BuiltInServer;
import standin.ide.ext.Completions;
import standin.ide.ext.Hints;
import standin.ide.ext.InspectionRunner;
import standin.ide.ext.Injections;
import standin.ide.ext.LineMarkers;
import standin.ide.ext.Spelling;
import standin.ide.refactor.ClassMover;
import standin.ide.refactor.FileCopier;
import standin.ide.refactor.Renamer;
import standin.ide.services.TemplateServices;
import standin.ide.ui.DataContexts;
import standin.ide.ui.DialogAnswers;
import standin.ide.ui.FileEditorManagerImpl;
import standin.ide.ui.Shown;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * {@code Ide.run(projectFolder, "inspections", "src/main/resources/meta/a.widget.json")} returns the text the
 * command prints; {@code main} takes the command first, then the folder: {@code ide inspections <folder> [args]}.
 * Run {@code ide help <folder>} (or see {@link #USAGE}) for the commands.
 */
public final class Ide {
    public static final String USAGE = String.join("\n",
            "usage: ide <command> <project-folder> [arguments] [options]",
            "positions: path:line:col (1-based, path relative to the project folder), or path@text = where text first",
            "  occurs (a '|' in text marks the caret inside it: path@\"cli|ent\")",
            "commands:",
            "  inspections [file]                problems of one file or of all files, with their fixes",
            "  fix <pos> <fix name>              apply the fix of a problem at pos; prints the changed files",
            "  references <file> [--all]         every reference of the file and its target (--all: the language's own too)",
            "  completion <pos>                  completion variants at pos",
            "  markers <file>                    gutter marks: icon, tooltip, targets, actions",
            "  marker <pos> [action]             click the mark on pos's line, or perform one action of its menu",
            "  hints <file>                      inlay hints",
            "  doc <pos>                         quick documentation",
            "  rename <pos|file> <new name>      rename (processors, references, listeners); prints the changed files",
            "  usages <pos>                      find usages of the element at pos",
            "  templates <pos>                   live templates available at pos",
            "  expand <pos> <key>                expand a live template at pos",
            "  new-file <folder> [template] [file name] [--prop NAME=value]...  create a file from a file template",
            "  copy <file> <folder> [new name]   copy a file (added-file processors)",
            "  move <pos|file> <package>         move a class to another package",
            "  injections <file>                 injected languages in the file",
            "  spell <word>...                   whether the spell checker knows each word",
            "  implicit <pos>                    implicit usage of the element at pos",
            "  rest <uri>                        a GET request to the built-in server, e.g. /api/OpenScreenFile?...",
            "options: --answer ok[:item,...] | --answer cancel | --choose <item> | --dialog Field=value[;Field=value]",
            "  (answers for dialogs and popups, in order), --copy (work on a temporary copy of the folder)");

    private static final Pattern LINE_COL = Pattern.compile("(.+):(\\d+):(\\d+)");
    private static final Pattern LINE = Pattern.compile("(.+):(\\d+)");

    /** A mistake in the command line: printed without a stack trace. */
    static final class UsageError extends RuntimeException {
        UsageError(String message) {
            super(message);
        }
    }

    /** A place in a project file. {@code whole}: only a file was given. */
    private record Pos(PsiFile file, int offset, boolean whole) {
    }

    private final StandInProject sp;
    private final Project project;
    private final Path folder;
    private final List<String> args;
    private final Map<String, List<String>> options;
    private final StringBuilder out = new StringBuilder();
    private int shownFrom;
    private final Set<String> reported = new java.util.HashSet<>();

    private Ide(StandInProject sp, List<String> args, Map<String, List<String>> options) {
        this.sp = sp;
        this.project = sp.getProject();
        this.folder = sp.getFolder();
        this.args = args;
        this.options = options;
    }

    public static void main(String[] argv) {
        if (argv.length < 2) {
            System.out.println(USAGE);
            System.exit(argv.length == 0 ? 2 : 0);
        }
        String[] rest = new String[argv.length - 1];
        rest[0] = argv[0];
        System.arraycopy(argv, 2, rest, 1, argv.length - 2);
        String text = run(Path.of(argv[1]), rest);
        System.out.print(text);
        System.out.flush();
        System.exit(text.contains("\nerror: ") || text.startsWith("error: ") ? 1 : 0);
    }

    /** Runs one command ({@code args[0]}) with its arguments and options on the project folder; returns the printed text. */
    public static String run(Path projectFolder, String... argv) {
        List<String> positional = new ArrayList<>();
        Map<String, List<String>> options = new LinkedHashMap<>();
        List<String[]> answers = new ArrayList<>();
        for (int i = 0; i < argv.length; i++) {
            String a = argv[i];
            if (a.equals("--copy") || a.equals("--all")) {
                options.computeIfAbsent(a, k -> new ArrayList<>()).add("");
            } else if (a.startsWith("--") && a.length() > 2) {
                String name = a;
                String value;
                int eq = a.indexOf('=');
                if (eq > 0 && !a.startsWith("--prop") && !a.startsWith("--dialog")) {
                    name = a.substring(0, eq);
                    value = a.substring(eq + 1);
                } else {
                    if (i + 1 >= argv.length) return "error: option " + a + " needs a value\n";
                    value = argv[++i];
                }
                options.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                if (Set.of("--answer", "--choose", "--dialog").contains(name)) answers.add(new String[]{name, value});
            } else {
                positional.add(a);
            }
        }
        if (positional.isEmpty() || positional.get(0).equals("help")) return USAGE + "\n";
        Path folder = projectFolder.toAbsolutePath().normalize();
        if (!Files.isDirectory(folder)) return "error: not a folder: " + projectFolder + "\n";
        if (options.containsKey("--copy")) folder = copyToTemp(folder);

        clearRecords();
        for (String[] answer : answers) queueAnswer(answer[0], answer[1]);
        StandInProject sp = StandInProject.open(folder);
        Disposable services = Disposer.newDisposable("plugin project services");
        String text;
        try {
            Plugin.openProject(sp, services);
            Ide ide = new Ide(sp, positional, options);
            text = onEdt(ide::execute);
        } catch (UsageError e) {
            text = "error: " + e.getMessage() + "\n";
        } catch (RuntimeException | Error e) {
            text = "error: " + trace(e);
        } finally {
            Disposer.dispose(services);
            sp.dispose();
            DialogAnswers.clear();
            if (options.containsKey("--copy")) deleteCopy(folder.getParent());
        }
        String root = folder.toString();
        return text.replace(root + "/", "").replace(root, ".");
    }

    /** As in the IDE, the user's commands run on the event dispatch thread (headless too). */
    private static String onEdt(java.util.function.Supplier<String> command) {
        if (javax.swing.SwingUtilities.isEventDispatchThread()) return command.get();
        String[] result = new String[1];
        Throwable[] failure = new Throwable[1];
        try {
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = command.get();
                } catch (RuntimeException | Error e) {
                    failure[0] = e;
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (java.lang.reflect.InvocationTargetException e) {
            failure[0] = e.getCause();
        }
        if (failure[0] instanceof RuntimeException r) throw r;
        if (failure[0] instanceof Error e) throw e;
        return result[0];
    }

    private static void clearRecords() {
        Shown.clear();
        DialogAnswers.clear();
        Completions.clear();
        LineMarkers.clear();
        Hints.clear();
        InspectionRunner.clear();
        BuiltInServer.clear();
        TemplateServices.EXPANSIONS.clear();
        TemplateServices.LOG.clear();
    }

    /** --answer ok[:a,b] / cancel, --choose item, --dialog Field=value;Field=value (fill, then OK). */
    private static void queueAnswer(String option, String value) {
        switch (option) {
            case "--choose" -> DialogAnswers.choose(value);
            case "--dialog" -> {
                Map<String, String> fields = new LinkedHashMap<>();
                for (String part : value.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq <= 0) throw new UsageError("--dialog wants Field=value[;Field=value]: " + value);
                    fields.put(part.substring(0, eq).trim(), part.substring(eq + 1));
                }
                DialogAnswers.okWith(dialog -> DialogFields.fill(dialog, fields));
            }
            default -> {
                if (value.equals("cancel")) {
                    DialogAnswers.cancel();
                } else if (value.equals("ok")) {
                    DialogAnswers.ok();
                } else if (value.startsWith("ok:")) {
                    DialogAnswers.ok(value.substring(3).split(","));
                } else {
                    throw new UsageError("--answer wants ok, ok:item[,item] or cancel: " + value);
                }
            }
        }
    }

    private String execute() {
        String command = args.get(0);
        switch (command) {
            case "inspections" -> inspections();
            case "fix" -> fix();
            case "references" -> references();
            case "completion" -> completion();
            case "markers" -> markers();
            case "marker" -> marker();
            case "hints" -> hints();
            case "doc" -> doc();
            case "rename" -> rename();
            case "usages" -> usages();
            case "templates" -> templates();
            case "expand" -> expand();
            case "new-file" -> newFile();
            case "copy" -> copy();
            case "move" -> move();
            case "injections" -> injections();
            case "spell" -> spell();
            case "implicit" -> implicit();
            case "rest" -> rest();
            default -> throw new UsageError("unknown command '" + command + "'\n" + USAGE);
        }
        printShown();
        return out.toString();
    }

    // ---------------------------------------------------------------- commands

    private void inspections() {
        List<PsiFile> files = new ArrayList<>();
        if (args.size() > 1) {
            files.add(position(arg(1, "file")).file());
        } else {
            for (VirtualFile vf : sp.allFiles()) {
                PsiFile f = PsiManager.getInstance(project).findFile(vf);
                if (f != null && !f.getFileType().isBinary()) files.add(f);
            }
        }
        ready();
        int count = 0;
        for (PsiFile file : files) {
            List<Object[]> found = new ArrayList<>();
            for (Plugin.Inspection inspection : Plugin.INSPECTIONS) {
                if (!inspection.enabledByDefault() || !hasLanguage(file, inspection.language())) continue;
                try {
                    for (ProblemDescriptor d : InspectionRunner.run(inspection.tool(), file, true, inspection.language())) {
                        found.add(new Object[]{inspection, d});
                    }
                } catch (RuntimeException | Error e) {
                    line(where(file, 0) + ": inspection " + inspection.shortName() + " failed: " + failure(e));
                }
            }
            found.sort(Comparator.comparingInt(p -> range((ProblemDescriptor) p[1]).getStartOffset()));
            for (Object[] p : found) {
                printProblem((Plugin.Inspection) p[0], (ProblemDescriptor) p[1]);
                count++;
            }
        }
        line(count + " problem" + (count == 1 ? "" : "s") + " in " + files.size() + " file" + (files.size() == 1 ? "" : "s"));
    }

    private void printProblem(Plugin.Inspection inspection, ProblemDescriptor d) {
        TextRange r = range(d);
        PsiFile file = d.getPsiElement().getContainingFile();
        String text = r.substring(file.getText());
        ProblemHighlightType type = d.getHighlightType();
        String level = inspection.level();
        boolean sameAsLevel = type == ProblemHighlightType.GENERIC_ERROR_OR_WARNING || type.name().replace('_', ' ').equals(level);
        line(where(file, r.getStartOffset()) + ": " + level + (sameAsLevel ? "" : " " + type)
                + " [" + inspection.shortName() + "] " + message(d, text) + " (on \"" + shorten(text) + "\")");
        LocalQuickFix[] fixes = d.getFixes();
        if (fixes != null) for (LocalQuickFix fix : fixes) if (fix != null) line("  fix: " + fix.getName());
    }

    private void fix() {
        Pos pos = position(arg(1, "position"));
        String name = arg(2, "fix name");
        List<Object[]> candidates = new ArrayList<>();
        for (Plugin.Inspection inspection : Plugin.INSPECTIONS) {
            if (!inspection.enabledByDefault() || !hasLanguage(pos.file(), inspection.language())) continue;
            for (ProblemDescriptor d : InspectionRunner.run(inspection.tool(), pos.file(), true, inspection.language())) {
                TextRange r = range(d);
                if (pos.whole() || r.getStartOffset() <= pos.offset() && pos.offset() <= r.getEndOffset()) candidates.add(new Object[]{inspection, d});
            }
        }
        for (Object[] c : candidates) {
            ProblemDescriptor d = (ProblemDescriptor) c[1];
            if (d.getFixes() == null) continue;
            for (LocalQuickFix fix : d.getFixes()) {
                if (fix == null || !name.equals(fix.getName()) && !name.equals(fix.getFamilyName())) continue;
                openEditor(pos.file(), pos.whole() ? range(d).getStartOffset() : pos.offset()); // where the user pressed Alt+Enter
                FileChanges changes = FileChanges.snapshot(folder);
                ready();
                line("fix \"" + fix.getName() + "\" of [" + ((Plugin.Inspection) c[0]).shortName() + "] at " + where(pos.file(), range(d).getStartOffset()));
                command(fix.getName(), () -> InspectionRunner.applyFix(project, d, fix));
                printChanges(changes);
                return;
            }
        }
        StringBuilder known = new StringBuilder();
        for (Object[] c : candidates) {
            ProblemDescriptor d = (ProblemDescriptor) c[1];
            known.append("\n  [").append(((Plugin.Inspection) c[0]).shortName()).append("] ").append(d.getDescriptionTemplate());
            if (d.getFixes() != null) for (LocalQuickFix f : d.getFixes()) if (f != null) known.append("\n    fix: ").append(f.getName());
        }
        throw new UsageError("no fix \"" + name + "\" at " + where(pos.file(), pos.offset())
                + (candidates.isEmpty() ? " (no problem there)" : "; problems there:" + known));
    }

    private void references() {
        PsiFile file = position(arg(1, "file")).file();
        boolean all = options.containsKey("--all");
        ready();
        int count = 0;
        for (PsiElement element : withInjected(file)) {
            PsiReference[] refs;
            try {
                refs = element.getReferences();
            } catch (RuntimeException e) {
                line(where(element) + ": references failed: " + failure(e));
                continue;
            }
            for (PsiReference ref : refs) {
                if (!all && ref == element) continue; // the language's own code references
                StringBuilder sb = new StringBuilder();
                try {
                    TextRange r = ref.getRangeInElement();
                    int start = element.getTextRange().getStartOffset() + r.getStartOffset();
                    String text = r.getEndOffset() <= element.getTextLength() ? r.substring(element.getText()) : ref.getCanonicalText();
                    sb.append(where(element.getContainingFile(), start)).append(" \"").append(shorten(text)).append("\" -> ");
                    List<PsiElement> targets = resolve(ref);
                    if (targets.isEmpty()) {
                        sb.append("unresolved").append(ref.isSoft() ? " (soft)" : "");
                    } else {
                        for (int i = 0; i < targets.size(); i++) sb.append(i == 0 ? "" : " | ").append(target(targets.get(i)));
                    }
                } catch (RuntimeException | Error e) {
                    sb.append(sb.isEmpty() ? where(element) + ": " : "").append("error: ").append(failure(e));
                }
                line(sb.toString());
                count++;
            }
        }
        line(count + " reference" + (count == 1 ? "" : "s"));
    }

    private void completion() {
        Pos pos = position(arg(1, "position"));
        openEditor(pos.file(), pos.offset());
        ready();
        List<LookupElement> items = Completions.variantsAt(pos.file(), pos.offset());
        line("completion at " + where(pos.file(), pos.offset()) + ": " + items.size() + " variant" + (items.size() == 1 ? "" : "s"));
        for (LookupElement item : items) line("  " + Completions.render(item));
        List<com.intellij.codeInsight.completion.CompletionConfidence> confidences = forFile(Plugin.CONFIDENCES, pos.file());
        PsiElement at = pos.file().findElementAt(pos.offset() > 0 && pos.offset() >= pos.file().getTextLength() ? pos.offset() - 1 : pos.offset());
        if (!confidences.isEmpty() && at != null) {
            ThreeState skip = Completions.shouldSkipAutopopup(confidences, at, pos.file(), pos.offset());
            line("autopopup while typing: " + (skip == ThreeState.NO ? "shown (a plugin's completion confidence asks for it)"
                    : skip == ThreeState.YES ? "skipped (a plugin's completion confidence says so)" : "as the language decides"));
        }
    }

    private List<LineMarkerInfo<?>> collectMarkers(PsiFile file) {
        List<LineMarkerInfo<?>> all = new ArrayList<>();
        for (LineMarkerProvider provider : forFile(Plugin.LINE_MARKERS, file)) {
            try {
                all.addAll(LineMarkers.collect(provider, file));
            } catch (RuntimeException | Error e) {
                line(where(file, 0) + ": line marker provider " + provider.getClass().getSimpleName() + " failed: " + failure(e));
            }
        }
        all.sort(Comparator.comparingInt(LineMarkerInfo::getStartOffset));
        return all;
    }

    private void markers() {
        PsiFile file = position(arg(1, "file")).file();
        ready();
        List<LineMarkerInfo<?>> marks = collectMarkers(file);
        for (LineMarkerInfo<?> info : marks) {
            String description;
            try {
                description = LineMarkers.describe(info);
            } catch (RuntimeException | Error e) {
                description = "error: " + failure(e);
            }
            line(where(file, info.getStartOffset()) + " " + description);
        }
        line(marks.size() + " mark" + (marks.size() == 1 ? "" : "s"));
    }

    private void marker() {
        Pos pos = position(arg(1, "position"));
        String action = args.size() > 2 ? args.get(2) : null;
        List<LineMarkerInfo<?>> marks = collectMarkers(pos.file());
        int line = lineOf(pos.file(), pos.offset());
        LineMarkerInfo<?> chosen = null;
        for (LineMarkerInfo<?> info : marks) {
            if (lineOf(pos.file(), info.getStartOffset()) != line) continue;
            if (chosen == null || info.getStartOffset() <= pos.offset()) chosen = info;
        }
        if (chosen == null) throw new UsageError("no gutter mark on line " + (line + 1) + " of " + where(pos.file(), pos.offset()));
        PsiElement element = chosen.getElement();
        Editor editor = openEditor(pos.file(), chosen.getStartOffset());
        FileChanges changes = FileChanges.snapshot(folder);
        ready();
        if (action == null) {
            line("click on the mark at " + where(pos.file(), chosen.getStartOffset()));
            LineMarkers.click(chosen);
        } else {
            GutterIconRenderer renderer = chosen.createGutterRenderer();
            ActionGroup group = renderer == null ? null : renderer.getPopupMenuActions();
            List<String> names = new ArrayList<>();
            AnAction found = null;
            List<AnAction> candidates = new ArrayList<>();
            if (group != null) candidates.addAll(Arrays.asList(group.getChildren(null)));
            if (renderer != null && renderer.getClickAction() != null) candidates.add(renderer.getClickAction());
            for (AnAction a : candidates) {
                String text = LineMarkers.actionText(a, element);
                names.add(String.valueOf(text));
                if (action.equals(text) && found == null) found = a;
            }
            if (found == null) throw new UsageError("the mark has no action \"" + action + "\"; its actions: " + names);
            line("action \"" + action + "\" of the mark at " + where(pos.file(), chosen.getStartOffset()));
            DataContexts.perform(found, DataContexts.forEditor(editor, element), "GUTTER_POPUP");
        }
        for (LineMarkers.Navigation n : LineMarkers.navigations()) line("navigation: " + n.rows());
        for (var e : TemplateServices.EXPANSIONS) line("live template \"" + e.template.getKey() + "\" expanded, variables: " + e.values);
        printChanges(changes);
    }

    private void hints() {
        PsiFile file = position(arg(1, "file")).file();
        ready();
        int count = 0;
        for (InlayParameterHintsProvider provider : forFile(Plugin.HINTS, file)) {
            for (InlayInfo hint : Hints.collect(provider, file)) {
                line(where(file, hint.getOffset()) + " " + hint.getText());
                count++;
            }
        }
        line(count + " hint" + (count == 1 ? "" : "s"));
    }

    private void doc() {
        Pos pos = position(arg(1, "position"));
        openEditor(pos.file(), pos.offset());
        ready();
        PsiElement original = pos.file().findElementAt(pos.offset());
        PsiElement target = targetAt(pos);
        if (target == null) target = original;
        if (target == null) throw new UsageError("nothing at " + where(pos.file(), pos.offset()));
        Set<DocumentationProvider> providers = new LinkedHashSet<>();
        providers.addAll(Plugin.forLanguage(Plugin.DOCUMENTATION, target.getLanguage()));
        providers.addAll(forFile(Plugin.DOCUMENTATION, pos.file()));
        String html = Hints.documentation(new ArrayList<>(providers), target, original, false);
        line("documentation for " + describe(target) + ":");
        line(html == null ? "(none)" : html);
    }

    private void rename() {
        Pos pos = position(arg(1, "position or file"));
        String newName = arg(2, "new name");
        PsiElement target = pos.whole() ? pos.file() : targetAt(pos);
        if (target == null) throw new UsageError("nothing to rename at " + where(pos.file(), pos.offset()));
        FileChanges changes = FileChanges.snapshot(folder);
        ready();
        line("rename " + describe(target) + " to " + newName);
        Map<PsiElement, String>[] done = new Map[1];
        command("Rename", () -> done[0] = Renamer.rename(target, newName));
        if (done[0] != null && done[0].size() > 1) line("renamed with it: " + (done[0].size() - 1) + " more element(s)");
        printChanges(changes);
    }

    private void usages() {
        Pos pos = position(arg(1, "position"));
        PsiElement target = pos.whole() ? pos.file() : targetAt(pos);
        if (target == null) throw new UsageError("no element at " + where(pos.file(), pos.offset()));
        ready();
        List<String> rows = new ArrayList<>();
        for (PsiReference ref : ReferencesSearch.search(target, GlobalSearchScope.projectScope(project), false).findAll()) {
            PsiElement e = ref.getElement();
            int start = e.getTextRange().getStartOffset() + ref.getRangeInElement().getStartOffset();
            Pos p = visible(e.getContainingFile(), start);
            rows.add(where(p.file(), p.offset()) + " " + lineText(p.file(), p.offset()));
        }
        rows.sort(Comparator.naturalOrder());
        line("usages of " + describe(target) + ": " + rows.size());
        for (String r : rows) line("  " + r);
    }

    private void templates() {
        Pos pos = position(arg(1, "position"));
        Editor editor = openEditor(pos.file(), pos.offset());
        ready();
        List<String> active = activeContexts(pos.file(), editor);
        line("contexts at " + where(pos.file(), pos.offset()) + ": " + (active.isEmpty() ? "none" : String.join(", ", active)));
        for (TemplateImpl t : available(active)) {
            line("  " + t.getKey() + " - " + t.getDescription() + " [" + t.getGroupName() + "]");
        }
    }

    private void expand() {
        Pos pos = position(arg(1, "position"));
        String key = arg(2, "template key");
        Editor editor = openEditor(pos.file(), pos.offset());
        List<String> active = activeContexts(pos.file(), editor);
        TemplateImpl template = null;
        for (TemplateImpl t : available(active)) if (t.getKey().equals(key)) template = t;
        if (template == null) {
            List<String> keys = new ArrayList<>();
            for (TemplateImpl t : available(active)) keys.add(t.getKey());
            throw new UsageError("no live template \"" + key + "\" available at " + where(pos.file(), pos.offset()) + "; available: " + keys);
        }
        FileChanges changes = FileChanges.snapshot(folder);
        ready();
        line("expand \"" + key + "\" at " + where(pos.file(), pos.offset()));
        TemplateManager.getInstance(project).startTemplate(editor, template);
        for (var e : TemplateServices.EXPANSIONS) line("live template \"" + e.template.getKey() + "\" expanded, variables: " + e.values);
        printChanges(changes);
    }

    private void newFile() {
        PsiDirectory dir = directory(arg(1, "folder"));
        if (args.size() < 3) {
            line("file templates:");
            for (FileTemplateGroupDescriptor g : TemplateServices.fileTemplateGroups()) {
                for (FileTemplateDescriptor d : g.getTemplates()) line("  " + d.getFileName().replaceFirst("\\.ft$", "") + " [" + g.getTitle() + "]");
            }
            return;
        }
        String name = args.get(2).replaceFirst("\\.ft$", "");
        String fileName = args.size() > 3 ? args.get(3) : null;
        FileTemplate template = findFileTemplate(name);
        Map<String, Object> props = new LinkedHashMap<>();
        for (String p : options.getOrDefault("--prop", List.of())) {
            int eq = p.indexOf('=');
            if (eq <= 0) throw new UsageError("--prop wants NAME=value: " + p);
            props.put(p.substring(0, eq), p.substring(eq + 1));
        }
        FileChanges changes = FileChanges.snapshot(folder);
        ready();
        line("new file from template " + template.getName() + "." + template.getExtension() + " in " + rel(dir.getVirtualFile()));
        PsiElement[] created = new PsiElement[1];
        command("Create from template", () -> {
            try {
                created[0] = FileTemplateUtil.createFromTemplate(template, fileName, props, dir);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        if (created[0] != null) line("the handler returned " + describe(created[0]));
        printChanges(changes);
    }

    private void copy() {
        PsiFile file = position(arg(1, "file")).file();
        PsiDirectory dir = directory(arg(2, "target folder"));
        String newName = args.size() > 3 ? args.get(3) : null;
        FileChanges changes = FileChanges.snapshot(folder);
        ready();
        line("copy " + rel(file.getVirtualFile()) + " to " + rel(dir.getVirtualFile()) + (newName == null ? "" : " as " + newName));
        command("Copy", () -> FileCopier.copy(file, dir, newName));
        printChanges(changes);
    }

    private void move() {
        Pos pos = position(arg(1, "class position or file"));
        String pkg = arg(2, "target package");
        PsiClass cls = null;
        if (!pos.whole()) cls = PsiTreeUtil.getParentOfType(pos.file().findElementAt(pos.offset()), PsiClass.class, false);
        if (cls == null && pos.file() instanceof PsiClassOwner owner && owner.getClasses().length > 0) cls = owner.getClasses()[0];
        if (cls == null) throw new UsageError("no class at " + where(pos.file(), pos.offset()));
        FileChanges changes = FileChanges.snapshot(folder);
        ready();
        PsiClass moving = cls;
        line("move class " + cls.getQualifiedName() + " to package " + pkg);
        command("Move", () -> ClassMover.move(moving, pkg));
        printChanges(changes);
    }

    private void injections() {
        PsiFile file = position(arg(1, "file")).file();
        ready();
        int count = 0;
        for (PsiElement e : elements(file)) {
            if (!(e instanceof PsiLanguageInjectionHost)) continue;
            Injections.Injected injected;
            try {
                injected = Injections.injected(e);
            } catch (RuntimeException | Error ex) {
                line(where(e) + ": injection failed: " + failure(ex));
                continue;
            }
            if (injected == null) continue;
            var injection = injected.injection();
            Language language = injection.getInjectedLanguage();
            String text = injected.file().getText();
            String value = text.substring(injection.getPrefix().length(), text.length() - injection.getSuffix().length());
            line(where(e.getContainingFile(), e.getTextRange().getStartOffset() + injected.rangeInHost().getStartOffset()) + " "
                    + injection.getInjectedLanguageId() + (language == null ? " (language not loaded, kept as text)" : "")
                    + " \"" + shorten(value) + "\""
                    + (injection.getPrefix().isEmpty() ? "" : " prefix \"" + injection.getPrefix() + "\"")
                    + (injection.getSuffix().isEmpty() ? "" : " suffix \"" + injection.getSuffix() + "\""));
            count++;
        }
        line(count + " injection" + (count == 1 ? "" : "s"));
    }

    private void spell() {
        arg(1, "word");
        ready();
        for (String word : args.subList(1, args.size())) {
            // Only the plugin's dictionaries are consulted, so a word known only to the IDE's own
            // bundled dictionaries is reported unknown here; IntelliJ's spell checker also checks
            // its bundled dictionaries.
            Boolean known = Spelling.isKnown(Plugin.DICTIONARIES, word);
            line(word + ": " + (Boolean.TRUE.equals(known) ? "known" : Boolean.FALSE.equals(known) ? "unknown" : "unknown (no plugin dictionary has it)"));
        }
    }

    private void implicit() {
        Pos pos = position(arg(1, "position"));
        PsiElement target = targetAt(pos);
        if (target == null) throw new UsageError("no element at " + where(pos.file(), pos.offset()));
        ready();
        boolean any = false;
        line("implicit usage of " + describe(target) + ":");
        for (ImplicitUsageProvider p : Plugin.IMPLICIT_USAGES) {
            boolean usage = p.isImplicitUsage(target);
            boolean read = p.isImplicitRead(target);
            boolean write = p.isImplicitWrite(target);
            any |= usage || read || write;
            line("  " + p.getClass().getSimpleName() + ": usage=" + usage + " read=" + read + " write=" + write);
        }
        line(any ? "implicitly used: yes (not reported as unused)" : "implicitly used: no");
    }

    private void rest() {
        String uri = arg(1, "uri");
        uri = uri.replaceFirst("^https?://[^/]+", "");
        if (!uri.startsWith("/")) uri = "/" + uri;
        ready();
        FullHttpResponse response = BuiltInServer.get(uri);
        line("GET " + uri + " -> " + response.status());
        String body = BuiltInServer.bodyOf(response);
        if (!body.isEmpty()) line(body);
    }

    // ---------------------------------------------------------------- helpers: positions and elements

    private String arg(int i, String what) {
        if (args.size() <= i) throw new UsageError(args.get(0) + ": missing " + what + "\n" + USAGE);
        return args.get(i);
    }

    /** path, path:line, path:line:col or path@text (a '|' in text marks the caret). */
    private Pos position(String spec) {
        String path = spec;
        Integer line = null;
        Integer col = null;
        String text = null;
        int at = spec.indexOf('@');
        if (at > 0) {
            path = spec.substring(0, at);
            text = spec.substring(at + 1);
        } else {
            Matcher m = LINE_COL.matcher(spec);
            Matcher l = LINE.matcher(spec);
            if (m.matches() && findFile(m.group(1)) != null) {
                path = m.group(1);
                line = Integer.parseInt(m.group(2));
                col = Integer.parseInt(m.group(3));
            } else if (l.matches() && findFile(l.group(1)) != null) {
                path = l.group(1);
                line = Integer.parseInt(l.group(2));
                col = 1;
            }
        }
        VirtualFile vf = findFile(path);
        if (vf == null || vf.isDirectory()) throw new UsageError("no file " + path + " in " + folder);
        PsiFile file = PsiManager.getInstance(project).findFile(vf);
        if (file == null) throw new UsageError("cannot open " + path);
        String content = file.getText();
        if (text != null) {
            int caret = text.indexOf('|');
            String find = caret < 0 ? text : text.substring(0, caret) + text.substring(caret + 1);
            int i = content.indexOf(find);
            if (i < 0) throw new UsageError("\"" + find + "\" does not occur in " + path);
            return new Pos(file, i + (caret < 0 ? 0 : caret), false);
        }
        if (line == null) return new Pos(file, 0, true);
        int offset = 0;
        for (int n = 1; n < line; n++) {
            offset = content.indexOf('\n', offset) + 1;
            if (offset == 0) throw new UsageError(path + " has fewer than " + line + " lines");
        }
        int end = content.indexOf('\n', offset);
        if (end < 0) end = content.length();
        return new Pos(file, Math.min(offset + col - 1, end), false);
    }

    private VirtualFile findFile(String path) {
        VirtualFile vf = sp.findFile(path);
        if (vf != null) return vf;
        Path p = Path.of(path).toAbsolutePath().normalize();
        if (p.startsWith(folder)) return sp.findFile(folder.relativize(p).toString());
        return null;
    }

    private PsiDirectory directory(String path) {
        VirtualFile vf = path.equals(".") ? sp.getRoot() : findFile(path);
        if (vf == null || !vf.isDirectory()) throw new UsageError("no folder " + path + " in " + folder);
        return PsiManager.getInstance(project).findDirectory(vf);
    }

    /**
     * The element an action at the caret works on, as the IDE finds it: a declaration whose name is at the caret,
     * else the target of a reference there, else the element injected there (or its target), else the nearest
     * named element around the caret.
     */
    private PsiElement targetAt(Pos pos) {
        PsiFile file = pos.file();
        int offset = pos.offset();
        PsiElement leaf = file.findElementAt(offset);
        for (PsiElement e = leaf; e != null && !(e instanceof PsiFile); e = e.getParent()) {
            if (e instanceof PsiNameIdentifierOwner o && o.getNameIdentifier() != null && o.getNameIdentifier().getTextRange().containsOffset(offset)) return e;
            if (e instanceof JsonProperty p && p.getNameElement().getTextRange().containsOffset(offset)) return e;
        }
        for (PsiReference ref : Completions.referencesAt(file, offset)) {
            List<PsiElement> targets = resolve(ref);
            if (!targets.isEmpty()) return targets.get(0);
        }
        for (PsiElement e = leaf; e != null && !(e instanceof PsiFile); e = e.getParent()) {
            if (!(e instanceof PsiLanguageInjectionHost)) continue;
            Injections.Injected injected = Injections.injected(e);
            if (injected == null) continue;
            int inHost = offset - e.getTextRange().getStartOffset() - injected.rangeInHost().getStartOffset();
            int inFile = Math.max(0, Math.min(injected.file().getTextLength() - 1, inHost + injected.prefix().length()));
            for (PsiReference ref : Completions.referencesAt(injected.file(), inFile)) {
                List<PsiElement> targets = resolve(ref);
                if (!targets.isEmpty()) return targets.get(0);
            }
            PsiElement named = PsiTreeUtil.getParentOfType(injected.file().findElementAt(inFile), PsiNamedElement.class, false);
            if (named != null && !(named instanceof PsiFile)) return named;
        }
        PsiElement named = PsiTreeUtil.getParentOfType(leaf, PsiNamedElement.class, false);
        return named instanceof PsiFile ? null : named;
    }

    private static List<PsiElement> resolve(PsiReference ref) {
        List<PsiElement> out = new ArrayList<>();
        if (ref instanceof PsiPolyVariantReference poly) {
            for (ResolveResult r : poly.multiResolve(false)) if (r.getElement() != null) out.add(r.getElement());
        } else {
            PsiElement t = ref.resolve();
            if (t != null) out.add(t);
        }
        return out;
    }

    /** Every element of the file, then of the files injected into it. */
    private List<PsiElement> withInjected(PsiFile file) {
        List<PsiElement> all = new ArrayList<>();
        for (PsiElement e : elements(file)) {
            all.add(e);
            if (e instanceof PsiLanguageInjectionHost) {
                try {
                    for (PsiFile injected : Injections.injectedFiles(e)) all.addAll(elements(injected));
                } catch (RuntimeException ignored) {
                    // the injections command shows failures
                }
            }
        }
        return all;
    }

    private static List<PsiElement> elements(PsiFile file) {
        return LineMarkers.elementsOf(file);
    }

    private static boolean hasLanguage(PsiFile file, String languageId) {
        for (Language l : file.getViewProvider().getLanguages()) if (Plugin.appliesTo(languageId, l)) return true;
        return false;
    }

    private static <T> List<T> forFile(List<Plugin.ForLanguage<T>> all, PsiFile file) {
        Set<T> out = new LinkedHashSet<>();
        for (Language l : file.getViewProvider().getLanguages()) out.addAll(Plugin.forLanguage(all, l));
        return new ArrayList<>(out);
    }

    private List<String> activeContexts(PsiFile file, Editor editor) {
        TemplateActionContext context = TemplateActionContext.expanding(file, editor);
        List<String> active = new ArrayList<>();
        for (TemplateContextType type : TemplateServices.CONTEXT_TYPES) {
            try {
                if (type.isInContext(context)) active.add(type.getContextId());
            } catch (RuntimeException | Error e) {
                line("context " + type.getContextId() + " failed: " + failure(e));
            }
        }
        return active;
    }

    private static List<TemplateImpl> available(List<String> activeContexts) {
        List<TemplateImpl> out = new ArrayList<>();
        // A template is offered only where one of its own context options is true, and a
        // deactivated template is still listed; IntelliJ also applies a context type's setting to
        // the types based on it and skips templates the user has deactivated.
        for (TemplateImpl t : TemplateSettings.getInstance().getTemplatesAsList()) {
            for (Map.Entry<String, Boolean> e : t.getTemplateContext().getOptions().entrySet()) {
                if (Boolean.TRUE.equals(e.getValue()) && activeContexts.contains(e.getKey())) {
                    out.add(t);
                    break;
                }
            }
        }
        return out;
    }

    private FileTemplate findFileTemplate(String name) {
        FileTemplateManager manager = FileTemplateManager.getInstance(project);
        FileTemplate t = manager.getTemplate(name);
        if (t == null) t = manager.findInternalTemplate(name);
        if (t == null) {
            try {
                t = manager.getJ2eeTemplate(name);
            } catch (RuntimeException e) {
                throw new UsageError("no file template " + name);
            }
        }
        return t;
    }

    private Editor openEditor(PsiFile file, int offset) {
        FileEditorManager manager = FileEditorManager.getInstance(project);
        if (manager instanceof FileEditorManagerImpl impl) {
            var editor = impl.open(file.getVirtualFile(), offset, true);
            if (editor != null) return editor.getEditor();
        }
        throw new IllegalStateException("cannot open an editor on " + rel(file.getVirtualFile()));
    }

    /** Runs the action as one undoable command; a failure inside it is rethrown here. */
    private void command(String name, Runnable action) {
        try {
            Commands.run(project, name, action);
        } finally {
            saveAll();
        }
    }

    /**
     * As the IDE saves on leaving a command: documents edited in an editor are committed to their PSI, then changed
     * PSI files and the files of the open editors are written.
     */
    private void saveAll() {
        // Changed text is written to disk at the end of every command; IntelliJ keeps edited
        // documents in memory after a command and saves them later through its file document
        // manager.
        PsiDocumentManager.getInstance(project).commitAllDocuments();
        sp.saveAll();
        for (VirtualFile vf : FileEditorManager.getInstance(project).getOpenFiles()) {
            PsiFile psi = vf.isValid() ? PsiManager.getInstance(project).findFile(vf) : null;
            if (psi == null || !vf.isInLocalFileSystem()) continue;
            Document doc = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getDocument(vf);
            String text;
            try {
                text = doc != null && PsiDocumentManager.getInstance(project).isUncommited(doc) ? doc.getText() : psi.getText();
            } catch (AssertionError | RuntimeException stale) {
                // the editor's text was not taken into the PSI: the document is the newer one
                text = doc == null ? null : doc.getText();
            }
            if (text == null) continue;
            try {
                Path p = Path.of(vf.getPath());
                if (!Files.exists(p) || !Files.readString(p, vf.getCharset()).equals(text)) {
                    Files.writeString(p, text, vf.getCharset());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    // ---------------------------------------------------------------- helpers: printing

    /** From here on, what is shown belongs to the command (opening its editor does not). */
    private void ready() {
        shownFrom = Shown.all().size();
        Completions.clear();
        LineMarkers.clear();
    }

    private void line(String s) {
        out.append(s).append('\n');
    }

    private void printChanges(FileChanges changes) {
        saveAll();
        String text = changes.describe();
        line(text.isEmpty() ? "no file changed" : text.stripTrailing());
    }

    private void printShown() {
        List<String> rows = new ArrayList<>();
        List<Shown.Entry> all = Shown.all();
        for (int i = Math.min(shownFrom, all.size()); i < all.size(); i++) rows.add(all.get(i).toString());
        for (Completions.Lookup lookup : Completions.shown()) rows.add("COMPLETION POPUP " + lookup.lookupStrings());
        if (rows.isEmpty()) return;
        line("shown:");
        for (int i = 0; i < rows.size(); ) {
            int same = 1;
            while (i + same < rows.size() && rows.get(i + same).equals(rows.get(i))) same++;
            line("  " + rows.get(i) + (same > 1 ? " (" + same + " times)" : ""));
            i += same;
        }
    }

    private static TextRange range(ProblemDescriptor d) {
        PsiElement e = d.getPsiElement();
        TextRange inElement = d.getTextRangeInElement();
        TextRange r = e.getTextRange();
        return inElement == null ? r : inElement.shiftRight(r.getStartOffset());
    }

    private static String message(ProblemDescriptor d, String text) {
        return d.getDescriptionTemplate().replace("#ref", text).replace(" #loc", "").replace("#loc", "");
    }

    private String where(PsiElement e) {
        return where(e.getContainingFile(), e.getTextRange().getStartOffset());
    }

    /** The file and offset the user sees: an offset in an injected file is given in its host's file. */
    private Pos visible(PsiFile file, int offset) {
        InjectedLanguageManager manager = InjectedLanguageManager.getInstance(project);
        PsiLanguageInjectionHost host = manager.getInjectionHost(file);
        if (host == null) host = Injections.hostOf(file);
        if (host == null) return new Pos(file, offset, false);
        TextRange r = Injections.injectedToHost(file, new TextRange(offset, offset));
        if (r == null) r = manager.injectedToHost(file, new TextRange(offset, offset));
        return visible(host.getContainingFile(), r.getStartOffset());
    }

    /** relative/path:line:col of an offset; an offset in an injected file is given in its host's file. */
    private String where(PsiFile injectedOrNot, int offsetIn) {
        Pos p = visible(injectedOrNot, offsetIn);
        PsiFile file = p.file();
        int offset = p.offset();
        VirtualFile vf = file.getVirtualFile() != null ? file.getVirtualFile() : file.getOriginalFile().getVirtualFile();
        String path = vf == null ? file.getName() : rel(vf);
        int line = lineOf(file, offset);
        return path + ":" + (line + 1) + ":" + (offset - lineStart(file.getText(), offset) + 1);
    }

    /** Where the line holding the offset starts. */
    private static int lineStart(String text, int offset) {
        return offset == 0 ? 0 : text.lastIndexOf('\n', offset - 1) + 1;
    }

    private static int lineOf(PsiFile file, int offset) {
        Document doc = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
        if (doc != null && offset <= doc.getTextLength() && doc.getTextLength() == file.getTextLength()) return doc.getLineNumber(offset);
        String text = file.getText();
        int line = 0;
        for (int i = 0; i < offset && i < text.length(); i++) if (text.charAt(i) == '\n') line++;
        return line;
    }

    private static String lineText(PsiFile file, int offset) {
        String text = file.getText();
        int start = lineStart(text, offset);
        int end = text.indexOf('\n', offset);
        return shorten(text.substring(start, end < 0 ? text.length() : end).trim());
    }

    private String rel(VirtualFile vf) {
        String r = VfsUtilCore.getRelativePath(vf, sp.getRoot(), '/');
        return r != null ? (r.isEmpty() ? "." : r) : vf.getPath();
    }

    private String target(PsiElement t) {
        if (t instanceof PsiFile f) return where(f, 0).replaceFirst(":1:1$", "") + " (file)";
        if (t instanceof PsiDirectory d) return rel(d.getVirtualFile()) + " (folder)";
        PsiFile file = t.getContainingFile();
        if (file == null) return shorten(firstLine(t.getText()));
        if (file instanceof PsiCompiledElement) { // a library class without sources: its name, no line
            PsiClass c = PsiTreeUtil.getParentOfType(t, PsiClass.class, false);
            return c != null ? c.getQualifiedName() : file.getName();
        }
        Pos p = visible(file, t.getTextOffset());
        return where(p.file(), p.offset()) + " " + lineText(p.file(), p.offset());
    }

    private String describe(PsiElement e) {
        if (e instanceof PsiFile f) return "file " + where(f, 0).replaceFirst(":1:1$", "");
        String name = e instanceof PsiNamedElement n && n.getName() != null ? n.getName() : shorten(firstLine(e.getText()));
        PsiFile file = e.getContainingFile();
        return e.getClass().getSimpleName().replaceFirst("Impl$", "") + " \"" + name + "\"" + (file == null ? "" : " at " + where(file, e.getTextOffset()));
    }

    private static String firstLine(String s) {
        if (s == null) return "";
        String t = s.strip();
        int nl = t.indexOf('\n');
        return nl < 0 ? t : t.substring(0, nl).strip() + " ...";
    }

    private static String shorten(String s) {
        String one = s.replace("\n", "\\n");
        return one.length() <= 100 ? one : one.substring(0, 97) + "...";
    }

    /** A failure for the output: in full the first time, in one line when it repeats. */
    private String failure(Throwable t) {
        String text = trace(t).stripTrailing();
        return reported.add(text) ? text : t + " (as above)";
    }

    /** The exception and its causes with the first frames of each, for the output. */
    static String trace(Throwable t) {
        StringBuilder sb = new StringBuilder();
        Set<Throwable> seen = new LinkedHashSet<>();
        for (Throwable c = t; c != null && seen.add(c); c = c.getCause()) {
            sb.append(c == t ? "" : "caused by: ").append(c).append('\n');
            int shown = 0;
            for (StackTraceElement frame : c.getStackTrace()) {
                if (shown == 6) break;
                if (frame.getClassName().startsWith("java.") || frame.getClassName().startsWith("jdk.")) continue;
                sb.append("    at ").append(frame).append('\n');
                shown++;
            }
        }
        if (Boolean.getBoolean("standin.ide.trace")) {
            StringWriter w = new StringWriter();
            t.printStackTrace(new PrintWriter(w));
            sb.append(w);
        }
        return sb.toString();
    }

    /** A copy of the folder in a new temporary folder (what --copy works on). */
    public static Path copyToTemp(Path folder) {
        try {
            Path target = Files.createTempDirectory("standin-ide-").resolve(folder.getFileName().toString());
            try (Stream<Path> walk = Files.walk(folder)) {
                for (Path p : (Iterable<Path>) walk::iterator) {
                    Path to = target.resolve(folder.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(to);
                    else Files.copy(p, to, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            return target;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void deleteCopy(Path tempDir) {
        try (Stream<Path> walk = Files.walk(tempDir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        } catch (IOException ignored) {
            // a temporary folder left behind
        }
    }

    /**
     * Fills a dialog's fields from --dialog Field=value: a field is found by its component name or its label's text; a
     * combo box's item is picked by the text its renderer shows (or its toString), else the text is typed if the combo
     * box is editable.
     */
    static final class DialogFields {
        private DialogFields() {
        }

        static void fill(com.intellij.openapi.ui.DialogWrapper dialog, Map<String, String> fields) {
            Container root;
            try {
                var f = com.intellij.openapi.ui.DialogWrapper.class.getDeclaredField("contentPanel");
                f.setAccessible(true);
                root = (Container) f.get(dialog);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot reach the dialog's content", e);
            }
            for (Map.Entry<String, String> field : fields.entrySet()) {
                Component c = find(root, field.getKey());
                if (c == null) throw new IllegalStateException("dialog has no field \"" + field.getKey() + "\"");
                String v = field.getValue();
                if (c instanceof JTextComponent t) t.setText(v);
                else if (c instanceof AbstractButton b) b.setSelected(Boolean.parseBoolean(v));
                else if (c instanceof JComboBox<?> box) {
                    boolean set = false;
                    List<String> shown = new ArrayList<>();
                    for (int i = 0; i < box.getItemCount(); i++) {
                        shown.add(shown(box, i));
                        // the text the user sees; the item's own toString as well
                        if (shown.get(i).equals(v) || String.valueOf(box.getItemAt(i)).equals(v)) {
                            box.setSelectedIndex(i);
                            set = true;
                        }
                    }
                    if (!set && box.isEditable()) { // typed into the combo's text field
                        ((JTextComponent) box.getEditor().getEditorComponent()).setText(v);
                        set = true;
                    }
                    if (!set) throw new IllegalStateException("field \"" + field.getKey() + "\" has no item \"" + v + "\"; it shows " + shown);
                } else throw new IllegalStateException("cannot fill " + c.getClass().getSimpleName() + " \"" + field.getKey() + "\"");
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static String shown(JComboBox<?> box, int i) {
            Object item = box.getItemAt(i);
            if (box.getRenderer() == null) return String.valueOf(item);
            Component c = ((javax.swing.ListCellRenderer) box.getRenderer()).getListCellRendererComponent(new javax.swing.JList<>(), item, i, false, false);
            if (c instanceof com.intellij.ui.SimpleColoredComponent colored) return colored.getCharSequence(false);
            return c instanceof JLabel label ? label.getText() : String.valueOf(item);
        }

        private static Component find(Container root, String key) {
            List<Component> all = new ArrayList<>();
            collect(root, all);
            for (Component c : all) if (key.equals(c.getName()) && editable(c)) return c;
            for (int i = 0; i < all.size(); i++) {
                if (!(all.get(i) instanceof JLabel label) || label.getText() == null) continue;
                String text = label.getText().replaceAll("<[^>]*>", "").replaceAll("[:*]\\s*$", "").trim();
                if (!text.equals(key)) continue;
                if (label.getLabelFor() != null) return label.getLabelFor();
                for (int j = i + 1; j < all.size(); j++) if (editable(all.get(j))) return all.get(j);
            }
            for (Component c : all) if (c instanceof AbstractButton b && key.equals(b.getText())) return c;
            return null;
        }

        private static boolean editable(Component c) {
            return c instanceof JTextComponent || c instanceof JComboBox || c instanceof AbstractButton;
        }

        private static void collect(Container c, List<Component> out) {
            for (Component child : c.getComponents()) {
                out.add(child);
                if (child instanceof Container inner) collect(inner, out);
            }
        }
    }
}
