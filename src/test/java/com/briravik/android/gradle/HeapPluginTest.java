/*
 * Integration tests that copy the example Android app to a temporary folder, patch its
 * build.gradle, run a real Gradle binary on it with the plugin jar, and check the combined log and
 * the generated files. example must run first, because gradle works in the project folder it sets.
 * The unedited example enables Heap for release but not for debug, and most assertions rely on
 * that.
 */
package com.briravik.android.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Gradle with the plugin jar on a copy of example/, the way a user's build applies it.
 */
public class HeapPluginTest {
  /**
   * This is read once when the class loads, so a missing exampleDir property makes new File throw
   * and fails every test.
   */
  private static final Path EXAMPLE = new File(System.getProperty("exampleDir")).toPath();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File project;

  /** Copies example/ and edits its build.gradle: each pair replaces a text, a lone one is appended. */
  private void example(String... edits) throws Exception {
    // Each test gets a fresh TemporaryFolder root, so copies never mix.
    project = tmp.getRoot();
    try (Stream<Path> files = Files.walk(EXAMPLE)) {
      for (Path from : (Iterable<Path>) files::iterator) {
        Path rel = EXAMPLE.relativize(from);
        // Path.startsWith compares whole name elements, so only the top-level build and .gradle
        // folders are skipped. This keeps the example's stale outputs and caches out of the copy.
        if (!rel.startsWith("build") && !rel.startsWith(".gradle") && Files.isRegularFile(from)) {
          Files.createDirectories(project.toPath().resolve(rel).getParent());
          Files.copy(from, project.toPath().resolve(rel));
        }
      }
    }
    String script = read(new File(project, "build.gradle"));
    for (int i = 0; i < edits.length; i += 2) {
      // An odd final edit is appended. With five edits, 0 and 1 replace, 2 and 3 replace, and
      // since 5 is not less than 5, edit 4 is appended.
      script = i + 1 < edits.length ? script.replace(edits[i], edits[i + 1]) : script + edits[i];
    }
    Files.write(new File(project, "build.gradle").toPath(), script.getBytes("UTF-8"));
  }

