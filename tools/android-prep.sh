#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) with the project base directory.
#  1. unzips every AAR that maven-dependency-plugin copied to target/aars/{main,test}
#  2. extracts each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test-only AARs), so javac, kotlinc and surefire see them
#  3. runs Debian's aapt once over the app's res/ plus every AAR's res/, writing
#     - R.java for the app package and for every AAR package (shared ids)
#     - target/app-resources.ap_ (resources.arsc + compiled XML + the app's assets) for Robolectric
# Needs: aapt, android-framework-res, unzip (Debian packages).
set -euo pipefail

BASEDIR=$(cd "${1:-.}" && pwd)
T="$BASEDIR/target"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"
R_OUT="$T/generated-sources/r"
RES_APK="$T/app-resources.ap_"

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-prep: '$tool' missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# unzip exits 11 when a listed pattern matched nothing (AAR without res/ or libs/): not an error
unzip_some() {
  local err rc=0
  err=$(unzip -qqo "$@" 2>&1) || rc=$?
  if [ $rc -ne 0 ] && [ $rc -ne 11 ]; then echo "$err" >&2; return $rc; fi
}

# AARs ship res/ written for aapt2 and a newer SDK; rewrite what aapt (v1) with the
# API 29 framework-res.apk rejects: <id name=".."/> (aapt2 shorthand) and android:lStar
# (an API 31 attribute that androidx.core >= 1.7 lists in declare-styleable ColorStateListItem)
fix_res_for_aapt1() {
  [ -d "$1" ] || return 0
  find "$1" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id ([^>]*)/>#<item type="id" \1/>#g' \
    -e 's#<id ([^>]*[^/])>#<item type="id" \1>#g' -e 's#</id>#</item>#g' \
    -e 's#<attr name="android:lStar"[^>]*/>##g'
}

res_dirs=()
packages=()

# $1: folder of .aar files, $2: where their classes go, $3: "res" to collect res/ and packages
process_aars() {
  local aar name out pkg jar
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out="$T/aar/$name"
    if [ ! -f "$out/.unpacked" ] || [ "$aar" -nt "$out/.unpacked" ]; then
      rm -rf "$out"; mkdir -p "$out"
      unzip_some "$aar" classes.jar AndroidManifest.xml R.txt 'res/*' 'libs/*.jar' -d "$out"
      fix_res_for_aapt1 "$out/res"
      touch "$out/.unpacked"
    fi
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip_some "$jar" -x 'META-INF/MANIFEST.MF' -d "$2"; fi
    done
    if [ "${3:-}" = res ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n1)
      # an AAR whose R.txt is empty has no R references: no R class needed for it
      if [ -n "$pkg" ] && { [ ! -f "$out/R.txt" ] || [ -s "$out/R.txt" ]; }; then packages+=("$pkg"); fi
      if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then res_dirs+=(-S "$out/res"); fi
    fi
  done
  return 0
}

process_aars "$T/aars/main" "$T/classes" res
process_aars "$T/aars/test" "$T/test-classes"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
extra=$(printf '%s\n' "${packages[@]}" | { grep -vxF -e "$app_pkg" -e '' || true; } | sort -u | paste -sd: -)
app_res=(); if [ -d "$APP_RES" ]; then app_res=(-S "$APP_RES"); fi
app_assets=(); if [ -d "$APP_ASSETS" ]; then app_assets=(-A "$APP_ASSETS"); fi
extra_arg=(); if [ -n "$extra" ]; then extra_arg=(--extra-packages "$extra"); fi

# aapt again only when an input is newer than its output (else javac would recompile every build)
if [ -f "$RES_APK" ] && [ -d "$R_OUT" ] &&
   [ -z "$(find "$MANIFEST" "${app_res[@]:1}" "${app_assets[@]:1}" "$T/aars/main" "$0" -newer "$RES_APK" -print -quit)" ]; then
  exit 0
fi
rm -rf "$R_OUT" "$RES_APK"; mkdir -p "$R_OUT"
aapt package -f -m \
  -M "$MANIFEST" \
  "${app_res[@]}" "${res_dirs[@]}" \
  "${app_assets[@]}" \
  --auto-add-overlay \
  -I "$FRAMEWORK_RES" \
  "${extra_arg[@]}" \
  -J "$R_OUT" \
  -F "$RES_APK"
