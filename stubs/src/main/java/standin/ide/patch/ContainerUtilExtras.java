// Stand-in for IntelliJ IDEA: the body of ContainerUtil.findInstance, which the jar's ContainerUtil lacks;
// ContainerUtilPatch adds a findInstance method to ContainerUtil that calls this one.
package standin.ide.patch;

public final class ContainerUtilExtras {

  private ContainerUtilExtras() {
  }

  /** The first element that is an instance of the class, or null. */
  public static <T> T findInstance(Iterable<?> iterable, Class<T> aClass) {
    for (Object o : iterable) {
      if (aClass.isInstance(o)) return aClass.cast(o);
    }
    return null;
  }
}
