#!/usr/bin/env bash
# Android step of the Maven build, run by exec-maven-plugin in generate-sources:
#
#   android-res.sh <project basedir> <build directory (target)> [<package of the R class>]
#
# Before it runs, maven-dependency-plugin has copied the AAR dependencies to
#   <target>/aars/       (compile and runtime scope)
#   <target>/aars-test/  (test scope only, e.g. androidx.test:monitor from robolectric)
# This script:
#   1. unpacks each AAR into <target>/aar/<name>/ and extracts its classes.jar and libs/*.jar
#      into <target>/classes (or <target>/test-classes for test-only AARs): Maven puts no
#      AAR on a class path, but javac and surefire always see those two folders;
#   2. copies each AAR's res/ to <target>/aar-res/<name>/ and makes it readable by aapt v1
#      (AARs are built with aapt2, and against newer platforms than Debian's API 29 framework-res);
#   3. runs Debian's aapt (v1) once over the app's res/ and assets/ plus every AAR's res/:
#        -J <target>/generated-sources/r       R.java of the app and (--extra-packages) of every
#                                              library package, all with the same ids
#        -F <target>/android/resources.ap_     the compiled resources + assets that Robolectric loads
#                                              (named in com/android/tools/test_config.properties)
# It does nothing when its inputs have not changed since the last run.
# Needs: apt-get install -y aapt android-framework-res ; unzip (else the JDK's jar, slower).
set -euo pipefail

BASE=$(cd "$1" && pwd)
mkdir -p "$2"
OUT=$(cd "$2" && pwd)

MANIFEST=${ANDROID_MANIFEST:-$BASE/src/main/AndroidManifest.xml}
RES=${ANDROID_RES:-$BASE/src/main/res}
ASSETS=${ANDROID_ASSETS:-$BASE/src/main/assets}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
VERBOSE=${ANDROID_RES_VERBOSE:-0}

if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK" ]; then
  echo "android-res.sh: needs Debian's aapt and framework-res.apk: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

say() { if [ "$VERBOSE" = 1 ]; then echo "android-res.sh: $*"; fi; }

extract() {  # <zip file> <into dir>
  if command -v unzip >/dev/null 2>&1; then
    unzip -qo "$1" -d "$2"
  else
    (cd "$2" && jar xf "$1")
  fi
}

AARS=$OUT/aars
AARS_TEST=$OUT/aars-test
UNPACKED=$OUT/aar
FILTERED=$OUT/aar-res
GEN=$OUT/generated-sources/r
ANDROID_OUT=$OUT/android
mkdir -p "$AARS" "$AARS_TEST" "$ANDROID_OUT" "$OUT/classes" "$OUT/test-classes"

# ---- up to date? ---------------------------------------------------------------------------
STAMP=$ANDROID_OUT/inputs.sha1
stamp=$( {
  cat "$0" "$MANIFEST" | sha1sum
  echo "${3:-}"
  ls -lL "$FRAMEWORK"
  find "$AARS" "$AARS_TEST" -name '*.aar' -printf '%p %s\n'
  for d in "$RES" "$ASSETS"; do [ -d "$d" ] && find "$d" -type f -printf '%p %s %T@\n'; done
  echo "$AAPT"
} | LC_ALL=C sort | sha1sum | cut -d' ' -f1)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$stamp" ] && [ -f "$ANDROID_OUT/resources.ap_" ] \
   && [ -d "$GEN" ] && [ -f "$OUT/classes/.aars-extracted" ] && [ -f "$OUT/test-classes/.aars-extracted" ]; then
  say "up to date"
  exit 0
fi
rm -f "$STAMP"
rm -rf "$UNPACKED" "$FILTERED" "$GEN"
mkdir -p "$UNPACKED" "$FILTERED" "$GEN"

APP_PACKAGE=${3:-$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)}

# Attribute names the framework knows (its public android:attr/*).
FW_ATTRS=$ANDROID_OUT/framework-attrs.txt
"$AAPT" dump resources "$FRAMEWORK" | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#android:attr/##' \
  | LC_ALL=C sort -u > "$FW_ATTRS"

# android: attributes that the API 29 framework-res.apk does not know (e.g. android:lStar, API 31,
# in androidx.core >= 1.7; android:enableOnBackInvokedCallback, API 33, in a manifest):
#  - in a declare-styleable -> a local attr "android_x", so the R field Styleable_android_x that a
#    library's code reads still exists (its value is simply never set);
#  - as a style item, or as an XML attribute (layouts, drawables, the manifest) -> dropped.
# Sets COMPAT_CHANGED to how many it found; tells about each on stderr unless <quiet> is 1.
compat_filter() {  # <dir or file> <label> [quiet]
  local target=$1 label=$2 quiet=${3:-0} used unknown a f n=0
  used=$( { grep -rhoE 'name="android:[A-Za-z0-9_]+"' "$target" || true; \
            grep -rhoE '(^|[[:space:]])android:[A-Za-z0-9_]+=' "$target" || true; } \
          | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | LC_ALL=C sort -u | sed '/^$/d')
  unknown=$(LC_ALL=C comm -23 <(printf '%s\n' "$used" | sed '/^$/d') "$FW_ATTRS")
  for a in $unknown; do
    n=$((n + 1))
    if [ "$quiet" != 1 ] || [ "$VERBOSE" = 1 ]; then
      echo "android-res.sh: $label uses android:$a, unknown to framework-res.apk (API 29): renamed/dropped for aapt" >&2
    fi
    if grep -rqE "<attr name=\"android:$a\"" "$target"; then RENAMED_ATTRS+=("$a"); fi
    grep -rlE "android:$a\b" "$target" | while read -r f; do
      sed -i -E \
        -e "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\"/>#g" \
        -e "/<item name=\"android:$a\">.*<\/item>/d" \
        -e "s#(^|[[:space:]])android:$a=\"[^\"]*\"#\1#g" "$f"
    done
  done
  COMPAT_CHANGED=$n
}