  /** Runs Gradle as a user does on the copy, checks that it succeeds or fails, and returns what it printed. */
  private String gradle(boolean succeeds, String... tasks) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList(
        System.getProperty("gradleHome") + "/bin/gradle", "--offline",
        "-PheapPluginJar=" + System.getProperty("heapPluginJar")));
    cmd.addAll(Arrays.asList(tasks));
    return run(succeeds, new ProcessBuilder(cmd).directory(project));
  }

  private static String run(boolean succeeds, ProcessBuilder command) throws Exception {
    // Stderr is merged into stdout and read in full before waitFor, so a full pipe cannot stall
    // the process, and errors end up in the log.
    Process process = command.redirectErrorStream(true).start();
    String output = text(process.getInputStream());
    // The log is the assertion message, so a wrong exit status shows what Gradle printed.
    assertEquals(output, succeeds, process.waitFor() == 0);
    return output;
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  private static String text(InputStream in) {
    try (Scanner s = new Scanner(in, "UTF-8")) {
      // The \\A delimiter matches only at the start of input, so next returns the whole stream as
      // one token; an empty stream makes next throw.
      return s.useDelimiter("\\A").next();
    }
  }

  private static String resource(String path) {
    return text(HeapPlugin.class.getResourceAsStream(path));
  }

  private static String notEnabled(String variant) {
    return "Heap is not enabled for " + variant + " build variant.";
  }

  @Test
  public void requiresTheAndroidApplicationPlugin() throws Exception {
    // Swaps the Android plugin for java and opens a block comment at the android block. The
    // appended last edit closes it, which comments out the rest of the script.
    example("apply plugin: 'com.android.application'", "apply plugin: 'java'",
        "\nandroid {", "\n/* without the android block\nandroid {", "*/\n");
    String output = gradle(false, "tasks");
    assertTrue(output, output.contains("Heap Gradle plugin requires android application plugin"));
  }

  @Test
  public void licenceTasksPrintTheJarsLicenceFiles() throws Exception {
    example();
    String output = gradle(true, "tasks", "heapLicense", "heapNotice", "heapProtobufTxtInfo");
    assertTrue(output, output.contains("Heap tasks\n----------\n"));
    assertTrue(output, output.contains("heapProtobufTxtInfo - Print protobuf.txt."));
    assertTrue(output, output.contains(resource("/LICENSE")));
    assertTrue(output, output.contains(resource("/NOTICE")));
    assertTrue(output, output.contains(resource("/licenses/protobuf.txt")));
  }

  @Test
  public void defaultConfigAndBuildTypeEnableAndAFlavorsFalseOverridesTheDefault()
      throws Exception {
    // freeDebug gets true from defaultConfig but false from free, and paidDebug keeps true.
    // freeRelease stays enabled, so the release build type wins over the flavor's false.
    example("android.defaultConfig.ext.heap = [enabled: true]\n"
        + "android.productFlavors { free { ext.heap = [enabled: false] }; paid {} }\n");
    String output = gradle(true, "checkHeapRequirementsForFreeDebug",
        "checkHeapRequirementsForPaidDebug", "checkHeapRequirementsForFreeRelease");
    assertTrue(output, output.contains(notEnabled("freeDebug")));
    assertFalse(output, output.contains(notEnabled("paidDebug")));
    assertFalse(output, output.contains(notEnabled("freeRelease")));
  }

  @Test
  public void aFlavorEnables() throws Exception {
    example("android.productFlavors { free {}; paid { ext.heap = [enabled: true] } }\n");
    String output = gradle(true, "checkHeapRequirementsForFreeDebug",
        "checkHeapRequirementsForPaidDebug");
    assertTrue(output, output.contains(notEnabled("freeDebug")));
    assertFalse(output, output.contains(notEnabled("paidDebug")));
  }

  @Test
  public void aHeapValueThatIsNotAMapFails() throws Exception {
    example("android.buildTypes.debug.ext.heap = true\n");
    String output = gradle(false, "tasks");
    assertTrue(output, output.contains("Extra property \"heap\" must be a map."));
  }

  @Test
  public void preflightPassesForTheEnabledVariantOnly() throws Exception {
    example();
    String output =
        gradle(true, "checkHeapRequirementsForDebug", "checkHeapRequirementsForRelease");
    assertTrue(output, output.contains("Running preflight checks for Heap..."));
    assertTrue(output, output.contains(notEnabled("debug")));
    assertFalse(output, output.contains(notEnabled("release")));
    assertFalse(output, output.contains("has not been instrumented"));
  }

  @Test
  public void preflightChecksMinSdkVersionWhenThePluginVersionIsUnknown() throws Exception {
    // The Android Gradle plugin version is replaced with a non-numeric one, which makes it
    // unknown. Raising minSdkVersion to 24 gives the preflight something to report.
    example("gradle:2.2.2'", "gradle:debian'", "minSdkVersion 15", "minSdkVersion 24");
    String output = gradle(true, "checkHeapRequirementsForRelease");
    assertTrue(output, output.contains("release has a minimum SDK version of 24."));
  }

  @Test
  public void resourceValuesMarkEveryVariantAndTheEnabledOnes() throws Exception {
    example();
    gradle(true, "generateDebugResValues", "generateReleaseResValues");
    String values = "build/generated/res/resValues/%s/values/generated.xml";
    String debug = read(new File(project, String.format(values, "debug")));
    String release = read(new File(project, String.format(values, "release")));
    for (String xml : new String[] {debug, release}) {
      assertTrue(xml, xml.contains("<bool name=\"com.briravik.android.pluginApplied\">true</bool>"));
      assertTrue(xml, xml.contains("<string name=\"com.briravik.android.buildConfigPkgName\" "
          + "translatable=\"false\">com.briravik.example</string>"));
    }
    // Debug has no extPropEnabled entry at all rather than a false one, while both variants get
    // pluginApplied and the package name.
    assertFalse(debug, debug.contains("com.briravik.android.extPropEnabled"));
    assertTrue(release, release.contains("<bool name=\"com.briravik.android.extPropEnabled\">true"));
  }

  @Test
  public void assembleInstrumentsAndSignsTheEnabledVariant() throws Exception {
    example("heap { gradlePluginLogLevel = LogLevel.DEBUG }\n");
    String output = gradle(true, "assembleDebug", "assembleRelease");

    String specs = read(new File(project, "build/generated/heap/instrumentation_specs.pbtxt"));
    assertTrue(specs, specs.contains("name: \"ViewOnClickListener_onClick\""));
    assertTrue(specs, specs.contains("name: \"OnClickAttributeValue_onHelloClick\""));
    assertTrue(output, output.contains("instrumentor: spec \"OnClickAttributeValue_onHelloClick\""));
    assertTrue(output, output.contains("+ apksigner sign --ks-key-alias example"));
    // The apksigner command line is echoed, but the keystore password argument must not appear in
    // it.
    assertFalse(output, output.contains("pass:example"));
    // For an enabled variant, the APK from before instrumentation is left under build/tmp; debug
    // has none.
    assertTrue(new File(project, "build/tmp/assembleRelease/example-release-uninstrumented.apk")
        .isFile());
    // Checking the certificate on the final release APK shows that it was re-signed with the
    // example key.
    String certs = run(true, new ProcessBuilder(
        System.getProperty("sdkDir") + "/build-tools/29.0.3/apksigner", "verify", "--print-certs",
        new File(project, "build/outputs/apk/example-release.apk").toString()));
    assertTrue(certs, certs.contains("certificate DN: CN=Heap example"));

    assertTrue(output, output.contains(
        "Heap is not enabled for debug: Heap will not capture all events"));
    // Splitting on the text yields one more piece than there are matches, so one match gives two
    // pieces and 2 - 1 = 1: only the release variant ran the instrumentor.
    assertEquals(1, output.split("instrumentor: spec \"ViewOnClickListener").length - 1);
    assertTrue(new File(project, "build/outputs/apk/example-debug.apk").isFile());
    assertFalse(new File(project, "build/tmp/assembleDebug/example-debug-uninstrumented.apk")
        .exists());
  }

  @Test
  public void instantRunFailsThePreflightAndSkipsInstrumentation() throws Exception {
    // Declaring a task with this name is enough for the plugin to report Instant Run. The build
    // still succeeds, but nothing is instrumented.
    example("task generateReleaseInstantRunAppInfo\n");
    String output = gradle(true, "assembleRelease");
    assertTrue(output, output.contains("Instant Run detected."));
    assertTrue(output, output.contains(
        "Heap preflight checks failed for release. Skipping instrumentation."));
    assertFalse(new File(project, "build/tmp/assembleRelease/example-release-uninstrumented.apk")
        .exists());
  }

  @Test
  public void androidGradlePlugin3_2AddsOnlyTheLicenceTasks() throws Exception {
    // The declared classpath says 3.2.0 while resolution is forced back to 2.2.2, so the older
    // Android plugin still runs. The test sees the plugin treat the build as 3.2.0 and keep only
    // the licence tasks.
    example("classpath 'com.android.tools.build:gradle:2.2.2'",
        "classpath 'com.android.tools.build:gradle:3.2.0'\n        configurations.classpath"
            + ".resolutionStrategy.force 'com.android.tools.build:gradle:2.2.2'");
    String output = gradle(true, "tasks", "--all");
    assertTrue(output, output.contains(
        "Heap Gradle plugin does not run for Android Gradle plugin versions >= 3.2.0."));
    assertTrue(output, output.contains("heapLicense"));
    assertFalse(output, output.contains("checkHeapRequirementsFor"));
  }
}
