/*
 * Scans Android XML resource files for android:onClick attributes and writes a text-format
 * protobuf list holding one instrumentation spec per distinct handler name. Callers set the output
 * file, add input files or directories, and then call generate. That call expands directories,
 * keeps the .xml files, reads each one with StAX to collect attribute values, and builds each spec
 * from a shared template. The generated specs are appended to the initial spec list given to the
 * constructor.
 */
package com.briravik.android.gradle;

import com.google.protobuf.TextFormat;
import com.briravik.android.build.InstrumentationSpecProtos.InstrumentationSpec;
import com.briravik.android.build.InstrumentationSpecProtos.InstrumentationSpecList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class InstrumentationSpecsGenerator {
  private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
  private static final String ONCLICK_ATTR = "onClick";
  /**
   * With the no-argument constructor this list is empty, so only the generated specs are written.
   */
  private InstrumentationSpecList initialSpecs = InstrumentationSpecList.getDefaultInstance();
  private InstrumentationSpec specTemplate;
  private File outputFile;
  private List<File> inputs = new ArrayList<>();
  private XMLInputFactory xmlInputFactory;

  public InstrumentationSpecsGenerator() {
    initializeTemplate();
  }

  public InstrumentationSpecsGenerator(InstrumentationSpecList initialSpecs) {
    // Builds the template first, then replaces the default initial specs.
    this();
    this.initialSpecs = initialSpecs;
  }

  public InstrumentationSpecsGenerator setOutputFile(File f) {
    this.outputFile = f;
    return this;
  }

  public InstrumentationSpecsGenerator setOutputFile(Path f) {
    return setOutputFile(f.toFile());
  }

  public void addInput(File f) {
    inputs.add(f);
  }

  public File getOutputFile() {
    return outputFile;
  }

  /**
   * Walks directories depth-first. Non-directory inputs are added whatever their extension,
   * because the .xml filter runs later in generate.
   */
  private void addChildren(File f, List<File> list) {
    if (!f.isDirectory()) {
      list.add(f);
      return;
    }
    for (File child : f.listFiles()) {
      addChildren(child, list);
    }
  }

  /**
   * Generates the instrumentation specs needed to instrument {@code android:onClick="method"} UI
   * attributes.
   *
   * This scans the input XML files for {@code android:onClick} attributes and generates
   * an overriding instrumentation spec for each distinct method name in which the method
   * being overridden is the value from the attribute.
   *
   * @see com.briravik.android.build.InstrumentationSpecProtos
   */
  public void generate() {
    // getOnClickMethods reads this field, so it can only run after generate has created the
    // factory.
    xmlInputFactory = XMLInputFactory.newInstance();
    // Resource files must not pull in DTDs or external entities.
    xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

    List<File> expanded = new ArrayList<>();
    for (File input : inputs) {
      addChildren(input, expanded);
    }

    // Protobuf messages compare by value, so a Set removes duplicates. If two layouts both use
    // android:onClick="submit", a single OnClickAttributeValue_submit spec results. Set iteration
    // order is unspecified.
    Set<InstrumentationSpec> specs = expanded.stream()
        .filter(f -> f.getName().endsWith(".xml"))
        .flatMap(this::getOnClickMethods)
        .map(this::makeSpec)
        .collect(Collectors.toSet());

    try (BufferedWriter w = new BufferedWriter(new FileWriter(outputFile))) {
      // The initial specs come first and the generated specs are appended after them. An existing
      // output file is overwritten.
      TextFormat.print(initialSpecs.toBuilder().addAllSpecs(specs).build(), w);
    } catch (IOException ex) {
      throw new HeapGradleException("could not write generated instrumentation specs", ex);
    }
  }

  /**
   * The template overrides a void Activity method that takes a View. Its name is left unset here
   * and filled in by makeSpec. The three captures line up with the three parameters of
   * captureClick.
   */
  private void initializeTemplate() {
    InstrumentationSpec.Builder b = InstrumentationSpec.newBuilder();
    b.getTargetBuilder().getOverridesBuilder()
        .setClassName("Landroid/app/Activity;")
        .setReturnType("V")
        .addParameterTypes("Landroid/view/View;");
    b.addCapturesBuilder().setArgIndex(0); // Capture activity
    b.addCapturesBuilder().setArgIndex(1); // Capture view
    b.addCapturesBuilder().getInstrumentedMethodNameBuilder(); // Capture method name
    b.getCallBuilder()
        .setClassName("Lcom/briravik/android/internal/HeapInternal;")
        .setName("captureClick")
        .setReturnType("V")
        .addParameterTypes("Landroid/app/Activity;")
        .addParameterTypes("Landroid/view/View;")
        .addParameterTypes("Ljava/lang/String;");
    specTemplate = b.build();
  }

  /**
   * For "submit", the spec is named OnClickAttributeValue_submit and overrides submit(View). Every
   * other field is copied from the template.
   */
  private InstrumentationSpec makeSpec(String methodName) {
    InstrumentationSpec.Builder b = specTemplate.toBuilder();
    b.setName("OnClickAttributeValue_" + methodName)
        .setDescription("Capture clicks for android:onClick=\"" + methodName + '"')
        .getTargetBuilder()
          .getOverridesBuilder()
          .setName(methodName);
    return b.build();
  }

  private Stream<String> getOnClickMethods(File f) {
    Stream.Builder<String> builder = Stream.builder();
    try (FileInputStream stream = new FileInputStream(f)) {
      XMLStreamReader reader = null;
      try {
        reader = xmlInputFactory.createXMLStreamReader(stream);
        while (reader.hasNext()) {
          int event = reader.next();
          // Only start-element events carry attributes.
          if (event != XMLStreamReader.START_ELEMENT) {
            continue;
          }
          // Matching is by namespace URI, so the attribute is found whatever prefix the file binds
          // to the Android namespace.
          String method = reader.getAttributeValue(ANDROID_NAMESPACE, ONCLICK_ATTR);
          if (method != null) {
            builder.add(method);
          }
        }
      } finally {
        if (reader != null) {
          // Closing the StAX reader does not close the underlying stream. The try-with-resources
          // block closes the stream afterwards.
          reader.close();
        }
      }
    } catch (IOException | XMLStreamException ex) {
      // An unreadable or malformed file aborts all of generate. Because collection finishes before
      // the writer opens, no output is written in that case.
      throw new HeapGradleException("could not process resource " + f, ex);
    }

    // All values are gathered eagerly, so the file is already closed before the returned stream is
    // consumed.
    return builder.build();
  }
}
