// Build step, run by exec-maven-plugin as `java build/Aapt.java` in generate-sources: unpacks the
// AARs that maven-dependency-plugin copied into target/aar, makes R and target/resources.ap_ with
// Debian's aapt, and writes the test config through which Robolectric finds the app.
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Copies each dependency AAR's classes into the main or test output and its resources into
 * target/aar/res, then runs aapt once over the app's and the main AARs' resources and writes
 * Robolectric's test config.
 */
public class Aapt {
  public static void main(String[] args) throws Exception {
    Path target = Paths.get("target").toAbsolutePath();
    // These names are checked against the file names in aar/all, so a main AAR must have the same
    // file name in both directories.
    List<String> mainAars = Arrays.asList(target.resolve("aar/main").toFile().list());
    // Each main AAR's res directory is added later as a further -S; --auto-add-overlay lets those
    // directories add resources the app's own res lacks.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", "src/main/AndroidManifest.xml",
        "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-S", "src/main/res", "-A", "src/main/assets",
        "-J", target + "/generated-sources/r", "-F", target + "/resources.ap_"));
    Files.createDirectories(target.resolve("generated-sources/r"));
    // Joined with ':' for --extra-packages, so aapt also writes an R class into each listed
    // library package.
    StringJoiner packages = new StringJoiner(":");
    File[] aars = target.resolve("aar/all").toFile().listFiles();
    // listFiles gives no fixed order; sorting keeps the -S order and the overwrite order of
    // extracted classes the same on every run.
    Arrays.sort(aars);
    for (File aar : aars) {
      // Test-only AARs (androidx.test) give classes to the tests alone, and no resources.
      boolean isMain = mainAars.contains(aar.getName());
      Path classes = target.resolve(isMain ? "classes" : "test-classes");
      Path res = target.resolve("aar/res/" + aar.getName());
      String pkg = null;
      boolean hasR = false;
      try (ZipFile zip = new ZipFile(aar)) {
        for (ZipEntry entry : Collections.list(zip.entries())) {
          String name = entry.getName();
          InputStream in = zip.getInputStream(entry);
          if (entry.isDirectory()) {
            continue;
          } else if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
            // The inner jar is read as a stream; a class also present in an earlier AAR is
            // overwritten, so the last AAR in sorted order wins.
            ZipInputStream jar = new ZipInputStream(in);
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
              if (!e.isDirectory()) {
                write(classes.resolve(e.getName()), jar.readAllBytes());
              }
            }
          } else if (name.startsWith("res/")) {
            byte[] data = in.readAllBytes();
            if (name.startsWith("res/values")) {
              // aapt v1 knows no <id name="x"/> shorthand
              data = new String(data, UTF_8).replace("<id name=", "<item type=\"id\" name=").getBytes(UTF_8);
            }
            // The entry name still begins with res/, so files land under aar/res/<aar>/res, the
            // directory checked below.
            write(res.resolve(name), data);
          } else if (name.equals("AndroidManifest.xml")) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), UTF_8));
            // Only the first package attribute is taken; with none, pkg stays null and the AAR
            // gets no extra R package.
            pkg = m.find() ? m.group(1) : null;
          } else if (name.equals("R.txt")) {
            // An unknown size (-1) or an empty R.txt counts as no R.
            hasR = entry.getSize() > 0;
          }
        }
      }
      if (isMain && Files.isDirectory(res.resolve("res"))) {
        cmd.addAll(List.of("-S", res.resolve("res").toString()));
      }
      if (isMain && hasR && pkg != null) {
        packages.add(pkg);
      }
    }
    // With no qualifying AARs, an empty string is passed.
    cmd.addAll(List.of("--extra-packages", packages.toString()));
    int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
    // A failed aapt ends the build with its exit code, before the test config is written.
    if (rc != 0) {
      System.exit(rc);
    }
    write(target.resolve("test-classes/com/android/tools/test_config.properties"),
        ("android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
         + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
         + "\nandroid_custom_package=com.zenrodex.dictapp\n").getBytes(UTF_8));
  }

  /**
   * Creates missing parent directories first, so callers can write to any path under target.
   */
  static void write(Path path, byte[] data) throws IOException {
    Files.createDirectories(path.getParent());
    Files.write(path, data);
  }
}
