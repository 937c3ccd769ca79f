/*
 * Unit tests for the generator that turns android:onClick attributes in resource XML into
 * instrumentation specs. It places them after an initial list and writes the result as protobuf
 * text. The generator helper sets the output file in the temporary folder and adds the inputs
 * before generate runs, and the tests then read the file back.
 */
package com.briravik.android.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.briravik.android.build.InstrumentationSpecProtos.InstrumentationSpec;
import com.briravik.android.build.InstrumentationSpecProtos.InstrumentationSpecList;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstrumentationSpecsGeneratorTest {
  private static final String ANDROID = "xmlns:android=\"http://schemas.android.com/apk/res/android\"";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File write(String path, String text) throws IOException {
    File f = new File(tmp.getRoot(), path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  private InstrumentationSpecsGenerator generator(InstrumentationSpecList initial, File... inputs) {
    InstrumentationSpecsGenerator generator = new InstrumentationSpecsGenerator(initial);
    generator.setOutputFile(new File(tmp.getRoot(), "out.pbtxt"));
    for (File input : inputs) {
      generator.addInput(input);
    }
    return generator;
  }

  @Test
  public void writesInitialSpecsThenOneSpecPerDistinctOnClickMethod() throws IOException {
    // The third button's onClick lacks the android namespace and yields no spec, and onSave
    // repeats in b.xml, so the expected names are onSave, onOpen and onExtra.
    write("res/layout/a.xml", "<LinearLayout " + ANDROID + "><Button android:onClick=\"onSave\"/>"
        + "<Button android:onClick=\"onOpen\"/><Button onClick=\"unprefixed\"/></LinearLayout>");
    // This file sits two folders deep under res, so directory inputs must be searched below the
    // first level.
    write("res/layout-land/nested/b.xml", "<Button " + ANDROID + " android:onClick=\"onSave\"/>");
    // This malformed non-XML file under res must neither fail the run nor add a spec for notXml.
    write("res/raw/notes.txt", "<broken android:onClick=\"notXml\"");
    // A single file given directly, outside res, is processed like the files found in the
    // directory.
    File extra = write("extra/c.xml", "<View " + ANDROID + " android:onClick=\"onExtra\"/>");
    InstrumentationSpecList initial = InstrumentationSpecList.newBuilder()
        .addSpecs(InstrumentationSpec.newBuilder().setName("Embedded")).build();

    InstrumentationSpecsGenerator generator =
        generator(initial, new File(tmp.getRoot(), "res"), extra);
    generator.generate();

    InstrumentationSpecList.Builder written = InstrumentationSpecList.newBuilder();
    TextFormat.merge(new FileReader(generator.getOutputFile()), written);
    List<InstrumentationSpec> specs = written.getSpecsList();
    // The initial specs come first, unchanged.
    assertEquals("Embedded", specs.get(0).getName());
    Set<String> generated = new HashSet<>();
    for (InstrumentationSpec spec : specs.subList(1, specs.size())) {
      generated.add(spec.getName());
      // Each generated spec targets an override, on android.app.Activity, of the method named
      // after its prefix, and calls captureClick.
      String method = spec.getName().substring("OnClickAttributeValue_".length());
      assertEquals(method, spec.getTarget().getOverrides().getName());
      assertEquals("Landroid/app/Activity;", spec.getTarget().getOverrides().getClassName());
      assertEquals("captureClick", spec.getCall().getName());
    }
    assertEquals(3, specs.size() - 1);
    assertEquals(new HashSet<>(java.util.Arrays.asList("OnClickAttributeValue_onSave",
        "OnClickAttributeValue_onOpen", "OnClickAttributeValue_onExtra")), generated);
  }

  @Test
  public void malformedXmlFailsNamingTheResource() throws IOException {
    // The Button tag is never closed, so parsing fails and generate must throw with the file's
    // path in the message.
    File bad = write("res/layout/bad.xml", "<LinearLayout " + ANDROID + "><Button></LinearLayout>");
    try {
      generator(InstrumentationSpecList.getDefaultInstance(), bad).generate();
      fail("expected HeapGradleException");
    } catch (HeapGradleException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("could not process resource " + bad));
    }
  }
}
