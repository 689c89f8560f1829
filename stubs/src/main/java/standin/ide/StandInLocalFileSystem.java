// Stand-in for IntelliJ IDEA: a writable local file system for the core (the core's own is read-only), so PSI edits,
// new files and new folders work on the opened project folder.
package standin.ide;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.local.CoreLocalFileSystem;
import com.intellij.openapi.vfs.local.CoreLocalVirtualFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Reads the disk directly on every call and allows writing, creating, deleting, moving and
 * renaming. Renames and moves are remembered so that currentPath can follow them.
 */
public class StandInLocalFileSystem extends CoreLocalFileSystem {
    private final java.util.Map<Path, Path> movedTo = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public VirtualFile findFileByIoFile(File file) {
        return findFileByNioFile(file.toPath());
    }

    @Override
    public VirtualFile findFileByNioFile(Path path) {
        Path p = path.toAbsolutePath().normalize();
        // A new LocalFile is made on each call, so two lookups of one path give different objects,
        // unlike IntelliJ's VFS, which reuses one instance per path.
        return Files.exists(p) ? new LocalFile(this, p) : null;
    }

    @Override
    public VirtualFile findFileByPath(String path) {
        try {
            return findFileByNioFile(Paths.get(path));
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public VirtualFile refreshAndFindFileByPath(String path) {
        return findFileByPath(path);
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    private static Path pathOf(VirtualFile file) {
        return Paths.get(file.getPath());
    }

    @Override
    protected void deleteFile(Object requestor, VirtualFile file) throws IOException {
        VirtualFile parent = file.getParent();
        fireBeforeFileDeletion(requestor, file);
        Path p = pathOf(file);
        if (Files.isDirectory(p)) {
            try (Stream<Path> walk = Files.walk(p)) {
                List<Path> all = new ArrayList<>();
                walk.forEach(all::add);
                for (int i = all.size() - 1; i >= 0; i--) Files.deleteIfExists(all.get(i));
            }
        } else {
            Files.deleteIfExists(p);
        }
        fireFileDeleted(requestor, file, file.getName(), parent);
    }

    @Override
    protected void moveFile(Object requestor, VirtualFile file, VirtualFile newParent) throws IOException {
        Path to = pathOf(newParent).resolve(file.getName());
        // Unlike deletion and creation here, a move or rename fires no file system events, whereas
        // IntelliJ sends them to listeners.
        Files.move(pathOf(file), to);
        movedTo.put(pathOf(file).toAbsolutePath().normalize(), to.toAbsolutePath().normalize());
    }

    @Override
    protected void renameFile(Object requestor, VirtualFile file, String newName) throws IOException {
        Path to = pathOf(file).resolveSibling(newName);
        Files.move(pathOf(file), to);
        movedTo.put(pathOf(file).toAbsolutePath().normalize(), to.toAbsolutePath().normalize());
    }

    /**
     * Where a file renamed or moved by this file system (itself or a folder above it) is now. The core's virtual files
     * keep their path, so PSI still held for the old path saves its changes there.
     */
    public Path currentPath(Path path) {
        Path cur = path.toAbsolutePath().normalize();
        for (int hops = 0; hops < 100; hops++) {
            Path found = null;
            for (Path q = cur; q != null; q = q.getParent()) {
                Path to = movedTo.get(q);
                if (to != null) {
                    found = to.resolve(q.relativize(cur).toString());
                    break;
                }
            }
            if (found == null || found.equals(cur)) return cur;
            cur = found;
        }
        return cur;
    }

    @Override
    public VirtualFile createChildFile(Object requestor, VirtualFile parent, String name) throws IOException {
        Path p = pathOf(parent).resolve(name);
        if (Files.exists(p)) throw new IOException("File already exists: " + p);
        Files.createFile(p);
        VirtualFile created = new LocalFile(this, p);
        fireFileCreated(requestor, created);
        return created;
    }

    @Override
    public VirtualFile createChildDirectory(Object requestor, VirtualFile parent, String name) throws IOException {
        Path p = pathOf(parent).resolve(name);
        if (Files.exists(p)) throw new IOException("Directory already exists: " + p);
        Files.createDirectories(p);
        VirtualFile created = new LocalFile(this, p);
        fireFileCreated(requestor, created);
        return created;
    }

    @Override
    public VirtualFile copyFile(Object requestor, VirtualFile file, VirtualFile newParent, String copyName) throws IOException {
        Path target = pathOf(newParent).resolve(copyName);
        Files.copy(pathOf(file), target, StandardCopyOption.REPLACE_EXISTING);
        VirtualFile created = new LocalFile(this, target);
        fireFileCreated(requestor, created);
        return created;
    }

    /** A local file whose children are read afresh and which can be written. */
    static final class LocalFile extends CoreLocalVirtualFile {
        private final StandInLocalFileSystem fs;

        LocalFile(StandInLocalFileSystem fs, Path path) {
            super(fs, path);
            this.fs = fs;
        }

        @Override
        public boolean isWritable() {
            // renamed or moved by this file system: PSI still held for it may change (and is saved where it is now)
            return Files.isWritable(Files.exists(getFile()) ? getFile() : fs.currentPath(getFile()));
        }

        @Override
        public boolean isDirectory() {
            return Files.isDirectory(getFile());
        }

        @Override
        public long getLength() {
            try {
                return Files.isRegularFile(getFile()) ? Files.size(getFile()) : 0;
            } catch (IOException e) {
                return 0;
            }
        }

        @Override
        public long getTimeStamp() {
            try {
                return Files.getLastModifiedTime(getFile()).toMillis();
            } catch (IOException e) {
                return 0;
            }
        }

        @Override
        public VirtualFile getParent() {
            Path parent = getFile().getParent();
            return parent == null ? null : new LocalFile(fs, parent);
        }

        @Override
        public VirtualFile[] getChildren() {
            if (!Files.isDirectory(getFile())) return VirtualFile.EMPTY_ARRAY;
            List<VirtualFile> out = new ArrayList<>();
            try (Stream<Path> list = Files.list(getFile())) {
                list.sorted().forEach(p -> out.add(new LocalFile(fs, p)));
            } catch (IOException e) {
                return VirtualFile.EMPTY_ARRAY;
            }
            return out.toArray(VirtualFile.EMPTY_ARRAY);
        }

        @Override
        public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
            Path p = getFile();
            fs.fireBeforeContentsChange(requestor, this);
            OutputStream out = Files.newOutputStream(p);
            return new java.io.FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    super.close();
                    fs.fireContentsChanged(requestor, LocalFile.this, 0);
                }
            };
        }

        @Override
        public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
            // No refresh is done here, since every read goes to the disk; the asynchronous and
            // recursive flags are ignored and postRunnable runs at once on the calling thread.
            if (postRunnable != null) postRunnable.run();
        }
    }
}
