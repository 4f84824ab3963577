#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts the classes of the AARs that
# maven-dependency-plugin copied to target/aars into target/classes, then makes with Debian's aapt
# the resource APK that Robolectric reads (test_config.properties) and the R classes of the
# manifest's package and of the AARs whose own code reads their resources (WorkManager, startup).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes" "$t/r"
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' -d "$d" 2>/dev/null || true
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$t/classes"
  done
done
res=()
for lib in "$t"/aar/work-runtime-*/res "$t"/aar/startup-runtime-*/res; do res+=(-S "$lib"); done
aapt package -f -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --auto-add-overlay --extra-packages androidx.work:androidx.startup -F "$t/app.apk" -J "$t/r"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
