#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for, run by exec-maven-plugin.

1. Unpacks the AARs that maven-dependency-plugin copied to target/aar: each classes.jar
   into target/classes (so kotlinc, javac and the tests see them), each res/ folder into
   target/aar-res/NAME for aapt.
2. Runs Debian's aapt (v1) over src/main/res, the libraries' res and the manifest: it writes
   the resource apk and the R classes of the libraries that have resources. The app's own R
   is the handwritten src/main/java/com/syvitra/shiying/R.java; res/values/public.xml keeps
   its ids, and aapt's copy of it goes to a throwaway package that is deleted.
3. Tells Robolectric where the manifest and the resource apk are
   (com/android/tools/test_config.properties on the test class path).

Usage: android_build.py TARGET_DIR FRAMEWORK_RES_APK
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

target, framework = (os.path.abspath(a) for a in sys.argv[1:3])
project = os.path.dirname(target)
manifest = os.path.join(project, "src/main/AndroidManifest.xml")
classes = os.path.join(target, "classes")
aar_res = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources/r")
apk = os.path.join(target, "shiying-resources.ap_")
THROWAWAY = "com.syvitra.shiying.aapt"


def fix_values(text):
    """Library values are written for aapt2; aapt v1 wants ids as <item> and knows no lStar."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
    return "\n".join(l for l in text.split("\n") if "android:lStar" not in l)


res_dirs, packages = [], []
shutil.rmtree(aar_res, ignore_errors=True)
for name in sorted(os.listdir(os.path.join(target, "aar"))):
    stem = name[:-len(".aar")]
    with zipfile.ZipFile(os.path.join(target, "aar", name)) as aar:
        entries = aar.namelist()
        if "classes.jar" in entries:
            with zipfile.ZipFile(aar.open("classes.jar")) as jar:
                jar.extractall(classes, [e for e in jar.namelist() if not e.startswith("META-INF")])
        res = [e for e in entries if e.startswith("res/") and not e.endswith("/")]
        for e in res:
            out = os.path.join(aar_res, stem, e)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = aar.read(e)
            if e.startswith("res/values"):
                data = fix_values(data.decode("utf-8")).encode("utf-8")
            with open(out, "wb") as f:
                f.write(data)
        if res:
            res_dirs.append(os.path.join(aar_res, stem, "res"))
        if "R.txt" in entries and aar.read("R.txt").strip():
            packages.append(re.search(rb'package="([^"]+)"', aar.read("AndroidManifest.xml")).group(1).decode())

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
       "-S", os.path.join(project, "src/main/res")]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-I", framework, "-J", gen, "-F", apk,
        "--custom-package", THROWAWAY, "--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)
shutil.rmtree(os.path.join(gen, *THROWAWAY.split(".")))

config = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as f:
    f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
            "android_custom_package=com.syvitra.shiying\n")