RENAMED_ATTRS=()

# The app's own manifest and res/: used as they are, unless they name attributes newer than API 29.
AAPT_MANIFEST=$MANIFEST
cp "$MANIFEST" "$ANDROID_OUT/AndroidManifest.xml"
compat_filter "$ANDROID_OUT/AndroidManifest.xml" "$(basename "$MANIFEST")"
if [ "$COMPAT_CHANGED" -gt 0 ]; then AAPT_MANIFEST=$ANDROID_OUT/AndroidManifest.xml; fi
AAPT_RES=$RES
rm -rf "$ANDROID_OUT/app-res"
cp -r "$RES" "$ANDROID_OUT/app-res"
compat_filter "$ANDROID_OUT/app-res" "src/main/res"
if [ "$COMPAT_CHANGED" -gt 0 ]; then AAPT_RES=$ANDROID_OUT/app-res; fi

RES_ARGS=(-S "$AAPT_RES")
EXTRA_PACKAGES=()
shopt -s nullglob

process_aar() {  # <aar file> <classes dir>
  local aar=$1 classes=$2 name dir pkg j
  name=$(basename "$aar" .aar)
  dir=$UNPACKED/$name
  mkdir -p "$dir"
  extract "$aar" "$dir"

  # 1. classes
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && extract "$j" "$classes"
  done

  # 2. resources
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$FILTERED/$name"
    # aapt2-only syntax -> aapt v1:
    #  <id name="x"/>                    -> <item type="id" name="x"/>   (v1: "Found tag id where item is expected")
    #  <attr format="f" name="android:x"/> -> <attr name="android:x"/>   (v1: "Attribute android:x has already been defined")
    find "$FILTERED/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    compat_filter "$FILTERED/$name" "$name" 1
    RES_ARGS+=(-S "$FILTERED/$name")
  fi
  # an R class for every library with resource symbols (its code reads <package>.R.*)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && [ -s "$dir/R.txt" ]; then
    EXTRA_PACKAGES+=("$pkg")
  fi
}

for aar in "$AARS"/*.aar; do process_aar "$aar" "$OUT/classes"; done
for aar in "$AARS_TEST"/*.aar; do
  [ -f "$AARS/$(basename "$aar")" ] || process_aar "$aar" "$OUT/test-classes"
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/test-classes/META-INF/MANIFEST.MF"
touch "$OUT/classes/.aars-extracted" "$OUT/test-classes/.aars-extracted"

# One definition for each renamed attribute (a declare-styleable may only name attrs that exist).
if [ ${#RENAMED_ATTRS[@]} -gt 0 ]; then
  mkdir -p "$FILTERED/_renamed-attrs/values"
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    for a in $(printf '%s\n' "${RENAMED_ATTRS[@]}" | LC_ALL=C sort -u); do
      echo "  <attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
    done
    echo '</resources>'
  } > "$FILTERED/_renamed-attrs/values/attrs.xml"
  RES_ARGS+=(-S "$FILTERED/_renamed-attrs")
fi

ASSET_ARGS=()
if [ -d "$ASSETS" ]; then ASSET_ARGS=(-A "$ASSETS"); fi
EXTRA_ARGS=()
if [ ${#EXTRA_PACKAGES[@]} -gt 0 ]; then
  EXTRA_ARGS=(--extra-packages "$(printf '%s\n' "${EXTRA_PACKAGES[@]}" | LC_ALL=C sort -u | paste -sd: -)")
fi

CMD=("$AAPT" package -f -m --auto-add-overlay
  -M "$AAPT_MANIFEST"
  -I "$FRAMEWORK"
  "${RES_ARGS[@]}"
  "${ASSET_ARGS[@]}"
  -J "$GEN" --custom-package "$APP_PACKAGE"
  "${EXTRA_ARGS[@]}"
  --output-text-symbols "$ANDROID_OUT"
  -F "$ANDROID_OUT/resources.ap_")
say "${CMD[*]}"
if ! "${CMD[@]}"; then
  echo "android-res.sh: aapt failed: ${CMD[*]}" >&2
  exit 1
fi
echo "$stamp" > "$STAMP"
