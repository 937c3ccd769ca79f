/*
 * Registers a Gradle plugin that, once the app project is evaluated, adds tasks that print bundled
 * license text and wires each Android application variant so its APK can be rewritten by a bundled
 * instrumentor after assembly. apply first reads the "enabled" flags from the "heap" extra
 * property maps on build types, product flavors and the default config into two shared maps, which
 * isHeapEnabledForVariant reads both while configuring and inside each preflight task. Each
 * variant's assemble task depends on its preflight task, and the preflight's didWork flag tells
 * the assemble doLast action whether to generate the spec file and run the instrumentor.
 * runInstrumentation extracts the bundled binaries and scripts into the task's temporary
 * directory, moves the original APK aside and runs a shell script that writes the instrumented APK
 * back to the original path.
 */
package com.briravik.android.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.api.AndroidSourceSet;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.android.build.gradle.internal.dsl.BuildType;
import com.android.builder.model.BaseConfig;
import com.android.builder.model.ProductFlavor;
import com.android.builder.model.SigningConfig;
import com.google.protobuf.TextFormat;
import com.briravik.android.build.InstrumentationSpecProtos;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.tools.ant.taskdefs.condition.Os;
import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownDomainObjectException;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logger;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.api.plugins.ExtraPropertiesExtension;
import org.gradle.util.VersionNumber;

public class HeapPlugin implements Plugin<Project> {
  /**
   * Set in the afterEvaluate callback to <sdk>/build-tools/<buildToolsVersion> and prepended to
   * the instrumentor script's PATH, so it is null until apply's callback has run.
   */
  private Path buildToolsDir = null;
  /**
   * Stored by apply and used later by the version lookup, the log level fallback and the preflight
   * tasks.
   */
  private Project project;
  /**
   * Copied from the extension in afterEvaluate; null means getLogLevel falls back to Gradle's own
   * level.
   */
  private LogLevel gradlePluginLogLevel = null;
  /**
   * Build type name mapped to its explicit "enabled" value; build types that declare nothing are
   * absent and count as disabled.
   */
  private Map<String, Boolean> instrumentedBuildTypeNames =
          new HashMap<String, Boolean>();
  // Only contains product flavors that explicitly declare whether Heap is
  // enabled or disabled.
  private Map<String, Boolean> instrumentedProductFlavorNames =
          new HashMap<String, Boolean>();
  /**
   * Assigned in apply before any callback runs; every warning and debug message in this class goes
   * through it.
   */
  Logger logger;

  private boolean isMac() {
    return Os.isFamily(Os.FAMILY_MAC);
  }

  private boolean isLinux() {
    // Matches any os.name that contains "linux" in any letter case, so "Linux" passes after
    // lower-casing.
    return System.getProperty("os.name").toLowerCase(Locale.ENGLISH)
            .contains("linux");
  }

