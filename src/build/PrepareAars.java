// Build step (run by exec-maven-plugin in generate-sources): puts the classes of the AARs that
// maven-dependency-plugin copied into target/aars on the class path (target/classes), copies their
// resources where Debian's aapt can read them, and runs aapt to make R and target/resources.ap_.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAars {
    public static void main(String[] args) throws Exception {
        // Paths are relative to the working directory. Each AAR's resources go to
        // target/aar-res/<name>/res, one tree per AAR.
        Path target = Paths.get("target"), classes = target.resolve("classes"), res = target.resolve("aar-res");
        // args[0] must be the aapt executable. -m with -J writes R.java under
        // target/generated-sources/r. --auto-add-overlay lets the library -S directories added
        // later add resources the app's own directory lacks.
        List<String> command = new ArrayList<>(List.of(args[0], "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-A", "src/main/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", "target/generated-sources/r", "-F", "target/resources.ap_"));
        List<String> packages = new ArrayList<>();
        Files.createDirectories(classes);
        Files.createDirectories(target.resolve("generated-sources/r"));
        File[] aars = target.resolve("aars").toFile().listFiles((dir, name) -> name.endsWith(".aar"));
        // Sorting by path fixes the order of the extra -S options, and the order in which
        // same-named classes overwrite each other in target/classes.
        Arrays.sort(aars);
        for (File aar : aars) {
            // For example, "foo-1.0.aar" becomes "foo-1.0", which names the AAR's resource tree.
            String name = aar.getName().replace(".aar", "");
            boolean hasResources = false;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    // Classes from classes.jar and from any jar under libs/ all land in the one
                    // shared target/classes.
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        unjar(zip.getInputStream(entry), classes);
                    } else if (path.startsWith("res/")) {
                        hasResources = true;
                        Path out = res.resolve(name).resolve(path);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        // Only values files are rewritten: <id name="x"/> becomes <item type="id"
                        // name="x"/>, and the android:lStar attribute declaration becomes a local
                        // float attribute named android_lStar.
                        if (path.startsWith("res/values")) {
                            String text = new String(data, "UTF-8")
                                    .replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                    .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                            data = text.getBytes("UTF-8");
                        }
                        Files.write(out, data);
                    } else if (path.equals("R.txt") && entry.getSize() != 0) {
                        String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
                        Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        // Only the first package="..." in the manifest is used, and a manifest
                        // without one adds nothing.
                        if (matcher.find()) packages.add(matcher.group(1));
                    }
                }
            }
            // Only AARs with at least one file under res/ get a -S option.
            if (hasResources) {
                command.add("-S");
                command.add(res.resolve(name).resolve("res").toString());
            }
        }
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            // Two packages, for example, are passed as "a.b:c.d".
            command.add(String.join(":", packages));
        }
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // inheritIO sends aapt's output to the build log. A non-zero exit throws with the full
        // command, which fails the build step.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + command);
    }

    /**
     * Copies each entry of a jar stream into classes, replacing existing files. META-INF entries
     * are skipped so manifests and signatures from different jars do not land in the class tree.
     */
    static void unjar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                Path out = classes.resolve(entry.getName()).normalize();
                Files.createDirectories(out.getParent());
                // Files.copy reads only to the end of the current entry and does not close the
                // stream, so the loop can move on to the next entry.
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
