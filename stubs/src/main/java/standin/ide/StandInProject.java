// Stand-in for IntelliJ IDEA: the environment that opens a project folder in the IntelliJ core (the jar), written from the plugin's needs.
package standin.ide;

import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.core.CoreJavaPsiImplementationHelper;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockComponentManager;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.PomModel;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.augment.PsiAugmentProvider;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.psi.impl.source.tree.TreeCopyHandler;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens a folder as a project with ONE module in the IntelliJ core: boots the application and
 * project environments, registers the services the core declares but does not implement, lets
 * every area register its services ({@code standin.ide.services.*Services}), and adds the
 * folder's source, resource and library roots.
 */
public final class StandInProject {
    /** The area classes whose registerApplication/registerProject are called, in this order. */
    public static final String[] AREAS = {"CoreServices", "JsonServices", "ExtServices",
            "TemplateServices", "UiServices", "PatternServices"};
    /** Folder names never walked as project content. */
    private static final Set<String> SKIPPED_DIRS = Set.of("target", "build", "out", "node_modules");

    /** Whether a folder of this name is left out of the project content (hidden and build-output folders). */
    static boolean isSkippedDir(String name) {
        // A name test alone decides. Any name starting with a dot, such as ".git", or listed in
        // SKIPPED_DIRS, such as "target", is skipped both by allFiles and by the one-level-down
        // root search in findRoots.
        return name.startsWith(".") || SKIPPED_DIRS.contains(name);
    }

    private static JavaCoreApplicationEnvironment appEnv;
    private static Disposable appDisposable;
    private static final List<StandInProject> OPEN = new CopyOnWriteArrayList<>();

    private final Path folder;
    private final Disposable disposable;
    private final JavaCoreProjectEnvironment projectEnv;
    private final VirtualFile root;
    private final StandInModule module;
    private final StandInModuleRootManager rootManager;
    private final List<VirtualFile> libraryRoots = new ArrayList<>();
    private final List<VirtualFile> jarLibraryRoots = new ArrayList<>();
    private final java.util.Set<PsiFile> modified = new java.util.LinkedHashSet<>();
    private final java.util.Set<VirtualFile> createdFiles = new java.util.LinkedHashSet<>();

