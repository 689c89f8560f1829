package org.quanolin.intellij.community;

import java.nio.file.Path;
import java.util.Arrays;

import standin.ide.Ide;

/** Runs one command of the stand-in IDE on a fresh copy of the sample project and returns what it prints. */
public final class Sample {

  public static final Path DIR = Path.of("src/test/resources/sample");

  private Sample() {
  }

  public static String run(String... args) {
    String[] withCopy = Arrays.copyOf(args, args.length + 1);
    withCopy[args.length] = "--copy";
    return Ide.run(DIR, withCopy);
  }
}
