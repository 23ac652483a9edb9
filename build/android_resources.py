#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the aar libraries and packages the resources.

Maven cannot put an .aar on a classpath, so each aar in target/aars has its classes.jar (and libs/*.jar)
unzipped into target/classes (test-only aars into target/aar-test-classes, which surefire adds) and
its res/ kept. Debian's aapt
then packages the manifest, src/main/res, every aar's res and src/main/assets into target/resources.ap_,
writes R.java for the app and each aar's package, and Robolectric finds it all through
com/android/tools/test_config.properties.
usage: android_resources.py BASEDIR TARGET_DIR FRAMEWORK_RES_APK
"""
import io, os, re, subprocess, sys, zipfile

base, target, framework = sys.argv[1], sys.argv[2], sys.argv[3]
aars = os.path.join(target, "aars")
test_only = ("androidx.",)


def unzip_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith(".class") or (not name.endswith("/") and not name.startswith("META-INF/")):
                jar.extract(name, dest)


res_dirs, packages = [], []
for name in sorted(os.listdir(aars)):
    if not name.endswith(".aar"):
        continue
    dest = os.path.join(target, "aar-test-classes" if name.startswith(test_only) else "classes")
    with zipfile.ZipFile(os.path.join(aars, name)) as aar:
        names = aar.namelist()
        for entry in names:
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                unzip_jar(aar.read(entry), dest)
        if name.startswith(test_only):
            continue
        manifest = aar.read("AndroidManifest.xml").decode("utf-8")
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if any(n.startswith("res/") and not n.endswith("/") for n in names):
            out = os.path.join(target, "aar-res", name[:-4])
            for entry in names:
                if entry.startswith("res/") and not entry.endswith("/"):
                    aar.extract(entry, out)
            res_dirs.append(os.path.join(out, "res"))

gen = os.path.join(target, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", manifest, "-I", framework,
       "-S", os.path.join(base, "src", "main", "res")]
for d in res_dirs:
    cmd += ["-S", d]
assets = os.path.join(base, "src", "main", "assets")
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["--custom-package", "com.elvilor.app", "-J", gen, "-F", apk]
subprocess.run(cmd, check=True)
# Debian's aapt writes every --extra-packages R.java to the same file, so each package's R is the app's
# R under that package name (they hold the same resources).
with open(os.path.join(gen, "R.java")) as f:
    r_java = f.read()
os.remove(os.path.join(gen, "R.java"))
for package in ["com.elvilor.app"] + packages:
    folder = os.path.join(gen, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write(r_java.replace("package com.elvilor.app;", "package %s;" % package, 1))

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.elvilor.app\n"
            % (apk, manifest))
