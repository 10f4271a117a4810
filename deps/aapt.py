#!/usr/bin/env python3
"""Links the app's resources with those of the AARs (unpacked by unpack.py) using Debian's aapt, for
Robolectric: <build>/resources.ap_, the AARs' R classes in <build>/generated-sources/r (the app's own
R is ru/talnolor/app/R.java, whose ids res/values/public.xml pins), and
<build>/test-config/com/android/tools/test_config.properties, which Robolectric reads from the test
class path. Usage: aapt.py <root of the checkout> <build dir>"""
import os, re, shutil, subprocess, sys

root, build = (os.path.abspath(a) for a in sys.argv[1:3])
android = os.path.join(root, "deps", "target")
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
gen = os.path.join(build, "generated-sources", "r")
apk = os.path.join(build, "resources.ap_")

# aapt links against the API 29 framework-res, which lacks the API 31 attribute: it is left out of
# aapt's copy only (Robolectric reads the manifest itself).
os.makedirs(os.path.join(build, "aapt"), exist_ok=True)
linked = os.path.join(build, "aapt", "AndroidManifest.xml")
text = open(manifest, encoding="utf-8").read()
open(linked, "w", encoding="utf-8").write(re.sub(r'\s*android:dataExtractionRules="[^"]*"', "", text))

aars = os.path.join(android, "aars")
res = [os.path.join(root, "src", "main", "res")] + [
    os.path.join(aars, d, "res") for d in sorted(os.listdir(aars)) if os.path.isdir(os.path.join(aars, d, "res"))]
packages = open(os.path.join(android, "android", "packages.txt")).read().split()

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
command = ["aapt", "package", "-f", "-m", "-J", gen, "-M", linked, "--auto-add-overlay",
           "--extra-packages", ":".join(packages),
           "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk]
for r in res:
    command += ["-S", r]
subprocess.run(command, check=True)
os.remove(os.path.join(gen, "ru", "talnolor", "app", "R.java"))

config = os.path.join(build, "test-config", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
open(os.path.join(config, "test_config.properties"), "w").write(
    f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package=ru.talnolor.app\n")