  private void createThirdPartyLicenseTasks(Project project) {
    try {
      // Locates the jar this class was loaded from so that its entries can be listed.
      URI jar = HeapPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI();
      JarFile jarFile = new JarFile(new File(jar));
      Enumeration<JarEntry> entries = jarFile.entries();

      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();

        // Only file entries whose path starts with "licenses" become tasks; directory entries are
        // skipped.
        if (!entry.getName().startsWith("licenses") || entry.isDirectory()) {
          continue;
        }

        String fileName = new File(entry.getName()).getName();
        // Splits the file name on literal dots; for example "licenses/foo.bar.txt" gives "foo",
        // "bar" and "txt", and the loop below builds "heapFooBarTxtInfo".
        String[] fileNameParts = fileName.split("\\.");

        // Task name is "heap", then every dot-separated part of the file name
        // with its first letter upper case and the rest lower case, then "Info".
        StringBuilder taskName = new StringBuilder();
        taskName.append("heap");
        for (String fileNamePart : fileNameParts) {
          for (int i = 0; i < fileNamePart.toCharArray().length; i++) {
            char c = fileNamePart.toCharArray()[i];
            if (i == 0) {
              taskName.append(Character.toUpperCase(c));
            } else {
              taskName.append(Character.toLowerCase(c));
            }
          }
        }
        taskName.append("Info");

        // Prefixing "/" makes the path absolute, so getResourceAsStream looks it up from
        // the classpath root rather than this class's package.
        addPrintResourceTask(project,
            taskName.toString(),
            "Print " + fileName + ".",
            "/" + entry);
      }
      // Failures from opening or reading the jar are only logged, so a missing license task never
      // fails the build.
      jarFile.close();
    } catch (IOException | URISyntaxException e) {
      logger.warn("Exception creating Heap license tasks: " + e.getMessage());
    }
  }

  private void createNoticeTask(Project project) {
    // The resource is read only when the task runs, because addPrintResourceTask defers reading to
    // a doFirst action.
    addPrintResourceTask(project, "heapNotice", "Print NOTICE for Heap licenses.", "/NOTICE");
  }

  private void createLicenseTask(Project project) {
    addPrintResourceTask(project, "heapLicense", "Print LICENSE for Heap Android.", "/LICENSE");
  }

  // Adds a task with name taskName to project for printing resourcePath.
  private void addPrintResourceTask(Project project, String taskName, String taskDesc, final String resourcePath) {
    // Creating a task whose name already exists throws, so each resource name must map to a
    // different task name.
    DefaultTask resourceInfoTask =
            project.getTasks().create(taskName, DefaultTask.class);
    resourceInfoTask.setGroup("heap");
    resourceInfoTask.setDescription(taskDesc);

    // The action runs only at execution time and writes each line to standard output, not through
    // the logger, so the text shows at every log level.
    resourceInfoTask.doFirst(new Action<Task>() {
      public void execute(Task task) {
        InputStream resourceStream = HeapPlugin.class.getResourceAsStream(resourcePath);

        try {
          try (BufferedReader br = new BufferedReader(new InputStreamReader(resourceStream))) {
            for (String thirdPartyLicenseLine; (thirdPartyLicenseLine = br.readLine()) != null; ) {
              System.out.println(thirdPartyLicenseLine);
            }
          }
        } catch (IOException e) {
          logger.warn("Exception printing " + resourcePath + ": " + e.getMessage());
        }
      }
    });
  }

  private String getVariantInstantRunTaskName(final ApplicationVariant variant) {
    // substring(8) strips the 8-letter "assemble" prefix; for example "assembleFreeDebug" gives
    // "generateFreeDebugInstantRunAppInfo".
    return "generate" + variant.getAssemble().getName().substring(8) + "InstantRunAppInfo";
  }

  private String getVariantHeapRequirementsTaskName(final ApplicationVariant variant) {
    // Uses the same prefix stripping, so "assembleDebug" gives "checkHeapRequirementsForDebug".
    return "checkHeapRequirementsFor" + variant.getAssemble().getName().substring(8);
  }

  private VersionNumber getAndroidGradlePluginVersion() {
      // Looks at the root project's buildscript, where the Android Gradle plugin is usually
      // declared, not at this project's own buildscript.
      ConfigurationContainer configurations =
              project.getRootProject().getBuildscript().getConfigurations();
    if (configurations == null) {
      return VersionNumber.UNKNOWN;
    }

    try {
      Configuration classpathConfig =
              configurations.getByName("classpath");
      // Takes the first classpath dependency with group com.android.tools.build and name gradle;
      // when none matches, toArray()[0] throws and the catch below returns UNKNOWN.
      Dependency agpDep =
              (Dependency) classpathConfig.getDependencies()
                      .matching(
                              dep -> "com.android.tools.build".equals(dep.getGroup())
                                      && "gradle".equals(dep.getName()))
                      .toArray()[0];
      return VersionNumber.parse(agpDep.getVersion());
    } catch (UnknownDomainObjectException e) {
      logger.warn("Unknown classpath configuration.");
    } catch (ArrayIndexOutOfBoundsException e) {
      logger.warn("Failed to find com.android.tools.build:gradle dependency.");
    }
    return VersionNumber.UNKNOWN;
  }

  private boolean shouldAbortForAndroidGradle3_2() {
    // Any known version at or above 3.2.0 aborts; for example "3.1.4" continues and "3.2.0"
    // aborts, while an unknown version never aborts.
    VersionNumber minGradleVersion32 = new VersionNumber(3, 2, 0, null);
    VersionNumber agpVersion = getAndroidGradlePluginVersion();
    if (agpVersion == VersionNumber.UNKNOWN) {
      return false;
    }
    return agpVersion.compareTo(minGradleVersion32) >= 0;
  }

  private boolean shouldPerformMinSdkVersionCheck() {
    // An unknown version defaults to running the check; "2.3.3" skips it and "3.0.0" or later runs
    // it.
    VersionNumber minGradleVersion3 = VersionNumber.version(3);
    VersionNumber agpVersion = getAndroidGradlePluginVersion();
    if (agpVersion == VersionNumber.UNKNOWN) {
      return true;
    }
    return agpVersion.compareTo(minGradleVersion3) >= 0;
  }

  private boolean isHeapEnabledForVariant(ApplicationVariant variant, AppExtension android) {
    // A build type absent from the map counts as not instrumented.
    boolean isBuildTypeInstrumented = false;
    if (instrumentedBuildTypeNames.containsKey(variant.getBuildType().getName())) {
      isBuildTypeInstrumented =
              instrumentedBuildTypeNames.get(variant.getBuildType().getName());
    }

    // Starts from the default config's entry, which apply records only when it is enabled, so a
    // flavor can only switch it off by declaring false.
    boolean isProductFlavorInstrumented = false;
    if (instrumentedProductFlavorNames.containsKey(getDefaultConfigName(android))) {
      isProductFlavorInstrumented = instrumentedProductFlavorNames.get(getDefaultConfigName(android));
    }
    // The last of the variant's product flavors that declares a value wins.
    for (ProductFlavor pf : variant.getProductFlavors()) {
      if (instrumentedProductFlavorNames.containsKey(pf.getName())) {
        isProductFlavorInstrumented = instrumentedProductFlavorNames.get(pf.getName());
      }
    }

    // The two results are ORed, so a true on either side enables the variant; for example a
    // release build type with false and a flavor with true gives true.
    return isBuildTypeInstrumented || isProductFlavorInstrumented;
  }

  private DefaultTask createPreflightTask(Project project, final ApplicationVariant variant, final AppExtension android) {
    // Each variant gets its own task, and the assemble doLast action later reads its didWork flag
    // as the pass or fail result.
    final DefaultTask preflightTask =
            project.getTasks().create(getVariantHeapRequirementsTaskName(variant),
                    DefaultTask.class);
    preflightTask.setGroup("heap");
    preflightTask.setDescription("Run preflight checks for Heap plugin.");

    preflightTask.doFirst(new Action<Task>() {
      @Override
      public void execute(Task task) {

        logger.lifecycle("Running preflight checks for Heap...");


        HeapPluginExtension extension = project.getExtensions()
            .findByType(HeapPluginExtension.class);
        // The extension was registered in apply, so findByType returns it here.
        boolean overrideOsCheck = extension.getOverrideOsCheck();

        // Checks run in order (enabled, OS, minSdkVersion, Instant Run), and each failure sets
        // didWork to false and returns, so only the first failing check is reported.
        if (!isHeapEnabledForVariant(variant, android)) {
          // Short-circuiting here prevents any further potential warnings from
          // being printed.
          logger.warn("Heap plugin is applied, but Heap is not enabled for " +
                  variant.getName() + " build variant.");
          // didWork false makes the assemble doLast action skip instrumentation; the build itself
          // still succeeds.
          preflightTask.setDidWork(false);
          return;
        }
        logger.debug("Heap preflight check: Heap plugin is enabled? YES.");

        // The override lets other operating systems pass this check, but runInstrumentation
        // extracts a binary only on macOS or Linux.
        if (!isMac() && !isLinux() && !overrideOsCheck) {
          logger.warn("Heap Gradle plugin currently runs only on macOS and Linux. " +
                  "Your app has not been instrumented with Heap.");
          preflightTask.setDidWork(false);
          return;
        }
        logger.debug("Heap preflight check: OS is macOS/Linux? YES.");

        if (!shouldPerformMinSdkVersionCheck()) {
          logger.debug("Skipping preflight check for minSdkVersion.");
        } else {
          // Uses the merged flavor's min SDK level; for example 21 passes and 24 stops the
          // instrumentation.
          int minSdkVersion = variant.getMergedFlavor().getMinSdkVersion().getApiLevel();
          logger.debug("minSdkVersion = " + minSdkVersion);
          if (minSdkVersion > 23) {
            logger.warn("Heap Gradle plugin only supports variants with a minimum SDK version " +
                    "<= 23. " + variant.getName() + " has a minimum SDK version of " + minSdkVersion + ". " +
                    "Your app has not been instrumented with Heap.");
            preflightTask.setDidWork(false);
            return;
          }
          logger.debug("Heap preflight check: minSdkVersion <= 23? YES.");
        }

        // Do not instrument if the user is building with Instant Run enabled.
        Task instantRunTask = project.getTasks().findByPath(getVariantInstantRunTaskName(variant));
        if (instantRunTask != null) {
          logger.warn("Instant Run detected. Your app has not been instrumented with Heap. " +
                  "If you want to test your app with Heap enabled, please disable Instant Run.");
          preflightTask.setDidWork(false);
          return;
        }
        logger.debug("Heap preflight check: Instant Run is disabled? YES.");

        // Reached only when every check has passed; this is the only place didWork becomes true.
        preflightTask.setDidWork(true);
      }
    });
    return preflightTask;
  }

  // Extracts the map of extra properties for an extensible object.
  // For example, getHeapExtraProperty(android.buildTypes.debug) returns
  // the map found by accessing android.buildTypes.debug.heap, or null
  // when no "heap" extra property is set.
  private Map<String, Object>
  getHeapExtraProperty(ExtensionAware extensions) {
    // Reads the object's extra properties, which is where a build script's "ext.heap = [...]"
    // assignment is stored.
    ExtraPropertiesExtension extraProps = extensions.getExtensions().getExtraProperties();
    Object epObj = null;
    if (extraProps.has("heap")) {
      epObj = extraProps.get("heap");
    }

    if (epObj != null) {
      try {
        // A non-Map value makes the cast throw, and the exception is rethrown as
        // HeapGradleException with a message.
        return (Map<String, Object>) epObj;
      } catch (ClassCastException e) {
        throw new HeapGradleException("Extra property \"heap\" must be a map.", e);
      }
    }
    return null;
  }

  private boolean isHeapEnabledInExtension(ExtensionAware extensions) {
    Map<String, Object> props = getHeapExtraProperty(extensions);
    // True only when the map exists and "enabled" is set to true; a missing map or key gives
    // false.
    return (props != null
        && props.get("enabled") != null
        && (boolean) props.get("enabled"));
  }

  private boolean isHeapExplicitlyDisabledInExtension(ExtensionAware extensions) {
    Map<String, Object> props = getHeapExtraProperty(extensions);
    // The mirror of isHeapEnabledInExtension: true only for an explicit false, so a missing value
    // counts as neither enabled nor disabled.
    return (props != null
            && props.get("enabled") != null
            && !(boolean) props.get("enabled"));
  }

  private<T extends BaseConfig> void mapHeapExtraPropertiesExtensions(
          NamedDomainObjectContainer<T> extensions, Map<String, Boolean> targetMap) {
    // Records only objects that declare enabled true or false; undeclared objects stay absent, so
    // the caller can tell "unset" apart from "false".
    for (T obj : extensions) {
      if (isHeapEnabledInExtension((ExtensionAware) obj)) {
        targetMap.put(obj.getName(), true);
      } else if (isHeapExplicitlyDisabledInExtension((ExtensionAware) obj)) {
        targetMap.put(obj.getName(), false);
      }
    }
  }

  @Override
  public void apply(final Project project) {
    // Stored for the helper methods, which read the project directly instead of taking it as a
    // parameter.
    this.project = project;
    logger = project.getLogger();
    // Registered right away so the build script can configure it; its values are read in
    // afterEvaluate, when the script has finished.
    project.getExtensions().create("heap", HeapPluginExtension.class);

    // Deferring to afterEvaluate makes sure the android block, build types, flavors and variants
    // are all configured before they are read.
    project.afterEvaluate(new Action<Project>() {
      public void execute(Project project) {
        if (!project.getPlugins().hasPlugin(AppPlugin.class)) {
          throw new HeapGradleException("Heap Gradle plugin requires android application plugin");
        }

        HeapPluginExtension extension = project.getExtensions()
                .findByType(HeapPluginExtension.class);
        gradlePluginLogLevel = extension.getGradlePluginLogLevel();

        AppExtension android = project.getExtensions().getByType(AppExtension.class);
        // Resolves to <sdk>/build-tools/<buildToolsVersion>; runInstrumentation prepends this
        // directory to the script's PATH.
        buildToolsDir = android.getSdkDirectory().toPath()
                .resolve("build-tools").resolve(android.getBuildToolsVersion());

        // License tasks are created before the version check, so they exist even when the plugin
        // aborts for Android Gradle plugin 3.2 and later.
        createThirdPartyLicenseTasks(project);
        createNoticeTask(project);
        createLicenseTask(project);

        // Returning here leaves every variant unchanged: no preflight tasks and no resource
        // values.
        if (shouldAbortForAndroidGradle3_2()) {
          logger.warn("Heap Gradle plugin does not run for "
              + "Android Gradle plugin versions >= 3.2.0.");
          return;
        }

        NamedDomainObjectContainer<BuildType> buildTypes =
                (NamedDomainObjectContainer<BuildType>) android.getBuildTypes();
        mapHeapExtraPropertiesExtensions(buildTypes, instrumentedBuildTypeNames);

        NamedDomainObjectContainer<com.android.build.gradle.internal.dsl.ProductFlavor> productFlavors =
                (NamedDomainObjectContainer<com.android.build.gradle.internal.dsl.ProductFlavor>) android.getProductFlavors();
        mapHeapExtraPropertiesExtensions(productFlavors, instrumentedProductFlavorNames);

        // Check if default config (possibly empty) has a valid "heap" extra
        // property with "enabled" defined to a boolean.
        if (isHeapEnabledInExtension((ExtensionAware) getDefaultConfig(android))) {
          instrumentedProductFlavorNames.put(getDefaultConfigName(android), true);
        }

        for (final ApplicationVariant variant : android.getApplicationVariants()) {

          final DefaultTask preflightTask = createPreflightTask(project, variant, android);
          // Makes the preflight task run before assembly, so its didWork result is ready when the
          // assemble doLast action reads it.
          variant.getAssemble().dependsOn(preflightTask);

          // This value and the build config package name are added to every variant, whether or
          // not instrumentation is enabled for it.
          variant.resValue("bool", "com.briravik.android.pluginApplied", "true");

          String buildConfigPkgName =
              variant.getGenerateBuildConfig().getBuildConfigPackageName();
          variant.resValue(
              "string",
              "com.briravik.android.buildConfigPkgName",
              buildConfigPkgName);

          // Disabled variants get only a warning after assembly and never reach the
          // instrumentation action.
          if (!isHeapEnabledForVariant(variant, android)) {
            variant.getAssemble().doLast(new Action<Task>() {
              @Override
              public void execute(Task task) {
                logger.warn("Heap is not enabled for " + variant.getName()
                        + ": Heap will not capture all events");
              }
            });
            continue;
          }

          // Mark the variant as having Heap enabled through an extra property.
          variant.resValue("bool", "com.briravik.android.extPropEnabled", "true");

          // Runs after the APK has been assembled, because the instrumentor rewrites the finished
          // APK file in place.
          variant.getAssemble().doLast(new Action<Task>() {
            @Override
            public void execute(Task task) {
              // The enabled check is evaluated again inside the preflight task, so a variant that
              // was enabled here can still be skipped if any runtime check failed.
              if (!preflightTask.getDidWork()) {
                logger.warn("Heap preflight checks failed for " + variant.getName() +
                        ". Skipping instrumentation.");
                return;
              }

              logger.lifecycle("To print license information included in the Heap Gradle plugin, " +
                      "please run `gradlew tasks` and refer to the \"Heap tasks\" section.");

              String specpbtxt = "/tracker/android/instrumentor/data/instrumentation_specs.pbtxt";
              InstrumentationSpecsGenerator messageSpecs;

              InstrumentationSpecProtos.InstrumentationSpecList.Builder specsBuilder =
                      InstrumentationSpecProtos.InstrumentationSpecList.newBuilder();
              try (BufferedReader specReader =
                      new BufferedReader(new InputStreamReader(
                              HeapPlugin.class.getResourceAsStream(specpbtxt)))) {
                // Parses the embedded text-format protobuf into the builder; a read error stops
                // the build with HeapGradleException.
                TextFormat.merge(specReader, specsBuilder);
              } catch (IOException e) {
                throw new HeapGradleException("Could not read embedded instrumentation specs", e);
              }

              // The generator starts from the embedded specs; the resource directories added below
              // are its inputs and the output path is set before generate().
              messageSpecs = new InstrumentationSpecsGenerator(specsBuilder.build());

              Path buildDir = new File(project.getBuildDir() +
                      File.separator + "generated" +
                      File.separator + "heap").toPath();
              // Files.createDirectory creates only the last path element, so build/generated must
              // already exist.
              if (!Files.exists(buildDir)) {
                try {
                  Files.createDirectory(buildDir);
                } catch (FileAlreadyExistsException e) {
                  throw new HeapGradleException("generated/heap/ already exists", e);
                } catch (IOException e) {
                  e.printStackTrace();
                  throw new HeapGradleException(
                          "Could not create generated/heap/ subdirectory in app/build directory.", e);
                }
              }

              // The generated spec file goes to build/generated/heap/instrumentation_specs.pbtxt
              // and is passed to the script as its fourth argument.
              Path messageSpecsOutputPath = buildDir.resolve("instrumentation_specs.pbtxt");
              messageSpecs.setOutputFile(messageSpecsOutputPath);

              // Add every resource directory as generator input.
              for (AndroidSourceSet source : android.getSourceSets()) {
                for (File resDir : source.getRes().getSrcDirs()) {
                  messageSpecs.addInput(resDir);
                }
              }
              // Must run after the output file and every input are set, because runInstrumentation
              // reads getOutputFile() next.
              messageSpecs.generate();

              runInstrumentation(variant, task.getTemporaryDir(),
                      messageSpecs.getOutputFile());
            }
          });
        }
      }
    });
  }

  private static File getApkOutputFile(ApplicationVariant variant) {
    Iterable<BaseVariantOutput> outputs;
    try {
      // There's no compatible getter method(s) for BaseVariantOutput so we have to use reflection.
      Method getOutputs = BaseVariant.class.getDeclaredMethod("getOutputs");
      // Uses only the first output below, so a variant with several outputs has just its first APK
      // instrumented.
      outputs = (Iterable<BaseVariantOutput>) getOutputs.invoke(variant);
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new HeapGradleException("Failed to get output APK of " + variant.getName(), e);
    }
    File apkOutputFile = outputs.iterator().next().getOutputFile();
    if (apkOutputFile == null) {
      throw new HeapGradleException("Empty outputs for " + variant.getName());
    }
    return apkOutputFile;
  }

  private Object getDefaultConfig(AppExtension android) {
    try {
      // Both this and getDefaultConfigName go through reflection, and any reflection failure
      // becomes HeapGradleException.
      Method getDefaultConfig = AppExtension.class.getMethod("getDefaultConfig");
      return getDefaultConfig.invoke(android);
    } catch (ReflectiveOperationException e) {
      throw new HeapGradleException("Failed to get default config from app extension", e);
    }
  }

  private String getDefaultConfigName(AppExtension android) {
    try {
      Object defaultConfig = getDefaultConfig(android);
      // getName is looked up on the runtime class of the default config object, not on a declared
      // interface.
      Method getName = defaultConfig.getClass().getMethod("getName");
      return (String) getName.invoke(defaultConfig);
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new HeapGradleException("Failed to get default config name from app extension", e);
    }
  }

  private void runInstrumentation(ApplicationVariant variant, File tempDir, File messageSpecs) {
    File apkOutputFile = getApkOutputFile(variant);
    // For example "app-debug.apk" becomes "app-debug-uninstrumented.apk"; replace changes every
    // ".apk" in the name, not only the ending.
    String uninstrumentedName =
            apkOutputFile.getName().replace(".apk", "-uninstrumented.apk");
    // The original APK is parked in the task's temporary directory, which is also where all
    // extracted tools go.
    Path uninstrumentedApkPath = tempDir.toPath().resolve(uninstrumentedName);
    File uninstrumentedApk = uninstrumentedApkPath.toFile();

    // Create temporary directory structure.
    Path tmpDir = tempDir.toPath();
    Path instrumentor = tmpDir.resolve("instrumentor");
    Path instrumentorScript = tmpDir.resolve("instrument_apk.sh");
    Path redexPy = tmpDir.resolve("redex.py");
    Path redexConfig = tmpDir.resolve("config.json");

    // Extract instrumentor scripts, binary, and redex data. Make binary and scripts executable.
    try {
      // Picks the instrumentor binary built for the host: the macOS one or the Linux x86_64 one.
      if (isMac()) {
        extractResource("/tracker/android/instrumentor/instrumentor", instrumentor);
      } else if (isLinux()) {
        extractResource("/tracker/android/instrumentor/instrumentor_linux_x86_64", instrumentor);
      }
      ensureExecutable(instrumentor);
      extractResource("/tracker/android/scripts/instrument_apk.sh", instrumentorScript);
      ensureExecutable(instrumentorScript);
      extractResource(
          "/tracker/android/instrumentor/data/config.json",
          redexConfig
      );

      // Each line of the list is a label naming one source file of the Python tool; it is
      // extracted to the same relative path under tmpDir.
      try (BufferedReader redexDepReader =
          new BufferedReader(
              new InputStreamReader(
                  getClass().getResourceAsStream("/tracker/android/redex-py-srcs-list")))) {
        for (String line; (line = redexDepReader.readLine()) != null; ) {
          String depResourcePath = bazelLabelToResourcePath(line);
          extractResource("/" + depResourcePath, tmpDir.resolve(depResourcePath));
        }
      }
      // redex.py is expected to be one of the files extracted from the list above, so it has to be
      // made executable after the loop.
      ensureExecutable(redexPy);
    } catch (IOException e) {
      throw new HeapGradleException("Could not extract resources", e);
    }

    // Rename original APK so it doesn't get overwritten by the instrumented APK.
    try {
      // REPLACE_EXISTING lets a rerun overwrite a copy left over from an earlier build in the same
      // temporary directory.
      Files.move(
          apkOutputFile.toPath(),
          uninstrumentedApkPath,
          StandardCopyOption.REPLACE_EXISTING
      );
    } catch (IOException e) {
      throw new HeapGradleException(
          "Could not move apk file " + apkOutputFile.toString() + " to "
              + uninstrumentedApkPath.toString(),
          e
      );
    }

    // Construct instrumentor script invocation.
    List<String> cmd = new ArrayList<String>();
    // The script's positional arguments are: the script, the input APK, the output APK and the
    // spec file.
    cmd.add(instrumentorScript.toString());
    cmd.add(uninstrumentedApk.toString());
    cmd.add(apkOutputFile.toString()); // Instrumented APK takes the original APK's path.
    cmd.add(messageSpecs.toString());

    boolean sign = false;
    SigningConfig signingConfig = variant.getSigningConfig();
    if (signingConfig != null) {
      sign = true;
      cmd.add("--ks-key-alias");
      cmd.add(signingConfig.getKeyAlias());
      cmd.add("--key-pass");
      // Passwords are passed as "env:NAME" references; their values are placed in the environment
      // further down.
      cmd.add("env:KEY_PASS");
      cmd.add("--ks");
      cmd.add(signingConfig.getStoreFile().getAbsolutePath());
      cmd.add("--ks-pass");
      cmd.add("env:KS_PASS");
      cmd.add("--ks-type");
      cmd.add(signingConfig.getStoreType());
    }

    ProcessBuilder pb = new ProcessBuilder(cmd);
    Map<String, String> env = pb.environment();

    // sign only when the variant has a signing config; apksigner reads the passwords from the
    // environment, which other users can't see, unlike the arguments
    if (sign) {
      env.put("SIGN", "1");
      env.put("KEY_PASS", signingConfig.getKeyPassword());
      env.put("KS_PASS", signingConfig.getStorePassword());
    }

    // put the SDK build tools on the PATH
    String paths = buildToolsDir + File.pathSeparator + System.getenv("PATH");
    env.put("PATH", paths);

    // point to our bundled binaries
    env.put("INSTRUMENTOR", instrumentor.toString());
    // The script finds its bundled tools through these variables, not through fixed paths.
    env.put("REDEX_CONFIG", redexConfig.toString());
    env.put("REDEX_PY", redexPy.toString());
    env.put("TMPDIR", tmpDir.toString());

    // LogLevel's order starts at DEBUG, so compareTo(DEBUG) <= 0 holds only for DEBUG itself; INFO
    // and higher levels do not set the variable.
    if (getLogLevel().compareTo(LogLevel.DEBUG) <= 0) {
      env.put("DEBUG", "1");
    }

    pb.directory(tempDir);
    // Merging stderr into stdout lets the single reader thread forward all output; without it, an
    // unread stderr pipe could fill up and stall the script.
    pb.redirectErrorStream(true);

    try {
      Process process = pb.start();
      // Output is read on a separate thread before waitFor, so the child never blocks on a full
      // pipe while this thread waits.
      processStream(process.getInputStream());
      process.waitFor();
      int exitValue = process.exitValue();
      // A nonzero exit throws, which fails the assemble task after the original APK has already
      // been moved into the temporary directory.
      if (exitValue != 0) {
        throw new HeapGradleException("Heap instrumentation failed with exit status " + exitValue);
      }
    } catch (IOException e) {
      throw new HeapGradleException("Could not execute instrumentor script", e);
    } catch (InterruptedException e) {
      throw new HeapGradleException("Instrumentor script interrupted", e);
    }
  }

  private void processStream(final InputStream stream) {
    // The thread reads until the stream ends, which happens when the child process closes its
    // output, and it is not joined.
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        try (BufferedReader reader =
                  new BufferedReader(new InputStreamReader(stream))) {
          for (String line; (line = reader.readLine()) != null; ) {
            System.out.println(line);
          }
        } catch (IOException e) {
          System.out.println("Unable to print instrumentor script output: " + e);
        }
      }
    });
    t.start();
  }

  private static void extractResource(String res, Path dest) {
    try (InputStream resourceStream = HeapPlugin.class.getResourceAsStream(res)) {
      // Creates missing parent directories so nested paths from the dependency list can be
      // written.
      Path parent = dest.getParent();
      if (parent != null) {
        Files.createDirectories(parent);
      }
      Files.copy(
          resourceStream,
          dest,
          StandardCopyOption.REPLACE_EXISTING
      );
    } catch (IOException e) {
      throw new HeapGradleException("Could not extract resources " + res + " to " + dest, e);
    }
  }

  // Performs a very naive bazel label path extraction. Assumes label looks
  // like "@repo_name//pkg/path/to:bin-name", and assumes there is no "/"
  // at start or end of pkg/path/to or bin-name.
  private static String bazelLabelToResourcePath(String label) {
    // For example "@r//a/b:c.py" becomes "a/b:c.py" here and then "a/b/c.py"; "@r//:c.py" has an
    // empty package and gives "c.py".
    label = label.substring(label.indexOf("//") + 2);
    String pkg = label.substring(0, label.indexOf(':'));
    String bin = label.substring(label.indexOf(':') + 1);
    return pkg.isEmpty() ? bin : pkg + '/' + bin;
  }

  private static void ensureExecutable(Path path) {
    File file = path.toFile();
    // A file that is already executable is left as it is; otherwise a failed setExecutable throws,
    // so the script is never started with a file it cannot run.
    if (file.canExecute()) {
      return;
    }
    if (!file.setExecutable(true)) {
      throw new HeapGradleException("Cannot set executable: " + file);
    }
  }

  private LogLevel getLogLevel() {
    // The order is the extension's setting, then the project's logging level, then the command
    // line level; the first non-null one wins.
    if (gradlePluginLogLevel != null) {
      return gradlePluginLogLevel;
    }

    LogLevel logLevel = project.getLogging().getLevel();
    if (logLevel != null) {
      return logLevel;
    }

    // Uses log level set by `gradlew --quiet` command line argument.
    logLevel = project.getGradle().getStartParameter().getLogLevel();

    return logLevel;
  }
}