    private StandInProject(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
        JavaCoreApplicationEnvironment app = application();
        disposable = Disposer.newDisposable("standin-project " + this.folder);
        Disposer.register(appDisposable, disposable);
        OPEN.add(this);
        projectEnv = new JavaCoreProjectEnvironment(disposable, app) {
            @Override
            protected CoreJavaPsiImplementationHelper createJavaPsiImplementationHelper() {
                return new StandInJavaPsiImplementationHelper(getProject());
            }

            @Override
            protected FileIndexFacade createFileIndexFacade() {
                return new StandInFileIndexFacade(getProject());
            }
        };
        MockProject project = projectEnv.getProject();
        root = app.getLocalFileSystem().findFileByIoFile(this.folder.toFile());
        if (root == null || !root.isDirectory()) {
            throw new IllegalArgumentException("Not a folder: " + this.folder);
        }
        putService(project, StandInProject.class, this);
        registerProjectExtensionPoints(project);
        putService(project, PomModel.class, new StandInPomModel(project));
        putService(project, CodeStyleManager.class, new StandInCodeStyleManager(project));
        putService(project, JavaCodeStyleManager.class, new StandInJavaCodeStyleManager(project));
        putService(project, InjectedLanguageManager.class, new StandInInjectedLanguageManager(project));

        putService(project, com.intellij.openapi.roots.ProjectRootManager.class, new StandInProjectRootManager());
        FileIndexFacade facade = FileIndexFacade.getInstance(project);
        if (facade instanceof com.intellij.openapi.roots.ProjectFileIndex) {
            putService(project, com.intellij.openapi.roots.ProjectFileIndex.class, (com.intellij.openapi.roots.ProjectFileIndex) facade);
        }

        app.getLocalFileSystem().addVirtualFileListener(new com.intellij.openapi.vfs.VirtualFileListener() {
            @Override
            public void fileCreated(com.intellij.openapi.vfs.VirtualFileEvent event) {
                if (!event.getFile().isDirectory()) {
                    synchronized (modified) {
                        createdFiles.add(event.getFile());
                    }
                }
            }
        }, disposable);
        PsiManager.getInstance(project).addPsiTreeChangeListener(new com.intellij.psi.PsiTreeChangeAdapter() {
            @Override
            public void childAdded(com.intellij.psi.PsiTreeChangeEvent event) {
                if (event.getChild() instanceof PsiFile && ((PsiFile) event.getChild()).getVirtualFile() != null) {
                    synchronized (modified) {
                        modified.add((PsiFile) event.getChild());
                    }
                } else {
                    changed(event);
                }
            }

            @Override
            public void childrenChanged(com.intellij.psi.PsiTreeChangeEvent event) {
                changed(event);
            }

            @Override
            public void childReplaced(com.intellij.psi.PsiTreeChangeEvent event) {
                changed(event);
            }

            @Override
            public void childRemoved(com.intellij.psi.PsiTreeChangeEvent event) {
                changed(event);
            }

            @Override
            public void childMoved(com.intellij.psi.PsiTreeChangeEvent event) {
                changed(event);
            }

            private void changed(com.intellij.psi.PsiTreeChangeEvent event) {
                PsiFile f = event.getFile();
                if (f != null && f.getVirtualFile() != null) {
                    synchronized (modified) {
                        modified.add(f);
                    }
                }
            }
        }, disposable);

        module = new StandInModule(project, root.getName(), disposable);
        putService(project, com.intellij.openapi.module.ModuleManager.class, new StandInModuleManager(module));
        rootManager = new StandInModuleRootManager(module, root);
        module.registerService(com.intellij.openapi.roots.ModuleRootManager.class, rootManager);
        // The content root passed to the constructor is never announced. Only roots added from
        // here on reach addToClassPath, so this line must stay ahead of findRoots.
        rootManager.setSourceRootListener(this::addToClassPath);

        addJdk();
        findRoots();
        findLibraries();
        // Areas register only after the JDK, the roots and the libraries are in place, and in
        // AREAS order.
        for (String area : AREAS) callArea(area, "registerProject", MockProject.class, project, disposable);
    }

    /** Opens the folder as a project. */
    public static StandInProject open(Path folder) {
        return new StandInProject(folder);
    }

    /** The open stand-in project behind a core project, or null. */
    public static StandInProject of(Project project) {
        if (project == null) return null;
        for (StandInProject p : OPEN) if (p.getProject() == project) return p;
        return null;
    }

    /** All projects currently open. */
    public static List<StandInProject> openProjects() {
        return Collections.unmodifiableList(OPEN);
    }

    public Project getProject() {
        return projectEnv.getProject();
    }

    public Module getModule() {
        return module;
    }

    public Path getFolder() {
        return folder;
    }

    public VirtualFile getRoot() {
        return root;
    }

    /** Roots of the libraries: lib/*.jar and the JDK's modules. */
    public List<VirtualFile> getLibraryRoots() {
        return Collections.unmodifiableList(libraryRoots);
    }

    /** Roots of the jar libraries only (no JDK). */
    public List<VirtualFile> getJarLibraryRoots() {
        return Collections.unmodifiableList(jarLibraryRoots);
    }

    public VirtualFile findFile(String relativePath) {
        // The whole project tree is refreshed synchronously on every call, so files written to
        // disk outside the VFS are found. IntelliJ's findFileByRelativePath does no refresh of its
        // own.
        root.refresh(false, true);
        return root.findFileByRelativePath(relativePath.replace('\\', '/'));
    }

