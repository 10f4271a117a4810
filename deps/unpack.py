#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to <target>/aar: each into <target>/aars/<name>/, and their
classes (with emoji2's libs/*.jar) into two jars for the app module: android/androidx.jar for the
app, android/androidx-test.jar for the test libraries. For Debian's aapt (API 29, aapt1) each AAR's
res/ is rewritten in place (`<id name=".."/>` as `<item type="id" .../>`, `android:lStar` dropped), and
android/packages.txt names the packages whose R classes the AAR classes use (a non-empty R.txt)."""
import io, os, re, sys, zipfile

target = sys.argv[1]
aar_dir = os.path.join(target, "aar")
out_dir = os.path.join(target, "android")
os.makedirs(out_dir, exist_ok=True)
aars = sorted(f for f in os.listdir(aar_dir) if f.endswith(".aar"))
stamp = os.path.join(out_dir, "stamp")
if os.path.exists(stamp) and open(stamp).read() == "\n".join(aars + ["res"]):
    sys.exit(0)

def is_test(name):
    return name.startswith("androidx.test") or "ui-test" in name

# Written aside and then moved in, so a build that is reading the old jars meanwhile is not broken.
names = {False: os.path.join(out_dir, "androidx.jar"), True: os.path.join(out_dir, "androidx-test.jar")}
jars = {k: zipfile.ZipFile(v + ".tmp", "w", zipfile.ZIP_DEFLATED) for k, v in names.items()}
seen = {False: set(), True: set()}
packages = []
for aar in aars:
    name = aar[:-4]
    dest = os.path.join(target, "aars", name)
    with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
        z.extractall(dest)
        inner = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for n in inner:
            with zipfile.ZipFile(io.BytesIO(z.read(n))) as cz:
                for entry in cz.infolist():
                    if entry.is_dir() or entry.filename == "META-INF/MANIFEST.MF" or entry.filename in seen[is_test(name)]:
                        continue
                    seen[is_test(name)].add(entry.filename)
                    jars[is_test(name)].writestr(entry.filename, cz.read(entry))
    for folder, _, files in os.walk(os.path.join(dest, "res")):
        for f in files:
            if f.endswith(".xml"):
                path = os.path.join(folder, f)
                text = open(path, encoding="utf-8").read()
                new = re.sub(r'<id name=', '<item type="id" name=', text)
                new = re.sub(r'\s*<attr name="android:lStar"/>', '', new)
                if new != text:
                    open(path, "w", encoding="utf-8").write(new)
    r_txt = os.path.join(dest, "R.txt")
    if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
        packages.append(re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml")).read()).group(1))
for k, j in jars.items():
    j.close()
    os.replace(names[k] + ".tmp", names[k])
open(os.path.join(out_dir, "packages.txt"), "w").write("\n".join(packages) + "\n")
open(stamp, "w").write("\n".join(aars + ["res"]))
