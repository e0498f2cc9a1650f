#!/usr/bin/env bash
# Maven-only Android pre-build step, called by the pom (exec-maven-plugin, phase generate-sources).
#
#  1. unpacks every AAR that maven-dependency-plugin copied (Maven cannot put an AAR on a class path),
#     one directory per AAR, and extracts its classes.jar (+ libs/*.jar) into the class output dir
#     (main AARs -> target/classes, test-only AARs such as androidx.test:monitor -> target/test-classes);
#  2. runs aapt (v1) on the app's res/ plus every AAR's res/, linked against framework-res.apk, writing
#     R.java for the app package and for every library package (--extra-packages) and a resource apk
#     (-F) that Robolectric loads (see src/test/config/com/android/tools/test_config.properties).
#
# Inputs (environment, all set by the pom):
#   AAPT_MANIFEST AAPT_RES AAPT_ASSETS      app manifest, res/ and assets/
#   AAR_MAIN_ARCHIVES AAR_TEST_ARCHIVES     directories of *.aar files (main scope, test-only scope)
#   AAR_UNPACK_DIR                          where AARs are unpacked (one sub-directory each)
#   CLASSES_DIR TEST_CLASSES_DIR            target/classes, target/test-classes
#   AAPT_FRAMEWORK_RES                      framework-res.apk given to aapt -I
#   AAPT_GEN_DIR AAPT_APK                   R.java output root, resource apk to write
# Optional: AAPT (default aapt), AAPT_CUSTOM_PACKAGE (package of the app's R when it is not the
#           manifest package)
set -euo pipefail

AAPT=${AAPT:-aapt}
for v in AAPT_MANIFEST AAPT_RES AAR_MAIN_ARCHIVES AAR_UNPACK_DIR CLASSES_DIR TEST_CLASSES_DIR \
         AAPT_FRAMEWORK_RES AAPT_GEN_DIR AAPT_APK; do
  [ -n "${!v:-}" ] || { echo "android-prebuild.sh: $v not set" >&2; exit 1; }
done
command -v "$AAPT" >/dev/null || { echo "android-prebuild.sh: '$AAPT' not found; run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-prebuild.sh: unzip not found; run: apt-get install -y unzip" >&2; exit 1; }
[ -f "$AAPT_FRAMEWORK_RES" ] || { echo "android-prebuild.sh: $AAPT_FRAMEWORK_RES missing; run: apt-get install -y android-framework-res" >&2; exit 1; }

manifest_package() {   # package="..." of the <manifest> element
  tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p'
}

# AARs built by AGP 4+ contain two aapt2-only spellings in res/values*/ that aapt v1 rejects:
#   <id name="x"/>                                 -> <item type="id" name="x"/>
#   <attr format="dimension" name="android:foo"/>  -> <attr name="android:foo"/>   (inside declare-styleable:
#                                                     aapt1 says 'Attribute "android:foo" has already been defined')
# Both rewrites keep the meaning (ids are ids; a framework attribute's format comes from the framework).
normalize_res_for_aapt1() {
  find "$1" -path '*/values*/*.xml' -type f -exec sed -i -E \
    -e 's#<id([[:space:]][^>]*[^/])?/>#<item type="id"\1/>#g' \
    -e 's#<id([[:space:]][^>]*)>[[:space:]]*</id>#<item type="id"\1/>#g' \
    -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr[[:space:]]+name="(android:[^"]*)"[[:space:]]+format="[^"]*"#<attr name="\1"#g' \
    {} +
}

# ---- 1. AARs -------------------------------------------------------------------------------------
unpack_aars() {   # $1 = dir of *.aar, $2 = unpack root, $3 = class output dir
  local archives=$1 root=$2 classes=$3 aar name dest jar
  mkdir -p "$root" "$classes"
  [ -d "$archives" ] || return 0
  for aar in "$archives"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dest=$root/$name
    rm -rf "$dest"
    mkdir -p "$dest"
    unzip -q -o "$aar" -d "$dest"
    if [ -d "$dest/res" ]; then normalize_res_for_aapt1 "$dest/res"; fi
    for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
  done
}
unpack_aars "$AAR_MAIN_ARCHIVES" "$AAR_UNPACK_DIR/main" "$CLASSES_DIR"
unpack_aars "${AAR_TEST_ARCHIVES:-/nonexistent}" "$AAR_UNPACK_DIR/test" "$TEST_CLASSES_DIR"

# ---- 2. aapt ---------------------------------------------------------------------------------------
app_pkg=$(manifest_package "$AAPT_MANIFEST")
[ -n "$app_pkg" ] || { echo "android-prebuild.sh: no package= in $AAPT_MANIFEST" >&2; exit 1; }

# App res first (highest priority); every AAR res/ after it is an overlay (--auto-add-overlay lets
# overlays add resources; on a clash the earlier -S wins: the app, then AARs in name order).
# Each library with resources gets its own R class via --extra-packages, in the package named by
# its AndroidManifest.xml (e.g. androidx.constraintlayout.widget), with the same ids as the app's R.
res_args=(-S "$AAPT_RES")
asset_args=()
if [ -n "${AAPT_ASSETS:-}" ] && [ -d "$AAPT_ASSETS" ]; then asset_args+=(-A "$AAPT_ASSETS"); fi
extra_pkgs=()
for dir in "$AAR_UNPACK_DIR"/main/*/; do
  dir=${dir%/}
  [ -f "$dir/AndroidManifest.xml" ] || continue
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ]; then asset_args+=(-A "$dir/assets"); fi
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    pkg=$(manifest_package "$dir/AndroidManifest.xml")
    if [ -z "$pkg" ]; then
      echo "android-prebuild.sh: WARNING: no package= in $dir/AndroidManifest.xml: no R class for it" >&2
    elif [ "$pkg" != "$app_pkg" ]; then
      extra_pkgs+=("$pkg")
    fi
  fi
done
extra=""
if [ ${#extra_pkgs[@]} -gt 0 ]; then extra=$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd: -); fi

rm -rf "$AAPT_GEN_DIR" "$AAPT_APK"
mkdir -p "$AAPT_GEN_DIR" "$(dirname "$AAPT_APK")"

cmd=("$AAPT" package -f -m --auto-add-overlay
     -M "$AAPT_MANIFEST" -I "$AAPT_FRAMEWORK_RES"
     "${res_args[@]}" ${asset_args[@]+"${asset_args[@]}"}
     -J "$AAPT_GEN_DIR" -F "$AAPT_APK")
if [ -n "${AAPT_CUSTOM_PACKAGE:-}" ]; then cmd+=(--custom-package "$AAPT_CUSTOM_PACKAGE"); fi
if [ -n "$extra" ]; then cmd+=(--extra-packages "$extra"); fi
echo "android-prebuild.sh: R packages: $app_pkg${extra:+:$extra}"
"${cmd[@]}"
echo "android-prebuild.sh: wrote $AAPT_APK and R.java under $AAPT_GEN_DIR"