    /** Every file of the project folder (not folders), skipping hidden and build-output folders. */
    public List<VirtualFile> allFiles() {
        List<VirtualFile> out = new ArrayList<>();
        collect(root, out);
        for (VirtualFile extra : rootManager.getSourceRoots(true)) {
            if (!com.intellij.openapi.vfs.VfsUtilCore.isAncestor(root, extra, false)) collect(extra, out);
        }
        return out;
    }

    private static void collect(VirtualFile dir, List<VirtualFile> out) {
        for (VirtualFile child : dir.getChildren()) {
            if (child.isDirectory()) {
                if (!isSkippedDir(child.getName())) collect(child, out);
            } else {
                out.add(child);
            }
        }
    }

    /**
     * Writes every project file whose PSI changed since the last save back to disk (the IDE saves
     * documents on its own; here it happens after each command).
     */
    public void saveAll() {
        List<PsiFile> files;
        synchronized (modified) {
            files = new ArrayList<>(modified);
            modified.clear();
            for (VirtualFile vf : createdFiles) {
                PsiFile psi = vf.isValid() ? PsiManager.getInstance(getProject()).findFile(vf) : null;
                if (psi != null && !files.contains(psi)) files.add(psi);
            }
            createdFiles.clear();
        }
        for (PsiFile f : files) {
            VirtualFile vf = f.getVirtualFile();
            if (vf == null || !f.isValid() || !vf.isValid() || !vf.isInLocalFileSystem()) continue;
            Path path = Path.of(vf.getPath());
            // renamed or moved since its PSI was made: saved where it is now; deleted: not written back
            if (!Files.exists(path) && vf.getFileSystem() instanceof StandInLocalFileSystem fs) path = fs.currentPath(path);
            if (!Files.exists(path)) continue;
            try {
                // The PSI's text is written, not the document's. IntelliJ saves document text, so
                // a document edit not yet committed to the PSI is not saved here.
                Files.writeString(path, f.getText(), vf.getCharset());
            } catch (IOException e) {
                throw new IllegalStateException("Cannot save " + vf.getPath(), e);
            }
        }
    }

    public void dispose() {
        OPEN.remove(this);
        Disposer.dispose(disposable);
    }

    // ---- set-up ----

