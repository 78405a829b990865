/*
 * Build step run by exec-maven-plugin in generate-sources (JDK single-file program, run from the project root):
 *   java build-tools/AarTool.java package=com.raldarex.vpn minSdk=24 targetSdk=33
 * Input: the AARs that maven-dependency-plugin copied (repository layout, with POMs) to target/aar-deps/{main,test}.
 *  1. Extracts each AAR's classes.jar and libs/*.jar to target/classes (test AARs: target/test-classes), keeping
 *     META-INF/*.kotlin_module and *.version and merging META-INF/services.
 *  2. Unpacks the main AARs' res to target/aars/NAME and rewrites what Debian's aapt (v1) cannot read: <macro>,
 *     <id>, fraction dimens, formats on android: attrs in styleables, forward @id refs, API 31 android:lStar and
 *     @android:color/system_* (framework-res.apk here is API 29).
 *  3. Writes target/aars/AndroidManifest.xml (package, uses-sdk and ${applicationId} filled in) and runs one
 *     `aapt package`: app res first, then the libraries dependents-first (the first -S wins).
 *  4. Makes the nested classes of the app's R non-final and writes, per library package, an R whose nested classes
 *     extend the app's, so library code and callers read the same ids.
 *  5. Writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
 * Steps 2-4 are skipped when their inputs have not changed since the last run (target/aars/.stamp).
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarTool {
    /**
     * These paths are made absolute from the working directory, so the tool has to run from the
     * project root. AARS holds every unpacked library plus the compat res, GEN receives the R.java
     * files, and AP is the packaged resource file that Robolectric is pointed at.
     */
    static final Path TARGET = Path.of("target").toAbsolutePath(), AARS = TARGET.resolve("aars"),
            GEN = TARGET.resolve("generated-sources/aapt"), AP = TARGET.resolve("resources.ap_"),
            MANIFEST = AARS.resolve("AndroidManifest.xml"), APP_RES = Path.of("src/main/res").toAbsolutePath(),
            APP_MANIFEST = Path.of("src/main/AndroidManifest.xml"), ASSETS = Path.of("src/main/assets");
    /**
     * Framework resources that aapt links against through -I; runAapt checks that the file exists
     * before it starts aapt.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Filled from the key=value arguments in main. stamp() prints the whole map, so changing any
     * option makes the resource steps run again.
     */
    static final Map<String, String> opts = new HashMap<>();

    /** One AAR: "group:artifact", its file, and the group:artifact keys its POM depends on. */
    record Lib(String key, Path aar, Set<String> deps) {
        /**
         * Directory each library is unpacked into, with the colon of the key turned into an
         * underscore: androidx.core:core becomes target/aars/androidx.core_core.
         */
        Path dir() { return AARS.resolve(key.replace(':', '_')); }
    }

    public static void main(String[] args) throws Exception {
        // Each argument is split at its first '=', so a value may itself contain '='. A key given
        // twice keeps its last value.
        for (String a : args) opts.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        String pkg = opts.get("package");
        // A missing aar-deps directory gives an empty list, so a build without test AARs still
        // runs.
        List<Lib> main = libs(TARGET.resolve("aar-deps/main")), test = libs(TARGET.resolve("aar-deps/test"));
        // Class extraction runs on every build, before the stamp check, because it only writes
        // entries whose size differs from the file already in place.
        extractClasses(main, TARGET.resolve("classes"));
        extractClasses(test, TARGET.resolve("test-classes"));

        // The stamp covers only the main AARs and the app's resources; test AARs do not affect the
        // resource steps.
        String stamp = stamp(main);
        Path stampFile = AARS.resolve(".stamp");
        Path appR = GEN.resolve(pkg.replace('.', '/')).resolve("R.java");
        // All three outputs must exist as well as an equal stamp. Deleting R.java or resources.ap_
        // on its own forces a full rerun.
        if (Files.exists(appR) && Files.exists(AP) && Files.exists(stampFile)
                && Files.readString(stampFile).equals(stamp)) {
            System.out.println("[AarTool] res unchanged, aapt skipped");
        } else {
            // The order is computed once and reused for unpacking, rewriting, the -S order and the
            // library R classes.
            List<Lib> ordered = dependentsFirst(main);
            // Both trees are wiped first so that nothing from a library removed since the last run
            // can linger. unzip depends on this, because Files.copy fails on a file that already
            // exists.
            deleteTree(AARS);
            deleteTree(GEN);
            for (Lib l : ordered) unzip(l.aar(), l.dir());
            rewriteRes(ordered);
            prepareManifest(pkg);
            runAapt(ordered);
            writeR(pkg, appR, ordered);
            // The stamp is written last, so a failure in any earlier step leaves the old stamp, or
            // none, and the next run retries.
            Files.writeString(stampFile, stamp);
        }
        // Written on every run, even when aapt is skipped, because its contents depend only on
        // fixed paths and the package option.
        Path cfg = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + MANIFEST + "\nandroid_resource_apk=" + AP
                + "\nandroid_custom_package=" + pkg + "\n");
    }

    // ---- AAR discovery and order ----

    static List<Lib> libs(Path repo) throws IOException {
        // Returns an empty list when the directory is absent.
        if (!Files.isDirectory(repo)) return List.of();
        List<Lib> out = new ArrayList<>();
        try (Stream<Path> s = Files.walk(repo)) {
            // Sorting the walked paths makes the library list, and with it the stamp and the -S
            // order, the same on every run.
            for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).sorted().toList()) {
                Path versionDir = aar.getParent(), artifactDir = versionDir.getParent();
                // Repository layout is group dirs/artifact/version/file.aar. The group is the path
                // above the artifact dir with separators turned into dots:
                // androidx/core/core/V/core-V.aar gives the key androidx.core:core.
                String group = repo.relativize(artifactDir.getParent()).toString().replace(File.separatorChar, '.');
                String base = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path pom = versionDir.resolve(base + ".pom");
                Set<String> deps = new TreeSet<>();
                if (Files.exists(pom)) {
                    // dependencyManagement blocks are cut out first so that only real dependencies
                    // count. Test-scoped dependencies are skipped below. Keys that match no AAR
                    // stay in the set but are ignored by visit.
                    String x = Files.readString(pom).replaceAll("(?s)<dependencyManagement>.*?</dependencyManagement>", "");
                    Matcher m = Pattern.compile("(?s)<dependency>(.*?)</dependency>").matcher(x);
                    while (m.find()) {
                        if (m.group(1).contains("<scope>test</scope>")) continue;
                        deps.add(tag(m.group(1), "groupId") + ":" + tag(m.group(1), "artifactId"));
                    }
                }
                out.add(new Lib(group + ":" + artifactDir.getFileName(), aar, deps));
            }
        }
        return out;
    }

    /**
     * Returns the trimmed text of the first element with that name, or an empty string when the
     * tag is absent.
     */
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** Topological order with every library before the libraries it depends on. */
    static List<Lib> dependentsFirst(List<Lib> libs) {
        // A TreeMap makes the starting order of the depth-first walk independent of the order of
        // the input list.
        Map<String, Lib> byKey = new TreeMap<>();
        for (Lib l : libs) byKey.put(l.key(), l);
        List<Lib> post = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The walk adds each library after all its dependencies. Reversing the list puts
        // dependents first, which, with aapt's first -S wins, lets a library override resources of
        // the libraries it depends on.
        for (String k : byKey.keySet()) visit(k, byKey, seen, post);
        Collections.reverse(post);
        return post;
    }

    static void visit(String k, Map<String, Lib> byKey, Set<String> seen, List<Lib> post) {
        Lib l = byKey.get(k);
        // Keys that are not AARs (plain jar dependencies) end the recursion. seen is marked before
        // the children are visited, so a dependency cycle ends instead of recursing forever.
        if (l == null || !seen.add(k)) return;
        for (String d : l.deps()) visit(d, byKey, seen, post);
        post.add(l);
    }

    /**
     * Detects change from path, size and modification time, not from content, so a file touched
     * with identical bytes still forces a rerun.
     */
    static String stamp(List<Lib> main) throws IOException {
        StringBuilder sb = new StringBuilder(String.valueOf(opts)).append('\n');
        // The tool's own source counts as an input, so editing the rewrite rules triggers a rerun.
        List<Path> inputs = new ArrayList<>(List.of(Path.of("build-tools/AarTool.java"), APP_MANIFEST));
        for (Lib l : main) inputs.add(l.aar());
        for (Path root : List.of(APP_RES, ASSETS)) {
            // Files.walk also yields directories, and a directory's time changes when files are
            // added to it or removed from it.
            if (Files.isDirectory(root)) try (Stream<Path> s = Files.walk(root)) { s.sorted().forEach(inputs::add); }
        }
        for (Path p : inputs) {
            // Inputs that do not exist, such as an absent assets folder, are simply left out.
            if (Files.exists(p)) sb.append(p).append(' ').append(Files.size(p)).append(' ')
                    .append(Files.getLastModifiedTime(p).toMillis()).append('\n');
        }
        return sb.toString();
    }

    // ---- classes ----

    static void extractClasses(List<Lib> libs, Path out) throws IOException {
        // Service files from all libraries are collected here and written once at the end; the
        // TreeMap fixes the write order.
        Map<String, Set<String>> services = new TreeMap<>();
        for (Lib l : libs) {
            try (ZipFile z = new ZipFile(l.aar().toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (!n.equals("classes.jar") && !(n.startsWith("libs/") && n.endsWith(".jar"))) continue;
                    try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            String cn = c.getName();
                            if (c.isDirectory()) continue;
                            // Two libraries can ship the same service file, and a plain copy would
                            // let the last one overwrite the first. Here provider lines are
                            // trimmed, blank lines dropped and duplicates removed, keeping the
                            // order in which they were first seen.
                            if (cn.startsWith("META-INF/services/")) {
                                String text = new String(jar.readAllBytes(), StandardCharsets.UTF_8);
                                services.computeIfAbsent(cn, k -> new LinkedHashSet<>())
                                        .addAll(text.lines().map(String::trim).filter(s -> !s.isEmpty()).toList());
                                continue;
                            }
                            // Everything else under META-INF, such as manifests and signatures, is
                            // skipped; only .kotlin_module and .version files are kept.
                            if (cn.startsWith("META-INF/") && !cn.endsWith(".kotlin_module") && !cn.endsWith(".version")) continue;
                            byte[] b = jar.readAllBytes();
                            Path f = out.resolve(cn);
                            // A file of the same size is taken as unchanged and left alone, which
                            // keeps its time stable. A class of a different size from a later
                            // library overwrites the earlier copy.
                            if (Files.exists(f) && Files.size(f) == b.length) continue;
                            Files.createDirectories(f.getParent());
                            Files.write(f, b);
                        }
                    }
                }
            }
        }
        for (var s : services.entrySet()) {
            Path f = out.resolve(s.getKey());
            Files.createDirectories(f.getParent());
            // Each merged service file is written as one provider per line with a trailing
            // newline.
            Files.writeString(f, String.join("\n", s.getValue()) + "\n");
        }
    }

    // ---- res ----

    static void unzip(Path aar, Path dir) throws IOException {
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                // Only res/, the manifest and R.txt are needed: res for aapt, the manifest for the
                // library's package, and R.txt to tell whether the library has resources.
                if (e.isDirectory() || !(n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) continue;
                Path f = dir.resolve(n);
                Files.createDirectories(f.getParent());
                // Files.copy without REPLACE_EXISTING throws when the file already exists, so this
                // depends on main having deleted AARS first.
                try (InputStream in = z.getInputStream(e)) { Files.copy(in, f); }
            }
        }
    }

    /**
     * MACRO captures a macro's name and body. STYLEABLE matches one whole declare-styleable block
     * non-greedily, so each block is rewritten on its own. ATTR matches only self-closing <attr
     * .../> elements that carry a name.
     */
    static final Pattern MACRO = Pattern.compile("(?s)<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>"),
            STYLEABLE = Pattern.compile("(?s)<declare-styleable\\b.*?</declare-styleable>"),
            ATTR = Pattern.compile("<attr\\b[^>]*?name=\"([^\"]+)\"[^>]*?/>");

    static void rewriteRes(List<Lib> libs) throws IOException {
        // Collects every XML file of every library, in dependents-first order.
        List<Path> files = new ArrayList<>();
        for (Lib l : libs) {
            Path res = l.dir().resolve("res");
            if (Files.isDirectory(res)) try (Stream<Path> s = Files.walk(res)) {
                s.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
            }
        }
        // All macros are collected before any substitution, so a file may use a macro that another
        // library defines. A later definition with the same name replaces an earlier one.
        Map<String, String> macros = new HashMap<>();
        for (Path f : files) {
            if (!isValues(f)) continue;
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String x = Files.readString(f), y = x;
            // Up to ten rounds resolve macros whose bodies refer to other macros; a deeper chain
            // leaves @macro/ text in the file.
            for (int i = 0; i < 10 && y.contains("@macro/"); i++) {
                y = Pattern.compile("@macro/([\\w.]+)").matcher(y).replaceAll(m -> {
                    String v = macros.get(m.group(1));
                    // A reference to a macro that no library defines stops the build and names the
                    // file.
                    if (v == null) throw new IllegalStateException("unknown @macro/" + m.group(1) + " in " + f);
                    return Matcher.quoteReplacement(v);
                });
            }
            // Every system color reference becomes one fixed grey, because the framework-res used
            // here lacks those colors.
            y = y.replaceAll("@android:color/system_\\w+", "#FF808080");
            if (isValues(f)) {
                // Definitions are removed only after substitution, because aapt v1 does not know
                // the <macro> tag.
                y = MACRO.matcher(y).replaceAll("");
                // Both <id name=.../> and <id ...></id> become <item type="id" .../>, and the
                // attributes captured in $1 are kept.
                y = y.replaceAll("<id(\\s[^>]*?)\\s*/>", "<item type=\"id\"$1/>")
                        .replaceAll("<id(\\s[^>]*?)>\\s*</id>", "<item type=\"id\"$1/>");
                // For example, <dimen name="x">50%</dimen> becomes <item type="dimen"
                // format="fraction" name="x">50%</item>. A bare number such as 0.5 also matches,
                // because the percent sign is optional.
                y = y.replaceAll("<dimen(\\s[^>]*?)>\\s*(-?[\\d.]+%p?)\\s*</dimen>",
                        "<item type=\"dimen\" format=\"fraction\"$1>$2</item>");
                // quoteReplacement keeps any $ or backslash in the rewritten block from being read
                // as a group reference.
                y = STYLEABLE.matcher(y).replaceAll(m -> Matcher.quoteReplacement(fixStyleable(m.group())));
            } else {
                // In layouts and other non-values files, every @id/ reference becomes @+id/, so an
                // id used before the element that declares it still gets created. lStar attributes
                // are dropped.
                y = y.replace("\"@id/", "\"@+id/").replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
            }
            // Only files whose text changed are rewritten.
            if (!y.equals(x)) Files.writeString(f, y);
        }
        // The compat directory is passed to aapt last. It declares android_lStar, the local name
        // that fixStyleable gives to lStar entries.
        Path compat = AARS.resolve("_aapt1_compat/res/values/values.xml");
        Files.createDirectories(compat.getParent());
        Files.writeString(compat, "<resources>\n  <attr name=\"android_lStar\" format=\"float\"/>\n</resources>\n");
    }

    static boolean isValues(Path f) {
        return f.getParent().getFileName().toString().startsWith("values");
    }

    /** No format on android: attrs (they are the framework's), no duplicate attrs, API 31 lStar -> local attr. */
    static String fixStyleable(String block) {
        // seen is per block, so the same attr may appear in different styleables.
        Set<String> seen = new HashSet<>();
        return ATTR.matcher(block).replaceAll(m -> {
            String name = m.group(1), a = m.group();
            // A second occurrence of an attr within one block is removed entirely.
            if (!seen.add(name)) return "";
            // Only android: attrs lose their format attribute; the library's own attrs keep
            // theirs.
            if (name.startsWith("android:")) a = a.replaceAll("\\s+format=\"[^\"]*\"", "");
            return Matcher.quoteReplacement(a.replace("\"android:lStar\"", "\"android_lStar\""));
        });
    }

    static void prepareManifest(String pkg) throws IOException {
        // The placeholder is replaced before the start tag is searched, so a ${applicationId}
        // inside the tag is filled in too.
        String m = Files.readString(APP_MANIFEST).replace("${applicationId}", pkg);
        // Only the first <manifest ...> start tag is rebuilt; the text before and after it is
        // spliced back unchanged.
        Matcher start = Pattern.compile("<manifest\\b[^>]*>").matcher(m);
        if (!start.find()) throw new IllegalStateException("no <manifest> in " + APP_MANIFEST);
        String head = start.group(), extra = "";
        // A package attribute is added only when the manifest has none; an existing one is kept.
        if (!head.contains("package=")) head = head.replaceFirst("<manifest\\b", "<manifest package=\"" + pkg + "\"");
        // A uses-sdk element is inserted right after the start tag, from the minSdk and targetSdk
        // options, only when the manifest contains none.
        if (!m.contains("<uses-sdk")) extra = "\n    <uses-sdk android:minSdkVersion=\"" + opts.get("minSdk")
                + "\" android:targetSdkVersion=\"" + opts.get("targetSdk") + "\"/>";
        Files.createDirectories(AARS);
        Files.writeString(MANIFEST, m.substring(0, start.start()) + head + extra + m.substring(start.end()));
    }

    static void runAapt(List<Lib> libs) throws Exception {
        // -f overwrites existing output and -m writes R.java into package directories under -J.
        // --auto-add-overlay lets later -S directories add new resources instead of only
        // overriding existing ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", MANIFEST.toString(), "-I", FRAMEWORK, "-J", GEN.toString(), "-F", AP.toString(), "-S", APP_RES.toString()));
        // Libraries without a res directory are left out of the -S list.
        for (Lib l : libs) if (Files.isDirectory(l.dir().resolve("res"))) cmd.addAll(List.of("-S", l.dir().resolve("res").toString()));
        cmd.addAll(List.of("-S", AARS.resolve("_aapt1_compat/res").toString()));
        if (Files.isDirectory(ASSETS)) cmd.addAll(List.of("-A", ASSETS.toAbsolutePath().toString()));
        // Checked only after the command is assembled, but before any output directory is created.
        if (!new File(FRAMEWORK).exists()) throw new IllegalStateException(FRAMEWORK + " missing: apt-get install -y aapt android-framework-res");
        Files.createDirectories(GEN);
        // inheritIO sends aapt's messages to the build log.
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));
    }

    static void writeR(String pkg, Path appR, List<Lib> libs) throws IOException {
        // Removing final from the nested classes lets the library R classes extend them. The outer
        // class and its fields stay as aapt wrote them.
        String r = Files.readString(appR).replace("public static final class ", "public static class ");
        Files.writeString(appR, r);
        // Type names such as attr, id or string are read from the rewritten file; each library R
        // gets one subclass for every type.
        List<String> types = Pattern.compile("public static class (\\w+)").matcher(r).results().map(m -> m.group(1)).toList();
        Set<String> pkgs = new TreeSet<>();
        for (Lib l : libs) {
            Path txt = l.dir().resolve("R.txt"), man = l.dir().resolve("AndroidManifest.xml");
            // A library without R.txt, with an empty R.txt or without a manifest gets no R of its
            // own.
            if (!Files.exists(txt) || Files.size(txt) == 0 || !Files.exists(man)) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(man));
            // The app's own package is skipped so its R is not overwritten. The TreeSet merges
            // libraries that share a package.
            if (m.find() && !m.group(1).equals(pkg)) pkgs.add(m.group(1));
        }
        for (String p : pkgs) {
            StringBuilder sb = new StringBuilder("/* Generated by AarTool: this library's ids are the app's. */\npackage ")
                    .append(p).append(";\n\npublic final class R {\n");
            // For each type a line like "public static final class id extends PKG.R.id {}" is
            // written, so LIB.R.id.x resolves to the app's constant through inheritance.
            for (String t : types) sb.append("    public static final class ").append(t).append(" extends ").append(pkg)
                    .append(".R.").append(t).append(" {}\n");
            Path f = GEN.resolve(p.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.append("}\n").toString());
        }
        System.out.println("[AarTool] R for " + pkg + " and " + pkgs.size() + " library packages");
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order visits children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
