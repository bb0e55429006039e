// Run by Maven (exec-maven-plugin, generate-sources) as: java tools/PrepareAndroid.java <args>
// JDK 11+ runs a single source file directly; nothing to compile first.
//
// args: <aar-list main> <aar-list test> <build dir> <AndroidManifest.xml> <res dir> <assets dir> <framework-res.apk> <aapt>
//  - the AAR lists come from maven-dependency-plugin:build-classpath (path-separated AAR files)
//  - AAR code (classes.jar, libs/*.jar) is extracted into target/classes (test-only AARs into
//    target/test-classes): Maven never puts an AAR on a class path, but both compilers and
//    Surefire always see those two folders.
//  - each AAR's res/ goes to target/aar/<name>/res and is handed to aapt with -S; aapt writes R.java
//    for the app package and, through --extra-packages, for every AAR package (AARs ship no R class)
//  - target/resources.ap_ (resources.arsc + compiled res + assets) and
//    target/test-classes/com/android/tools/test_config.properties are what Robolectric reads.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] a) throws Exception {
        Path mainList = Path.of(a[0]), testList = Path.of(a[1]), build = Path.of(a[2]).toAbsolutePath();
        Path manifest = Path.of(a[3]).toAbsolutePath(), res = Path.of(a[4]), assets = Path.of(a[5]);
        String frameworkRes = a[6], aapt = a[7];
        Path classes = build.resolve("classes"), testClasses = build.resolve("test-classes");
        Path aarRoot = build.resolve("aar"), gen = build.resolve("generated-sources/r");
        Path apk = build.resolve("resources.ap_");
        deleteTree(aarRoot);
        deleteTree(gen);
        Files.createDirectories(gen);

        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes, "-J", gen.toString(), "-F", apk.toString()));
        if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }   // app res first: it wins
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Set<String> packages = new TreeSet<>();
        for (Path aar : list(mainList)) {
            Path dir = aarRoot.resolve(aar.getFileName().toString().replaceFirst("\\.aar$", ""));
            unpack(aar, dir, classes);
            if (Files.isDirectory(dir.resolve("res"))) { cmd.add("-S"); cmd.add(dir.resolve("res").toString()); }
            if (Files.isDirectory(dir.resolve("assets"))) { cmd.add("-A"); cmd.add(dir.resolve("assets").toString()); }
            // like AGP: an R class for every library that has resources or an R.txt that names any
            Path libManifest = dir.resolve("AndroidManifest.xml"), rTxt = dir.resolve("R.txt");
            boolean hasR = Files.isDirectory(dir.resolve("res")) || (Files.isRegularFile(rTxt) && Files.size(rTxt) > 0);
            if (hasR && Files.isRegularFile(libManifest)) packages.add(packageOf(libManifest));
        }
        for (Path aar : list(testList)) unpack(aar, null, testClasses);
        String appPackage = packageOf(manifest);
        packages.remove(appPackage);
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }

        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + appPackage + "\n");
        System.out.println("PrepareAndroid: " + packages.size() + " library R packages, " + apk);
    }

    static List<Path> list(Path listFile) throws IOException {
        if (!Files.isRegularFile(listFile)) return List.of();
        return Arrays.stream(Files.readString(listFile).trim().split(File.pathSeparator))
                .filter(s -> !s.isBlank()).map(Path::of).collect(Collectors.toList());
    }

    static String packageOf(Path manifest) throws IOException {
        Matcher m = PACKAGE.matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    /** Everything but code into dir (if dir != null); classes.jar and libs/*.jar contents into classesOut. */
    static void unpack(Path aar, Path dir, Path classesOut) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    extractJar(new ZipInputStream(zin), classesOut);   // nested jar, read in place
                } else if (dir != null && n.matches("res/values[^/]*/[^/]+\\.xml")) {
                    // Debian's aapt (v1) rejects aapt2's short form <id name="x"/>: "Found tag id where item is expected"
                    String xml = new String(zin.readAllBytes(), StandardCharsets.UTF_8)
                            .replaceAll("<id(\\s)", "<item type=\"id\"$1").replace("</id>", "</item>");
                    Path t = safe(dir, n);
                    Files.createDirectories(t.getParent());
                    Files.writeString(t, xml);
                } else if (dir != null) {
                    copy(zin, safe(dir, n));
                }
            }
        }
    }

    static void extractJar(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
            copy(jar, safe(out, n));
        }
    }

    static Path safe(Path root, String name) {
        Path t = root.resolve(name).normalize();
        if (!t.startsWith(root)) throw new IllegalStateException("bad zip entry " + name);
        return t;
    }

    static void copy(InputStream in, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);   // does not close 'in'
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
