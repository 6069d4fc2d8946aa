#!/usr/bin/env python3
"""Runs at generate-sources: puts the AARs' classes on the class paths and compiles the app's
resources with Debian's aapt, with the AARs' resources and their R classes, for Robolectric.
Usage: android_resources.py PROJECT_DIR"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_jar(data, destinations):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for destination in destinations:
            jar.extractall(destination)


def unpack_classes(aar, destinations):
    with zipfile.ZipFile(aar) as archive:
        for name in archive.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                unpack_jar(archive.read(name), destinations)


def copy_resources(aar, into):
    """Copies an AAR's res/ through the two filters Debian's aapt needs; returns its package."""
    with zipfile.ZipFile(aar) as archive:
        manifest = archive.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        names = [n for n in archive.namelist() if n.startswith("res/") and not n.endswith("/")]
        for name in names:
            path = os.path.join(into, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = archive.read(name)
            if name.endswith(".xml"):
                text = data.decode()
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'[ \t]*<attr name="android:lStar"\s*/>\n?', "", text)
                text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
                data = text.encode()
            with open(path, "wb") as out:
                out.write(data)
    return package if names else None


main_aars = sorted(glob.glob(os.path.join(target, "aars", "main", "*.aar")))
test_aars = sorted(glob.glob(os.path.join(target, "aars", "test", "*.aar")))
classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
marker = os.path.join(target, "aars", ".unpacked")
if not os.path.exists(marker):
    main_names = {os.path.basename(a) for a in main_aars}
    for aar in test_aars:
        into = [classes, test_classes] if os.path.basename(aar) in main_names else [test_classes]
        unpack_classes(aar, into)
    open(marker, "w").close()

res_root = os.path.join(target, "aar-res")
shutil.rmtree(res_root, ignore_errors=True)
packages, res_dirs = [], []
for aar in main_aars:
    into = os.path.join(res_root, os.path.basename(aar)[:-4])
    package = copy_resources(aar, into)
    if package:
        packages.append(package)
        res_dirs += ["-S", os.path.join(into, "res")]

generated = os.path.join(target, "generated-sources", "r")
shutil.rmtree(generated, ignore_errors=True)
os.makedirs(generated)
apk = os.path.join(target, "resources.ap_")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
subprocess.run(
    ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
     "-M", manifest, "-S", os.path.join(base, "src", "main", "res"), *res_dirs,
     "-I", FRAMEWORK, "--extra-packages", ":".join(sorted(set(packages))), "-J", generated, "-F", apk],
    check=True)
# src/main/java holds the app's own R, with the same ids (res/values/public.xml pins them).
os.remove(os.path.join(generated, "com", "elteren", "grokdesk", "remote", "R.java"))

config = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as out:
    out.write(f"android_merged_manifest={manifest}\n"
              f"android_resource_apk={apk}\n"
              f"android_custom_package=com.elteren.grokdesk.remote\n")
