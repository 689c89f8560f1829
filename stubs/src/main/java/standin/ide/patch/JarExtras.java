// Stand-in for IntelliJ IDEA: the bodies of the static methods that JarPatch adds to the jar's trimmed classes.
package standin.ide.patch;

public final class JarExtras {

  private JarExtras() {
  }

  /** ContainerUtil.findInstance: the first element that is an instance of the class, or null. */
  public static <T> T findInstance(Iterable<?> iterable, Class<T> aClass) {
    for (Object o : iterable) {
      if (aClass.isInstance(o)) return aClass.cast(o);
    }
    return null;
  }
}
