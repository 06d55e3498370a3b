import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Android resource step for a Maven-only build (no Android SDK): run with the JDK's source launcher,
 *   java tools/AarPrep.java <basedir> <app package>
 * after maven-dependency-plugin wrote target/aar-main.txt, target/aar-test.txt (paths of the AARs)
 * (aapt links against Debian's framework-res.apk, API 29).
 * It
 *  1. unzips each AAR into target/aar/NAME and copies the classes of its classes.jar and libs/*.jar into
 *     target/classes (test-scope AARs: target/test-classes), since Maven puts no AAR on a class path;
 *  2. rewrites what aapt v1 cannot read in AAR resources (aapt2-only syntax);
 *  3. runs aapt v1: target/resources.ap_, target/R.txt, target/generated-sources/r/APP/R.java;
 *  4. writes an R class for each library package (its own symbols, with the app's ids);
 *  5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
 */
public class AarPrep {
  static Map<String, String> macros = new HashMap<>();

  public static void main(String[] args) throws Exception {
    Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
    String appPkg = args[1];
    List<Path> mainAars = readList(target.resolve("aar-main.txt")), allAars = readList(target.resolve("aar-test.txt"));
    Path manifest = base.resolve("src/main/AndroidManifest.xml"), appRes = base.resolve("src/main/res"),
        assets = base.resolve("src/main/assets"), gen = target.resolve("generated-sources/r"),
        aarDir = target.resolve("aar"), apk = target.resolve("resources.ap_"),
        testConfig = target.resolve("test-classes/com/android/tools/test_config.properties");

    // up to date? (inputs: the AAR lists, this tool, the app's manifest, res and assets)
    String stamp = String.join("\n", allAars.toString(), mainAars.toString(), "" + mtime(base.resolve("tools")),
        "" + mtime(base.resolve("pom.xml")), "" + mtime(manifest), "" + mtime(appRes), "" + mtime(assets));
    Path stampFile = aarDir.resolve(".stamp");
    if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(apk)
        && Files.exists(testConfig) && Files.exists(gen)) return;

    deleteTree(aarDir);
    deleteTree(gen);
    Files.createDirectories(gen);
    List<Lib> libs = new ArrayList<>();
    for (Path aar : allAars) {
      Lib lib = new Lib();
      lib.dir = aarDir.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      while (Files.exists(lib.dir)) lib.dir = lib.dir.resolveSibling(lib.dir.getFileName() + "_");   // same file name, other group
      unzip(aar, lib.dir, e -> !e.matches("res/[^/]*-v3[1-9][^/]*/.*"));   // API 31+ resources: Debian's framework lacks them
      Path classesOut = target.resolve(mainAars.contains(aar) ? "classes" : "test-classes");
      List<Path> jars = new ArrayList<>();
      if (Files.exists(lib.dir.resolve("classes.jar"))) jars.add(lib.dir.resolve("classes.jar"));
      if (Files.isDirectory(lib.dir.resolve("libs")))
        try (Stream<Path> s = Files.list(lib.dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
      for (Path jar : jars) unzip(jar, classesOut, e -> !e.startsWith("META-INF/") || e.startsWith("META-INF/services/"));
      Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.dir.resolve("AndroidManifest.xml")));
      lib.pkg = m.find() ? m.group(1) : null;
      libs.add(lib);
    }

    // aapt2-only syntax -> aapt v1 syntax
    List<Path> xmls = new ArrayList<>();
    for (Lib lib : libs)
      if (Files.isDirectory(lib.dir.resolve("res")))
        try (Stream<Path> s = Files.walk(lib.dir.resolve("res"))) { s.filter(p -> p.toString().endsWith(".xml")).forEach(xmls::add); }
    for (Path x : xmls)   // pass 1: <macro> definitions (used by material 1.8+)
      if (isValues(x) && Files.readString(x).contains("<macro"))
        for (Element e : elements(parse(x), "macro")) macros.put(e.getAttribute("name"), e.getTextContent().trim());
    for (Path x : xmls) fix(x);

    // aapt v1
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay", "-M", manifest.toString(), "-I", System.getProperty("aapt.include", "/usr/share/android-framework-res/framework-res.apk"),
        "-J", gen.toString(), "--output-text-symbols", target.toString(), "-F", apk.toString()));
    if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));   // first -S wins
    for (Lib lib : libs) if (Files.isDirectory(lib.dir.resolve("res"))) cmd.addAll(List.of("-S", lib.dir.resolve("res").toString()));
    if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
    Files.writeString(target.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) {
      System.err.println(String.join(" ", cmd) + "\n" + out);
      System.exit(1);
    }

    // an R class per library package, holding that library's symbols with the ids aapt gave them
    Map<String, String[]> symbols = new HashMap<>();
    for (String l : Files.readAllLines(target.resolve("R.txt"))) {
      String[] f = l.split(" ", 4);
      if (f.length == 4) symbols.put(f[1] + " " + f[2], f);
    }
    Set<String> done = new HashSet<>(Set.of(appPkg));
    for (Lib lib : libs) {
      Path rtxt = lib.dir.resolve("R.txt");
      if (lib.pkg == null || !Files.exists(rtxt) || Files.size(rtxt) == 0 || !done.add(lib.pkg)) continue;
      Map<String, StringBuilder> byType = new TreeMap<>();
      for (String l : Files.readAllLines(rtxt)) {
        String[] f = l.split(" ", 4), s = f.length == 4 ? symbols.get(f[1] + " " + f[2]) : null;
        // android:lStar was stripped (see fix): its styleable index falls back to the library's own lStar
        if (s == null && f.length == 4 && f[2].endsWith("_android_lStar"))
          s = symbols.get(f[1] + " " + f[2].replace("_android_lStar", "_lStar"));
        if (s == null) continue;
        byType.computeIfAbsent(s[1], k -> new StringBuilder()).append("    public static final ").append(s[0])
            .append(' ').append(f[2]).append(" = ").append(s[3]).append(";\n");
      }
      StringBuilder src = new StringBuilder("package " + lib.pkg + ";\n\npublic final class R {\n");
      byType.forEach((t, b) -> src.append("  public static final class ").append(t).append(" {\n").append(b).append("  }\n"));
      Path r = gen.resolve(lib.pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(r.getParent());
      Files.writeString(r, src.append("}\n"));
    }

    // Robolectric's build system API (binary resources)
    Files.createDirectories(testConfig.getParent());
    Files.writeString(testConfig, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
        + "\nandroid_custom_package=" + appPkg + "\n");
    Files.writeString(stampFile, stamp);
  }

  static class Lib { Path dir; String pkg; }

  static boolean isValues(Path x) { return x.getParent().getFileName().toString().startsWith("values"); }

  static final Pattern FRACTION = Pattern.compile("\\s*-?[0-9.]+%p?\\s*");

  /** Rewrites one resource file in place when it uses something aapt v1 rejects. */
  static void fix(Path x) throws Exception {
    String text = Files.readString(x), kept = text.replaceAll("\\s*android:lStar=\"[^\"]*\"|<attr name=\"android:lStar\"\\s*/>", "");
    if (!kept.equals(text)) Files.writeString(x, text = kept);   // android:lStar (API 31) is not in Debian's framework
    boolean values = isValues(x);
    if (!(text.contains("@macro/") || text.contains("aapt:attr") || (values ? text.contains("<macro")
        || text.contains("<id ") || text.contains("%</dimen>") || text.contains("<declare-styleable") : text.contains("\"@id/"))))
      return;
    Document d = parse(x);
    for (Element e : elements(d, "*")) {
      NamedNodeMap as = e.getAttributes();
      for (int i = 0; i < as.getLength(); i++) {
        Attr a = (Attr) as.item(i);
        String v = expand(a.getValue());
        if (!values && v.startsWith("@id/")) v = "@+id/" + v.substring(4);   // forward references to ids
        if (!v.equals(a.getValue())) a.setValue(v);
      }
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().contains("@macro/")) n.setNodeValue(expand(n.getNodeValue()));
      if (!values || e.getParentNode() != d.getDocumentElement()) continue;
      switch (e.getTagName()) {
        case "macro": e.getParentNode().removeChild(e); break;
        case "id": replace(e, "item", "type", "id"); break;                 // <id name=".."/>
        case "dimen":                                                        // <dimen>30%</dimen>
          if (FRACTION.matcher(e.getTextContent()).matches()) replace(e, "item", "type", "dimen", "format", "fraction");
          break;
        case "declare-styleable": {                                          // duplicates, android:x with a format
          Set<String> seen = new HashSet<>();
          for (Element c : children(e)) {
            String name = c.getAttribute("name");
            if (!seen.add(name)) { e.removeChild(c); continue; }
            if (name.startsWith("android:")) {
              c.removeAttribute("format");
              while (c.getFirstChild() != null) c.removeChild(c.getFirstChild());
            }
          }
          break;
        }
        default:
      }
    }
    inline(d, x, new int[1]);
    write(d, x);
  }

  /** aapt2's inline resources (<aapt:attr name="android:drawable"><vector/></aapt:attr>) become files of their own. */
  static void inline(Document d, Path x, int[] counter) throws Exception {
    String type = x.getParent().getFileName().toString().replaceAll("-.*", "");
    String baseName = x.getFileName().toString().replaceAll("\\.xml$", "");
    for (Element e : elements(d, "aapt:attr")) {
      if (e.getParentNode() == null || hasAncestor(e, "aapt:attr")) continue;
      Element child = children(e).get(0);
      String name = baseName + "__" + counter[0]++;
      Document nd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = (Element) nd.importNode(child, true);
      nd.appendChild(root);
      NamedNodeMap as = d.getDocumentElement().getAttributes();
      for (int i = 0; i < as.getLength(); i++) {
        Attr a = (Attr) as.item(i);
        if (a.getName().startsWith("xmlns:") && !root.hasAttribute(a.getName())) root.setAttribute(a.getName(), a.getValue());
      }
      Path file = x.resolveSibling(name + ".xml");
      inline(nd, file, new int[1]);
      write(nd, file);
      ((Element) e.getParentNode()).setAttribute(e.getAttribute("name"), "@" + type + "/" + name);
      e.getParentNode().removeChild(e);
    }
  }

  static boolean hasAncestor(Node n, String tag) {
    for (Node p = n.getParentNode(); p instanceof Element; p = p.getParentNode())
      if (((Element) p).getTagName().equals(tag)) return true;
    return false;
  }

  static String expand(String v) {
    for (int i = 0; i < 10 && v.contains("@macro/"); i++) {
      Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(v);
      StringBuilder sb = new StringBuilder();
      while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
      v = m.appendTail(sb).toString();
    }
    return v;
  }

  static void replace(Element e, String tag, String... attrs) {
    Element n = e.getOwnerDocument().createElement(tag);
    NamedNodeMap as = e.getAttributes();
    for (int i = 0; i < as.getLength(); i++) n.setAttribute(as.item(i).getNodeName(), as.item(i).getNodeValue());
    for (int i = 0; i < attrs.length; i += 2) n.setAttribute(attrs[i], attrs[i + 1]);
    while (e.getFirstChild() != null) n.appendChild(e.getFirstChild());
    e.getParentNode().replaceChild(n, e);
  }

  static List<Element> elements(Document d, String tag) {
    NodeList nl = d.getElementsByTagName(tag);
    List<Element> l = new ArrayList<>();
    for (int i = 0; i < nl.getLength(); i++) l.add((Element) nl.item(i));
    return l;
  }

  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
    return l;
  }

  static Document parse(Path x) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(x.toFile());
  }

  static void write(Document d, Path x) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    try (OutputStream o = Files.newOutputStream(x)) { t.transform(new DOMSource(d), new StreamResult(o)); }
  }

  static List<Path> readList(Path f) throws IOException {
    String s = Files.exists(f) ? Files.readString(f).trim() : "";
    return s.isEmpty() ? List.of() : Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
  }

  static long mtime(Path p) throws IOException {
    if (!Files.exists(p)) return 0;
    try (Stream<Path> s = Files.walk(p)) {
      return s.mapToLong(q -> q.toFile().lastModified()).max().orElse(0);
    }
  }

  interface Filter { boolean take(String entry); }

  static void unzip(Path zip, Path dir, Filter f) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.isDirectory() || !f.take(e.getName())) continue;
        Path out = dir.resolve(e.getName()).normalize();
        if (!out.startsWith(dir)) continue;
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }
}
