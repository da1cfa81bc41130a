#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), from the project's root.

Maven copies the AARs to target/aars but puts none on a class path. This unpacks each one, puts
its classes.jar (and libs/*.jar) into target/classes, rewrites the copies of its resources that
Debian's aapt (Android 10) rejects, merges the manifests, and runs aapt for R and the resources
.ap_. Last it writes com/android/tools/test_config.properties, which Robolectric reads.
"""
import glob, os, re, shutil, subprocess, zipfile
import xml.dom.minidom as minidom

PKG = "com.fennevik.barcodegeneratorandscanner"
ANDROID = "http://schemas.android.com/apk/res/android"
T = os.path.abspath("target")
AAR, CLASSES, MERGED = T + "/aar", T + "/classes", T + "/merged"
GEN = T + "/generated-sources/r"
STUB_PACKAGES = ["com.google.android.gms.ads"]


def unpack(aar):
    out = os.path.join(AAR, os.path.basename(aar)[:-4])
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [out + "/classes.jar"] + glob.glob(out + "/libs/*.jar"):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    if not (n.startswith("META-INF/") and not n.startswith("META-INF/services/")) \
                            and n != "module-info.class":
                        z.extract(n, CLASSES)
    return out


def rewrite(path, fix):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = fix(text)
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


def dedupe_styleables(text):
    def one(m):
        seen, lines = set(), []
        for line in m.group(0).split("\n"):
            a = re.search(r'<attr name="([^"]+)"\s*/>', line)
            if a and a.group(1) in seen:
                continue
            if a:
                seen.add(a.group(1))
            lines.append(line)
        return "\n".join(lines)
    return re.sub(r"<declare-styleable.*?</declare-styleable>", one, text, flags=re.S)


def fix_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<macro\b.*?</macro>", "", text, flags=re.S)
    text = re.sub(r'<dimen name="[^"]+">[^<]*%</dimen>', "", text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    return dedupe_styleables(text)


def fix_res(res):
    for d in glob.glob(res + "/*"):
        v = re.search(r"-v(\d+)$", d)
        if v and int(v.group(1)) >= 30:
            shutil.rmtree(d)
    for f in glob.glob(res + "/values*/*.xml"):
        rewrite(f, fix_values)
    for f in glob.glob(res + "/color*/*.xml"):
        rewrite(f, lambda t: re.sub(r'\s*android:lStar="[^"]*"', "", t))
    for f in glob.glob(res + "/layout*/*.xml"):
        rewrite(f, lambda t: t.replace('"@id/', '"@+id/'))


def strip_tools(node):
    if node.nodeType != node.ELEMENT_NODE:
        return
    for name in list(node.attributes.keys()):
        if name.startswith("tools:"):
            node.removeAttribute(name)
    for c in node.childNodes:
        strip_tools(c)


def merge_manifests(libs):
    doc = minidom.parse("src/main/AndroidManifest.xml")
    root = doc.documentElement
    app = root.getElementsByTagName("application")[0]
    named = {(e.tagName, e.getAttribute("android:name")): e
             for e in root.getElementsByTagName("*") if e.getAttribute("android:name")}
    for lib in libs:
        path = lib + "/AndroidManifest.xml"
        if not os.path.exists(path):
            continue
        lib_root = minidom.parse(path).documentElement
        for e in lib_root.getElementsByTagName("*"):
            if e.getAttribute("tools:node") == "remove":
                e.parentNode.removeChild(e)
        parts = [(root, c) for c in lib_root.childNodes if getattr(c, "tagName", "") in ("permission", "uses-permission")]
        for lib_app in lib_root.getElementsByTagName("application"):
            parts += [(app, c) for c in lib_app.childNodes if c.nodeType == c.ELEMENT_NODE]
        for parent, e in parts:
            key = (e.tagName, e.getAttribute("android:name"))
            if key in named:  # the same component: take the children it lacks (meta-data)
                have = {c.getAttribute("android:name") for c in named[key].getElementsByTagName("meta-data")}
                for c in e.getElementsByTagName("meta-data"):
                    if c.getAttribute("android:name") not in have:
                        strip_tools(c)
                        named[key].appendChild(doc.importNode(c, True))
                continue
            strip_tools(e)
            named[key] = doc.importNode(e, True)
            parent.appendChild(named[key])
    os.makedirs(MERGED, exist_ok=True)
    with open(MERGED + "/AndroidManifest.xml", "w", encoding="utf-8") as f:
        f.write(root.toxml().replace("${applicationId}", PKG))


def main():
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN, exist_ok=True)
    os.makedirs(CLASSES, exist_ok=True)
    libs = [unpack(a) for a in sorted(glob.glob(T + "/aars/*.aar"))]
    packages = set(STUB_PACKAGES)
    for lib in libs:
        if os.path.isdir(lib + "/res"):
            fix_res(lib + "/res")
        manifest = lib + "/AndroidManifest.xml"
        if os.path.exists(lib + "/R.txt") and os.path.getsize(lib + "/R.txt") and os.path.exists(manifest):
            packages.add(minidom.parse(manifest).documentElement.getAttribute("package"))
    merge_manifests(libs)
    packages.discard(PKG)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--extra-packages", ":".join(sorted(packages)),
           "-M", MERGED + "/AndroidManifest.xml", "-S", "src/main/res", "-S", "stubs/res"]
    for lib in libs:
        if os.path.isdir(lib + "/res"):
            cmd += ["-S", lib + "/res"]
    cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", GEN, "-F", T + "/resources.ap_"]
    subprocess.run(cmd, check=True)
    # Libraries built for API 31 and up read R.styleable.*_android_lStar, an attribute that the
    # Android 10 framework lacks: it gets the index of the library's own lStar attribute.
    for r in glob.glob(GEN + "/**/R.java", recursive=True):
        rewrite(r, lambda t: re.sub(r"(public static (?:final )?int )(\w+)_lStar(\s*=\s*\d+;)",
                                    r"\1\2_lStar\3 \1\2_android_lStar\3", t)
                if "_android_lStar" not in t else t)
    os.makedirs(CLASSES + "/com/android/tools", exist_ok=True)
    with open(CLASSES + "/com/android/tools/test_config.properties", "w") as f:
        f.write("android_merged_manifest=%s/AndroidManifest.xml\nandroid_resource_apk=%s/resources.ap_\n"
                "android_custom_package=%s\n" % (MERGED, T, PKG))


if __name__ == "__main__":
    main()
