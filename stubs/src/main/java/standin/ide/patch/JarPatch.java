// Stand-in for IntelliJ IDEA: a build-time patch that adds static methods which the jar's trimmed classes
// lack (every jar member stays as it is): ContainerUtil.findInstance.
// Each added method calls its body in JarExtras. Usage: JarPatch <kotlin-compiler.jar> <output class folder>;
// the output folder goes ahead of the jar on the compile and run class paths.
package standin.ide.patch;

import org.jetbrains.org.objectweb.asm.ClassReader;
import org.jetbrains.org.objectweb.asm.ClassVisitor;
import org.jetbrains.org.objectweb.asm.ClassWriter;
import org.jetbrains.org.objectweb.asm.MethodVisitor;
import org.jetbrains.org.objectweb.asm.Opcodes;
import org.jetbrains.org.objectweb.asm.Type;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class JarPatch {
  private static final String EXTRAS = "standin/ide/patch/JarExtras";

  /** A static method added to a jar class. */
  record Added(String owner, String name, String desc, String signature) {
  }

  static final List<Added> ADDED = List.of(
      new Added("com/intellij/util/containers/ContainerUtil", "findInstance",
          "(Ljava/lang/Iterable;Ljava/lang/Class;)Ljava/lang/Object;",
          "<T:Ljava/lang/Object;>(Ljava/lang/Iterable<*>;Ljava/lang/Class<TT;>;)TT;"));

  private JarPatch() {
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("usage: JarPatch <kotlin-compiler.jar> <output class folder>");
      System.exit(2);
    }
    try (ZipFile jar = new ZipFile(args[0])) {
      for (Added added : ADDED) {
        String classFile = added.owner() + ".class";
        ZipEntry entry = jar.getEntry(classFile);
        if (entry == null) throw new IOException(classFile + " not in " + args[0]);
        byte[] original;
        try (InputStream in = jar.getInputStream(entry)) {
          original = in.readAllBytes();
        }
        Path out = Path.of(args[1]).resolve(classFile);
        Files.createDirectories(out.getParent());
        Files.write(out, patch(original, added));
      }
    }
  }

  /** The class with the method added (unchanged if it has one already). */
  static byte[] patch(byte[] classFile, Added added) {
    ClassReader reader = new ClassReader(classFile);
    ClassWriter writer = new ClassWriter(reader, 0);
    reader.accept(new ClassVisitor(Opcodes.API_VERSION, writer) {
      private boolean present;

      @Override
      public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
        if (added.name().equals(name) && added.desc().equals(descriptor)) present = true;
        return super.visitMethod(access, name, descriptor, signature, exceptions);
      }

      @Override
      public void visitEnd() {
        if (!present) {
          MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, added.name(), added.desc(),
              added.signature(), null);
          mv.visitCode();
          Type[] args = Type.getArgumentTypes(added.desc());
          for (int i = 0; i < args.length; i++) mv.visitVarInsn(Opcodes.ALOAD, i);
          mv.visitMethodInsn(Opcodes.INVOKESTATIC, EXTRAS, added.name(), added.desc(), false);
          mv.visitInsn(Type.getReturnType(added.desc()).getOpcode(Opcodes.IRETURN));
          mv.visitMaxs(args.length, args.length);
          mv.visitEnd();
        }
        super.visitEnd();
      }
    }, 0);
    return writer.toByteArray();
  }
}
