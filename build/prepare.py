#!/usr/bin/env python3
"""Android steps of the Maven build (called by exec-maven-plugin at generate-sources).

1. Copies src/main/java less the files listed in build/not-compiled.txt to BUILD/app-src.
2. Puts each unpacked AAR's classes.jar (and libs/*.jar) into BUILD/classes, so that they are
   on the compile and test class path.
3. Runs Debian's aapt v1 over src/main/res and the AARs' res/: writes the R classes of the app
   and of each AAR package, and the resource package that Robolectric loads, named in
   BUILD/test-classes/com/android/tools/test_config.properties.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD = os.path.abspath(sys.argv[1])
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "fi.selbenix.maggio.library.standalone"
# own R classes of the first commit: never generated again
OWN_R = {"fi.selbenix.common", "fi.selbenix.editions", "fi.selbenix.maggio"}


def not_compiled():
    entries = []
    # NOT_COMPILED names another list (a developer's trial of a larger build)
    with open(os.environ.get("NOT_COMPILED", os.path.join(ROOT, "build", "not-compiled.txt"))) as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if line:
                entries.append(line)
    return entries


def copy_sources():
    src = os.path.join(ROOT, "src", "main", "java")
    dst = os.path.join(BUILD, "app-src")
    shutil.rmtree(dst, ignore_errors=True)
    left_out = not_compiled()
    dirs = tuple(e for e in left_out if e.endswith("/"))
    files = set(e for e in left_out if not e.endswith("/"))
    for top, _, names in os.walk(src):
        for name in names:
            rel = os.path.relpath(os.path.join(top, name), src)
            if rel in files or rel.startswith(dirs):
                continue
            os.makedirs(os.path.join(dst, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(src, rel), os.path.join(dst, rel))


def aar_dirs():
    """Each AAR that maven-dependency-plugin copied to BUILD/aars, unpacked to BUILD/aar-unpacked."""
    base = os.path.join(BUILD, "aars")
    dirs = []
    for name in sorted(os.listdir(base)) if os.path.isdir(base) else []:
        aar = os.path.join(base, name)
        out = os.path.join(BUILD, "aar-unpacked", name[:-4])
        if not os.path.isdir(out) or os.path.getmtime(out) < os.path.getmtime(aar):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
        dirs.append(out)
    return dirs


def unpack_classes(aar):
    classes = os.path.join(BUILD, "classes")
    os.makedirs(classes, exist_ok=True)
    jars = [os.path.join(aar, "classes.jar")]
    libs = os.path.join(aar, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if not os.path.isfile(jar):
            continue
        stamp = os.path.join(BUILD, "aar-stamps", os.path.basename(aar) + "-" + os.path.basename(jar) + ".2")
        if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for member in z.namelist():
                # Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module
                if not member.startswith("META-INF/") or member.endswith(".kotlin_module"):
                    z.extract(member, classes)
        os.makedirs(os.path.dirname(stamp), exist_ok=True)
        open(stamp, "w").close()


ID_SHORTHAND = re.compile(r"<id\s+name=\"([^\"]+)\"\s*/>")


def copy_res(aar):
    """The AAR's res/ with the <id name="x"/> shorthand that aapt v1 rejects rewritten."""
    res = os.path.join(aar, "res")
    if not os.path.isdir(res) or not os.listdir(res):
        return None
    out = os.path.join(BUILD, "aar-res", os.path.basename(aar))
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(res, out)
    for top, _, names in os.walk(out):
        for name in names:
            if name.endswith(".xml") and os.path.basename(top).startswith("values"):
                path = os.path.join(top, name)
                with open(path, encoding="utf-8") as f:
                    text = f.read()
                fixed = ID_SHORTHAND.sub(r'<item type="id" name="\1"/>', text)
                if fixed != text:
                    with open(path, "w", encoding="utf-8") as f:
                        f.write(fixed)
    return out


def package_of(aar):
    manifest = os.path.join(aar, "AndroidManifest.xml")
    return ET.parse(manifest).getroot().get("package") if os.path.isfile(manifest) else None


def run_aapt(res_dirs, packages):
    gen = os.path.join(BUILD, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(BUILD, "resources.ap_")
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "-J", gen, "-F", apk,
           "-S", os.path.join(ROOT, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    extra = sorted(p for p in packages if p and p != APP_PACKAGE and p not in OWN_R)
    if extra:
        cmd += ["--extra-packages", ":".join(extra)]
    subprocess.run(cmd, check=True)
    props = os.path.join(BUILD, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, "w") as f:
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)
        if os.path.isdir(assets):
            f.write("android_merged_assets=%s\n" % assets)


def main():
    copy_sources()
    res_dirs, packages = [], set(x.strip() for x in open(os.path.join(ROOT, "build", "r-packages.txt"))
                                 if x.strip() and not x.startswith("#"))
    for aar in aar_dirs():
        unpack_classes(aar)
        res = copy_res(aar)
        if res:
            res_dirs.append(res)
            packages.add(package_of(aar))
    run_aapt(res_dirs, packages)


if __name__ == "__main__":
    main()