    private static synchronized JavaCoreApplicationEnvironment application() {
        // One application environment is built on the first call and shared by every project
        // opened later. The two system properties are set only when they are not already given.
        if (appEnv != null) return appEnv;
        if (System.getProperty("idea.home.path") == null) {
            try {
                System.setProperty("idea.home.path", Files.createTempDirectory("standin-idea-home").toString());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        appDisposable = Disposer.newDisposable("standin-application");
        appEnv = new JavaCoreApplicationEnvironment(appDisposable) {
            @Override
            protected MockApplication createApplication(Disposable parentDisposable) {
                return new StandInApplication(parentDisposable); // its invokeLater runs
            }

            @Override
            protected com.intellij.openapi.vfs.local.CoreLocalFileSystem createLocalFileSystem() {
                return new StandInLocalFileSystem();
            }
        };
        registerMissingExtensionPoints();
        appEnv.registerApplicationService(com.intellij.pom.java.InternalPersistentJavaLanguageLevelReaderService.class,
                file -> null); // null: no stubs for source files, so their PSI is AST-based and editable
        appEnv.registerApplicationService(com.intellij.psi.impl.source.codeStyle.IndentHelper.class, new StandInCodeStyleManager.LineIndentHelper());
        appEnv.registerApplicationService(com.intellij.psi.util.JavaClassSupers.class, new com.intellij.psi.impl.JavaClassSupersImpl());
        // GlobalSearchScope.filesScope needs it (VfsUtilCore.createCompactVirtualFileSet); the jar's own is package-private
        try {
            java.lang.reflect.Constructor<?> c = Class.forName("com.intellij.openapi.vfs.CompactVirtualFileSetFactory").getDeclaredConstructor();
            c.setAccessible(true);
            appEnv.registerApplicationService(com.intellij.openapi.vfs.VirtualFileSetFactory.class,
                    (com.intellij.openapi.vfs.VirtualFileSetFactory) c.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no CompactVirtualFileSetFactory in the IntelliJ core", e);
        }
        // the core's documents, each heard by the PsiDocumentManager of its project (see hearDocument)
        putService(appEnv.getApplication(), com.intellij.openapi.fileEditor.FileDocumentManager.class,
                new com.intellij.mock.MockFileDocumentManagerImpl(DOCUMENT, com.intellij.openapi.editor.impl.DocumentImpl::new) {
                    @Override
                    public com.intellij.openapi.editor.Document getDocument(@org.jetbrains.annotations.NotNull VirtualFile file) {
                        com.intellij.openapi.editor.Document document = super.getDocument(file);
                        if (document != null) file.putUserData(DOCUMENT, document); // cached: PSI changes reach it, as in the IDE
                        if (document != null && document.getUserData(HEARD) == null) {
                            for (StandInProject p : OPEN) {
                                if (com.intellij.openapi.vfs.VfsUtilCore.isAncestor(p.root, file, false)) hearDocument(p.projectEnv.getProject(), document);
                            }
                        }
                        return document;
                    }
                });
        for (String area : AREAS) {
            callArea(area, "registerApplication", MockApplication.class, appEnv.getApplication(), appDisposable);
        }
        return appEnv;
    }

    private static final com.intellij.openapi.util.Key<com.intellij.openapi.editor.Document> DOCUMENT = com.intellij.openapi.util.Key.create("standin.document");
    private static final com.intellij.openapi.util.Key<Boolean> HEARD = com.intellij.openapi.util.Key.create("standin.document.heard");

    /**
     * The IDE's PsiDocumentManager hears every document change (a document changed through its text, e.g. by
     * Document.replaceString or typing, is uncommitted, so the next commit reparses the PSI); the core's documents
     * have no such listener. Attaches the project's PsiDocumentManager to the document, once.
     */
    public static void hearDocument(com.intellij.openapi.project.Project project, com.intellij.openapi.editor.Document document) {
        if (document.getUserData(HEARD) == null
                && com.intellij.psi.PsiDocumentManager.getInstance(project) instanceof com.intellij.psi.impl.PsiDocumentManagerBase pdm) {
            document.putUserData(HEARD, Boolean.TRUE);
            document.addDocumentListener(pdm); // the core's DocumentImpl cannot remove it: one project's file, one document
            document.addDocumentListener(new UncommittedEvents(pdm));
        }
    }

    /**
     * The IDE's PsiDocumentManager keeps the changes since the last commit with the document's uncommitted info (smart
     * pointers are moved by them at the commit); the core's trimmed PsiDocumentManagerBase creates that info but never
     * adds to it. Adds each change, first of the document's listeners.
     */
    private static final class UncommittedEvents implements com.intellij.openapi.editor.ex.PrioritizedDocumentListener {
        private final com.intellij.psi.impl.PsiDocumentManagerBase pdm;

        UncommittedEvents(com.intellij.psi.impl.PsiDocumentManagerBase pdm) {
            this.pdm = pdm;
        }

        @Override
        public int getPriority() {
            return Integer.MIN_VALUE;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void documentChanged(@org.jetbrains.annotations.NotNull com.intellij.openapi.editor.event.DocumentEvent event) {
            try {
                java.lang.reflect.Method info = com.intellij.psi.impl.PsiDocumentManagerBase.class
                        .getDeclaredMethod("getUncommittedInfo", com.intellij.openapi.editor.Document.class);
                info.setAccessible(true);
                Object uncommitted = info.invoke(pdm, event.getDocument());
                if (uncommitted == null) return;
                java.lang.reflect.Field events = uncommitted.getClass().getDeclaredField("myEvents");
                events.setAccessible(true);
                ((java.util.List<com.intellij.openapi.editor.event.DocumentEvent>) events.get(uncommitted)).add(event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("the core's PsiDocumentManagerBase changed", e);
            }
        }
    }

    /** Application extension points the core uses but does not register. */
    private static void registerMissingExtensionPoints() {
        registerAppEp(PsiAugmentProvider.EP_NAME, PsiAugmentProvider.class);
        registerAppEp(TreeCopyHandler.EP_NAME, TreeCopyHandler.class);
        registerAppEp(com.intellij.psi.JavaModuleSystem.EP_NAME, com.intellij.psi.JavaModuleSystem.class);
    }

    /** Registers an application extension point unless it is already there. */
    public static <T> void registerAppEp(ExtensionPointName<T> name, Class<? extends T> cls) {
        if (!ApplicationManager.getApplication().getExtensionArea().hasExtensionPoint(name.getName())) {
            CoreApplicationEnvironment.registerApplicationExtensionPoint(name, cls);
        }
    }

    /** Project extension points the core uses but does not register, with the core's own Java finder. */
    private static void registerProjectExtensionPoints(MockProject project) {
        if (!project.getExtensionArea().hasExtensionPoint(com.intellij.psi.PsiElementFinder.EP.getName())) {
            CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(),
                    com.intellij.psi.PsiElementFinder.EP.getName(), com.intellij.psi.PsiElementFinder.class);
            project.getExtensionArea().getExtensionPoint(com.intellij.psi.PsiElementFinder.EP.getName())
                    .registerExtension(new com.intellij.psi.impl.PsiElementFinderImpl(project), project);
        }
        registerProjectEp(project, com.intellij.lang.jvm.facade.JvmElementProvider.EP_NAME.getName(),
                com.intellij.lang.jvm.facade.JvmElementProvider.class);
        registerProjectEp(project, "com.intellij.psi.treeChangePreprocessor", com.intellij.psi.impl.PsiTreeChangePreprocessor.class);
        registerProjectEp(project, "com.intellij.psi.treeChangeListener", com.intellij.psi.PsiTreeChangeListener.class);
    }

    /** Registers a project extension point unless it is already there. */
    public static void registerProjectEp(MockProject project, String name, Class<?> cls) {
        if (!project.getExtensionArea().hasExtensionPoint(name)) {
            CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(), name, cls);
        }
    }

    /**
     * A missing area class is skipped silently, and so is a missing method with that name and
     * signature. An exception thrown inside the area method is rethrown with the area and method
     * named.
     */
    private static <A> void callArea(String area, String method, Class<A> type, A target, Disposable parent) {
        Class<?> cls;
        try {
            cls = Class.forName("standin.ide.services." + area);
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            Method m = cls.getMethod(method, type, Disposable.class);
            m.invoke(null, target, parent);
        } catch (NoSuchMethodException e) {
            // the area has nothing to register at this level
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException(area + "." + method + " failed: " + cause, cause);
        }
    }

    /** Registers (or replaces) a service instance. */
    public static <T> void putService(MockComponentManager owner, Class<T> iface, T impl) {
        // A service may be registered under its interface name or under its class, so both keys
        // are cleared and the new instance is the one returned.
        if (owner.getPicoContainer().getComponentAdapter(iface.getName()) != null) {
            owner.getPicoContainer().unregisterComponent(iface.getName());
        }
        if (owner.getPicoContainer().getComponentAdapter(iface) != null) {
            owner.getPicoContainer().unregisterComponent(iface);
        }
        owner.registerService(iface, impl);
    }

    private void findRoots() {
        List<VirtualFile> bases = new ArrayList<>();
        bases.add(root);
        // If src/main/java or src/test/java is found at the top, the search ends there. Otherwise
        // every non-skipped child is tried, and `|=` keeps scanning after a hit, so the roots of
        // all subprojects go into the one module. Resource folders alone do not count: a folder
        // with only src/main/resources gets that resource root and the whole folder as a source
        // root.
        boolean found = addRootsUnder(root);
        if (!found) {
            // a multi-module layout: look one level down
            for (VirtualFile child : root.getChildren()) {
                if (child.isDirectory() && !isSkippedDir(child.getName())) {
                    found |= addRootsUnder(child);
                }
            }
        }
        if (!found) {
            rootManager.addSourceRoot(root, org.jetbrains.jps.model.java.JavaSourceRootType.SOURCE);
        }
    }

    private boolean addRootsUnder(VirtualFile base) {
        boolean found = false;
        VirtualFile mainJava = base.findFileByRelativePath("src/main/java");
        VirtualFile testJava = base.findFileByRelativePath("src/test/java");
        VirtualFile mainRes = base.findFileByRelativePath("src/main/resources");
        VirtualFile testRes = base.findFileByRelativePath("src/test/resources");
        if (mainJava != null) { rootManager.addSourceRoot(mainJava, org.jetbrains.jps.model.java.JavaSourceRootType.SOURCE); found = true; }
        if (testJava != null) { rootManager.addSourceRoot(testJava, org.jetbrains.jps.model.java.JavaSourceRootType.TEST_SOURCE); found = true; }
        if (mainRes != null) rootManager.addSourceRoot(mainRes, org.jetbrains.jps.model.java.JavaResourceRootType.RESOURCE);
        if (testRes != null) rootManager.addSourceRoot(testRes, org.jetbrains.jps.model.java.JavaResourceRootType.TEST_RESOURCE);
        return found;
    }

    private void addToClassPath(VirtualFile sourceRoot) {
        projectEnv.addSourcesToClasspath(sourceRoot);
    }

    private void findLibraries() {
        VirtualFile lib = root.findChild("lib");
        if (lib == null || !lib.isDirectory()) return;
        VirtualFile[] children = lib.getChildren();
        // Sorting by name puts the jars on the class path and in the library list in the same
        // order on each open.
        Arrays.sort(children, (a, b) -> a.getName().compareTo(b.getName()));
        for (VirtualFile jar : children) {
            if (jar.isDirectory() || !jar.getName().endsWith(".jar")) continue;
            File io = new File(jar.getPath());
            projectEnv.addJarToClassPath(io);
            // A jar that the jar file system cannot open still joins the class path and becomes a
            // library with a null root. It is left out of libraryRoots, though, so
            // StandInModule.isLibrary never matches its classes.
            VirtualFile jarRoot = appEnv.getJarFileSystem().findFileByPath(io.getPath() + "!/");
            if (jarRoot != null) {
                libraryRoots.add(jarRoot);
                jarLibraryRoots.add(jarRoot);
            }
            rootManager.addLibrary(jar.getNameWithoutExtension(), jarRoot);
        }
    }

    /** Adds the running JDK's modules to the class path, so java.lang and friends resolve. */
    private void addJdk() {
        String home = System.getProperty("java.home");
        try {
            // The running JVM's java.home serves as the JDK, whereas IntelliJ uses the project's
            // configured SDK. Any failure is only printed, and the project then opens without JDK
            // classes. Each module folder of the jrt image becomes its own class path root and
            // library root.
            org.jetbrains.kotlin.cli.jvm.modules.CoreJrtFileSystem jrt = jdkFileSystem();
            VirtualFile modules = jrt.findFileByPath(home + "!/modules");
            if (modules == null) return;
            for (VirtualFile m : modules.getChildren()) {
                projectEnv.addSourcesToClasspath(m);
                libraryRoots.add(m);
            }
        } catch (Throwable t) {
            System.err.println("[standin] JDK classes not available: " + t);
        }
    }

    private static org.jetbrains.kotlin.cli.jvm.modules.CoreJrtFileSystem jrtFs;

    private static synchronized org.jetbrains.kotlin.cli.jvm.modules.CoreJrtFileSystem jdkFileSystem() {
        // One jrt file system is shared by every project.
        if (jrtFs == null) jrtFs = new org.jetbrains.kotlin.cli.jvm.modules.CoreJrtFileSystem();
        return jrtFs;
    }
}
