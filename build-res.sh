#!/bin/sh
# Run by Maven (generate-sources) after dependency:copy-dependencies put every AAR into target/aar/.
# 1. unpack each AAR; its classes.jar goes into target/classes (main and test class path)
# 2. aapt v1 compiles app res + all AAR res against Android 10's framework-res.apk
#    -> target/resources.ap_ (read by Robolectric) and R.java for every AAR package
# 3. writes com/android/tools/test_config.properties for Robolectric
set -eu
B=$(cd "$(dirname "$0")" && pwd)
T=${1:-$B/target}; A=$T/aar; GEN=$T/generated-sources/r
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$B/src/main/AndroidManifest.xml
pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
S=""; P=""
for f in "$A"/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$f")
    # aapt v1 does not know the <id name="x"/> shorthand (aapt2 only)
    find "$d" -path '*/res/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name=("[^"]+") */>#<item type="id" name=\1/>#g' {} +
    if [ -f "$d/classes.jar" ]; then (cd "$T/classes" && jar xf "$d/classes.jar"); fi
    rm -rf "$T/classes/META-INF/MANIFEST.MF"
  fi
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
  p=$(pkg_of "$d/AndroidManifest.xml"); P="$P${P:+:}$p"
done

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" -S "$B/src/main/res" $S \
  $( [ -d "$B/src/main/assets" ] && echo "-A $B/src/main/assets" ) \
  --extra-packages "$P" -J "$GEN" -F "$T/resources.ap_"

# the app's R.java is hand-kept in src/main/java (ids pinned by res/values/public.xml):
# keep aapt's copy only for comparison
APP=$(pkg_of "$MANIFEST")
mv "$GEN/$(echo "$APP" | tr . /)/R.java" "$T/aapt-R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
PROPS
