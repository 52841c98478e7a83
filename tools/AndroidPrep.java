/*
 * main does all the work in one pass: it clears the generated folders, starts an aapt command
 * line, then walks each AAR zip, sending class jars to unjar, collecting manifest package names,
 * and writing res files (XML through rewrite) into a numbered folder that becomes another -S
 * source. After the loop it adds the extra packages and the output file, runs aapt, and writes the
 * test config only if aapt exits with 0.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin) in generate-sources. Maven puts no AAR on a class
 * path, so for every AAR listed in target/aars.txt this unpacks its classes.jar and libs/*.jar into
 * target/classes and copies its res/ (rewritten where aapt 29 rejects newer forms) into
 * target/aar-res. It then links the app's res with them through Debian's aapt, making R for the app
 * and every library package, and writes the config through which Robolectric finds the resources.
 * Usage: java tools/AndroidPrep.java target framework-res.apk
 */
public class AndroidPrep {
    /**
     * Takes the first package attribute in a manifest; as a plain text match it assumes double
     * quotes.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches an API-level qualifier at the end of a res folder name, so values-v31 gives 31.
     */
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]).toAbsolutePath();
        Path base = target.getParent();
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path aarRes = target.resolve("aar-res");
        // aar-res and the R output are rebuilt each run so files from a removed AAR are not
        // linked; classes is kept, and unjar overwrites files there instead.
        deleteTree(aarRes);
        Path rDir = target.resolve("generated-sources/r");
        deleteTree(rDir);
        Files.createDirectories(rDir);

        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", rDir.toString(), "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", args[1], "-A", base.resolve("src/main/assets").toString(),
                "-S", base.resolve("src/main/res").toString()));
        Set<String> packages = new LinkedHashSet<>();
        String list = Files.readString(target.resolve("aars.txt")).trim();
        int n = 0;
        // An empty aars.txt yields no AARs rather than one empty path.
        for (String aar : list.isEmpty() ? new String[0] : list.split(java.io.File.pathSeparator)) {
            try (ZipFile zip = new ZipFile(aar)) {
                // Each AAR gets its own numbered folder, so same-named res files in two libraries
                // don't overwrite each other; n counts every AAR, even those without res.
                Path res = aarRes.resolve(Integer.toString(n++));
                boolean hasRes = false;
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (entry.isDirectory()) continue;
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(entry), classes);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) packages.add(m.group(1));
                    } else if (name.startsWith("res/")) {
                        String folder = name.substring(4, name.lastIndexOf('/'));
                        Matcher v = VERSION_QUALIFIER.matcher(folder);
                        // Folders qualified above API 29 are skipped, so values-v31 is dropped
                        // while values-v29 is kept.
                        if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                        Path out = res.resolve(name.substring(4));
                        Files.createDirectories(out.getParent());
                        byte[] bytes = zip.getInputStream(entry).readAllBytes();
                        if (name.endsWith(".xml")) {
                            bytes = rewrite(new String(bytes, StandardCharsets.UTF_8), folder.startsWith("values"))
                                    .getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out, bytes);
                        hasRes = true;
                    }
                }
                // Only AARs that wrote at least one res file add a -S folder.
                if (hasRes) {
                    command.add("-S");
                    command.add(res.toString());
                }
            }
        }
        // The app's package is removed from the list, since its R already comes from the manifest
        // given with -M.
        packages.remove("org.torteren.mobilevaani");
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            // aapt then writes an R class in each library package; two libraries a and b give a:b.
            command.add(String.join(":", packages));
        }
        Path apk = target.resolve("resources.ap_");
        command.add("-F");
        command.add(apk.toString());
        // inheritIO sends aapt's output to the build log, and waitFor blocks until it ends.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Under test-classes the file lands on the test class path at com/android/tools.
        Path config = Files.createDirectories(target.resolve("test-classes/com/android/tools"))
                .resolve("test_config.properties");
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=org.torteren.mobilevaani\n");
    }

    /** Rewrites the forms of newer AAR resources that aapt 29 does not accept. */
    static String rewrite(String xml, boolean values) {
        // Outside values, id references become declarations, so @id/title turns into @+id/title.
        if (!values) return xml.replace("\"@id/", "\"@+id/");
        // In values, short id tags become item tags, format is stripped from android: attrs in
        // either attribute order, and percentage dimens such as 50% become fraction items.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
        xml = xml.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
        return xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
    }

    static void unjar(InputStream in, Path into) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                // META-INF entries are skipped so one jar's metadata never lands in classes.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = into.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current entry before getNextEntry moves on; a later
                // jar overwrites same-named classes.
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order puts each child path before its parent, so files go before the folders
            // holding them.
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
