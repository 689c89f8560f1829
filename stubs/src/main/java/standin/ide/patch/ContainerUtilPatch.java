// Stand-in for IntelliJ IDEA: a build-time patch that adds the missing
// `static <T> T findInstance(Iterable<?>, Class<T>)` to the jar's com.intellij.util.containers.ContainerUtil
// (every jar member stays as it is). Usage: ContainerUtilPatch <kotlin-compiler.jar> <output class folder>;
// put the output folder ahead of the jar on the compile and run class paths.
package standin.ide.patch;

import org.jetbrains.org.objectweb.asm.ClassReader;
import org.jetbrains.org.objectweb.asm.ClassVisitor;
import org.jetbrains.org.objectweb.asm.ClassWriter;
import org.jetbrains.org.objectweb.asm.MethodVisitor;
import org.jetbrains.org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ContainerUtilPatch {
  private static final String CLASS_FILE = "com/intellij/util/containers/ContainerUtil.class";
  private static final String NAME = "findInstance";
  private static final String DESC = "(Ljava/lang/Iterable;Ljava/lang/Class;)Ljava/lang/Object;";
  private static final String SIGNATURE = "<T:Ljava/lang/Object;>(Ljava/lang/Iterable<*>;Ljava/lang/Class<TT;>;)TT;";

  private ContainerUtilPatch() {
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: ContainerUtilPatch <kotlin-compiler.jar> <output class folder>");
      System.exit(2);
    }
    byte[] original;
    try (ZipFile jar = new ZipFile(args[0])) {
      ZipEntry entry = jar.getEntry(CLASS_FILE);
      if (entry == null) throw new IOException(CLASS_FILE + " not in " + args[0]);
      try (InputStream in = jar.getInputStream(entry)) {
        original = in.readAllBytes();
      }
    }
    Path out = Path.of(args[1]).resolve(CLASS_FILE);
    Files.createDirectories(out.getParent());
    Files.write(out, patch(original));
  }

  /** The class with the findInstance method added (unchanged if it has one already). */
  static byte[] patch(byte[] classFile) {
    ClassReader reader = new ClassReader(classFile);
    ClassWriter writer = new ClassWriter(reader, 0);
    reader.accept(new ClassVisitor(Opcodes.API_VERSION, writer) {
      private boolean present;

      @Override
      public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        if (NAME.equals(name) && DESC.equals(descriptor)) present = true;
        return super.visitMethod(access, name, descriptor, signature, exceptions);
      }

      @Override
      public void visitEnd() {
        if (!present) {
          MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, NAME, DESC, SIGNATURE, null);
          mv.visitCode();
          mv.visitVarInsn(Opcodes.ALOAD, 0);
          mv.visitVarInsn(Opcodes.ALOAD, 1);
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, "standin/ide/patch/ContainerUtilExtras", NAME, DESC, false);
          mv.visitInsn(Opcodes.ARETURN);
          mv.visitMaxs(2, 2);
          mv.visitEnd();
        }
        super.visitEnd();
      }
    }, 0);
    return writer.toByteArray();
  }
}
