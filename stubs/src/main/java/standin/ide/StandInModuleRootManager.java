// Stand-in for IntelliJ IDEA: the module's roots (content entry, source/resource folders, jar libraries), written from the plugin's calls.
package standin.ide;

import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEnumerator;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import org.jetbrains.jps.model.JpsElement;
import org.jetbrains.jps.model.java.JavaResourceRootType;
import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class StandInModuleRootManager extends ModuleRootManager {
    private final StandInModule module;
    private List<Entry> entries = new ArrayList<>();
    private final List<Library> libraries = new ArrayList<>();
    private Consumer<VirtualFile> sourceRootListener = f -> { };

    public StandInModuleRootManager(StandInModule module, VirtualFile contentRoot) {
        this.module = module;
        entries.add(new Entry(contentRoot));
    }

    /** Called with every source or resource root that becomes part of the module. */
    public void setSourceRootListener(Consumer<VirtualFile> listener) {
        this.sourceRootListener = listener;
    }

    public StandInModule getModule() {
        return module;
    }

    /** Adds a source or resource root, to the content entry that holds it (or a new entry). */
    public void addSourceRoot(VirtualFile file, JpsModuleSourceRootType<?> type) {
        // This takes effect at once and notifies the listener, with no modifiable model to commit,
        // which IntelliJ requires for root changes.
        entryFor(entries, file).folders.add(new Folder(file, type, null));
        rootAdded(file);
    }

    void addLibrary(String name, VirtualFile root) {
        libraries.add(new Lib(name, root));
    }

    public List<VirtualFile> getContentRoots() {
        List<VirtualFile> out = new ArrayList<>();
        for (Entry e : entries) out.add(e.file);
        return out;
    }

    public boolean isInTestRoot(VirtualFile file) {
        for (Entry e : entries) {
            for (Folder f : e.folders) {
                if (f.type.isForTests() && VfsUtilCore.isAncestor(f.file, file, false)) return true;
            }
        }
        return false;
    }

    /** True if the file is in a Java source root (not a resource root). */
    public boolean isInSourceRoot(VirtualFile file) {
        for (Entry e : entries) {
            for (Folder f : e.folders) {
                if (f.type instanceof JavaSourceRootType && VfsUtilCore.isAncestor(f.file, file, false)) return true;
            }
        }
        return false;
    }

    /** True if the file is in a source or resource root. */
    public boolean isInAnySourceRoot(VirtualFile file) {
        for (Entry e : entries) {
            for (Folder f : e.folders) {
                if (VfsUtilCore.isAncestor(f.file, file, false)) return true;
            }
        }
        return false;
    }

    private void rootAdded(VirtualFile file) {
        sourceRootListener.accept(file);
        ProjectRootManager prm = ProjectRootManager.getInstance(module.getProject());
        if (prm instanceof StandInProjectRootManager) ((StandInProjectRootManager) prm).rootsChanged();
    }

    @Override
    public ContentEntry[] getContentEntries() {
        return entries.toArray(new ContentEntry[0]);
    }

    @Override
    public List<VirtualFile> getSourceRoots(JpsModuleSourceRootType<?> rootType) {
        return sourceRoots(entries, rootType);
    }

    @Override
    public VirtualFile[] getSourceRoots(boolean includingTests) {
        return sourceRoots(entries, includingTests);
    }

    @Override
    public OrderEnumerator orderEntries() {
        return new OrderEnumerator() {
            @Override
            public OrderEnumerator librariesOnly() {
                return this;
            }

            @Override
            public void forEachLibrary(Processor<? super Library> processor) {
                for (Library library : new ArrayList<>(libraries)) {
                    if (!processor.process(library)) return;
                }
            }
        };
    }

    /** An editable copy of the roots; {@link #commit} takes it over. */
    public ModifiableRootModel getModifiableModel() {
        List<Entry> copy = new ArrayList<>();
        for (Entry e : entries) {
            Entry c = new Entry(e.file);
            c.folders.addAll(e.folders);
            copy.add(c);
        }
        return new Model(copy);
    }

    /**
     * Only folders whose file was in no folder before are announced through rootAdded. A commit
     * that only removes roots, or only changes a root's type, calls neither the listener nor
     * rootsChanged, whereas IntelliJ fires a roots change for any committed change. The model's
     * list becomes the live list without a copy.
     */
    public void commit(ModifiableRootModel model) {
        List<Entry> newEntries = ((Model) model).entries;
        List<VirtualFile> before = new ArrayList<>();
        for (Entry e : entries) for (Folder f : e.folders) before.add(f.file);
        entries = newEntries;
        for (Entry e : newEntries) {
            for (Folder f : e.folders) {
                if (f.file != null && !before.contains(f.file)) rootAdded(f.file);
            }
        }
    }

    private static Entry entryFor(List<Entry> entries, VirtualFile file) {
        for (Entry e : entries) {
            if (VfsUtilCore.isAncestor(e.file, file, false)) return e;
        }
        Entry e = new Entry(file);
        entries.add(e);
        return e;
    }

    private static List<VirtualFile> sourceRoots(List<Entry> entries, JpsModuleSourceRootType<?> rootType) {
        List<VirtualFile> out = new ArrayList<>();
        for (Entry e : entries) {
            for (Folder f : e.folders) if (f.type == rootType && f.file != null) out.add(f.file);
        }
        return out;
    }

    private static VirtualFile[] sourceRoots(List<Entry> entries, boolean includingTests) {
        List<VirtualFile> out = new ArrayList<>();
        for (Entry e : entries) {
            for (Folder f : e.folders) {
                if (f.file == null || f.type instanceof JavaResourceRootType) continue;
                if (includingTests || !f.type.isForTests()) out.add(f.file);
            }
        }
        return out.toArray(VirtualFile.EMPTY_ARRAY);
    }

    private static final class Model implements ModifiableRootModel {
        final List<Entry> entries;

        Model(List<Entry> entries) {
            this.entries = entries;
        }

        @Override
        public ContentEntry[] getContentEntries() {
            return entries.toArray(new ContentEntry[0]);
        }

        @Override
        public List<VirtualFile> getSourceRoots(JpsModuleSourceRootType<?> rootType) {
            return sourceRoots(entries, rootType);
        }

        @Override
        public VirtualFile[] getSourceRoots(boolean includingTests) {
            return sourceRoots(entries, includingTests);
        }
    }

    private static final class Entry implements ContentEntry {
        final VirtualFile file;
        final List<Folder> folders = new ArrayList<>();

        Entry(VirtualFile file) {
            this.file = file;
        }

        @Override
        public VirtualFile getFile() {
            return file;
        }

        @Override
        public SourceFolder[] getSourceFolders() {
            return folders.toArray(new SourceFolder[0]);
        }

        @Override
        public <P extends JpsElement> SourceFolder addSourceFolder(VirtualFile file, JpsModuleSourceRootType<P> type, P properties) {
            Folder f = new Folder(file, type, properties);
            folders.add(f);
            return f;
        }

        @Override
        public String toString() {
            return "ContentEntry(" + file.getPath() + ")";
        }
    }

    private static final class Folder implements SourceFolder {
        final VirtualFile file;
        final JpsModuleSourceRootType<?> type;
        final JpsElement properties;

        Folder(VirtualFile file, JpsModuleSourceRootType<?> type, JpsElement properties) {
            this.file = file;
            this.type = type;
            this.properties = properties;
        }

        @Override
        public VirtualFile getFile() {
            return file;
        }

        @Override
        public JpsModuleSourceRootType<?> getRootType() {
            return type;
        }

        @Override
        public String toString() {
            return "SourceFolder(" + (file == null ? null : file.getPath()) + ", " + type + ")";
        }
    }

    private static final class Lib implements Library {
        final String name;
        final VirtualFile root;

        Lib(String name, VirtualFile root) {
            this.name = name;
            this.root = root;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "Library(" + name + ")";
        }
    }
}
