#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to <target>/aar: each into <target>/aars/<name>/, and their
classes (with emoji2's libs/*.jar) into two jars for the app module: android/androidx.jar for the
app, android/androidx-test.jar for the test libraries."""
import io, os, sys, zipfile

target = sys.argv[1]
aar_dir = os.path.join(target, "aar")
out_dir = os.path.join(target, "android")
os.makedirs(out_dir, exist_ok=True)
aars = sorted(f for f in os.listdir(aar_dir) if f.endswith(".aar"))
stamp = os.path.join(out_dir, "stamp")
if os.path.exists(stamp) and open(stamp).read() == "\n".join(aars):
    sys.exit(0)

def is_test(name):
    return name.startswith("androidx.test") or "ui-test" in name

jars = {False: zipfile.ZipFile(os.path.join(out_dir, "androidx.jar"), "w", zipfile.ZIP_DEFLATED),
        True: zipfile.ZipFile(os.path.join(out_dir, "androidx-test.jar"), "w", zipfile.ZIP_DEFLATED)}
seen = {False: set(), True: set()}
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
for j in jars.values():
    j.close()
open(stamp, "w").write("\n".join(aars))
