#!/bin/bash
# The Android steps Maven cannot do by itself. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin has copied the AARs to target/aar/main (compile scope) and
# target/aar/test (test scope). Needs: a JDK (jar), aapt and android-framework-res (Debian).
#  1. unpacks each AAR; the classes.jar (and libs/*.jar) of compile AARs are unpacked into
#     target/classes, those of test AARs into target/test-classes (Maven puts no AAR on a
#     class path);
#  2. aapt: R.java with final ids for the app and for each library package that has
#     resources -> target/generated-sources/r; the binary resource apk (resources.arsc,
#     compiled XML, manifest, assets) -> target/resources.ap_;
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD
T=$B/target
APP_PACKAGE=com.cyrovel.kuaifan.gl
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-build.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
  exit 1
fi

unpack() { # $1: folder of *.aar files; $2: folder their classes go to
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

# The app's resources and assets first (they win over the libraries'), then each AAR's.
args=(-S "$B/src/main/res" -A "$B/src/main/assets")
pkgs=()
for d in "$T"/aar/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then args+=(-A "$d/assets"); fi
  if [ -s "$d/R.txt" ]; then # the library's code reads its own R class
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx -e "$APP_PACKAGE" -e '' | sort -u | paste -sd: - || true)
if [ -n "$extra" ]; then args+=(--extra-packages "$extra"); fi

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${args[@]}" \
  -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
