#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (see pom.xml); also runnable by hand:
#   bash src/build/android-resources.sh target
# Needs Debian's packages: aapt android-framework-res unzip
#
# 1. Unzips every AAR that maven-dependency-plugin copied to target/aar/ and unpacks its
#    classes.jar and libs/*.jar into target/classes (Maven puts no AAR on a class path;
#    target/classes is on both the compile and the test class path). An apklib's sources go to
#    target/generated-sources/apklib, a source root of the build.
# 2. Runs Debian's aapt on src/main/res plus every AAR's res/ (as overlays) and writes
#      target/generated-sources/r/**/R.java  R of the manifest package, of every library
#                                            package that has R symbols, and of EXTRA_R_PACKAGES
#      target/resources.ap_                  compiled resources, src/main/assets and the binary
#                                            manifest (for Robolectric)
# Optional environment: EXTRA_R_PACKAGES=a.b:c.d  more app packages that need the same R class.
#                       RES_PACKAGES=a.b:c.d      packages that get class Res: the app's R with
#                                                 its kinds nested as IdRes, StringRes, LayoutRes, ...
set -euo pipefail

target=${1:-target}
aapt=${AAPT:-aapt}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=src/main/AndroidManifest.xml
app_res=src/main/res
gen=$target/generated-sources/r

for tool in "$aapt" unzip; do
  command -v "$tool" >/dev/null || { echo "missing $tool: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "missing $framework: apt-get install -y android-framework-res" >&2; exit 1; }

res_args=()
packages=()
[ -n "${EXTRA_R_PACKAGES:-}" ] && IFS=: read -r -a packages <<< "$EXTRA_R_PACKAGES"
mkdir -p "$target/classes"
shopt -s nullglob
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qq -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    unzip -qq -o "$jar" -d "$target/classes"
  done
  # -S order is precedence: app res first, then the libraries (overlays, --auto-add-overlay)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # Library code reads its own <package>.R: generate it when the library has R symbols.
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# apklibs (sources and res, no classes): sources go to generated-sources/apklib, res is an overlay
rm -rf "$target/generated-sources/apklib"
mkdir -p "$target/generated-sources/apklib"
for apklib in "$target"/aar/*.apklib; do
  dir=${apklib%.apklib}
  rm -rf "$dir"
  unzip -qq -o "$apklib" -d "$dir"
  cp -r "$dir"/src/. "$target/generated-sources/apklib/"
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# viewpagerindicator 2.4.1 hides a method that LinearLayout has made protected since
ics="$target/generated-sources/apklib/com/viewpagerindicator/IcsLinearLayout.java"
[ ! -f "$ics" ] || sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' "$ics"

extra=$(printf '%s\n' "${packages[@]}" | sed '/^$/d' | sort -u | paste -sd: -)
rm -rf "$gen"
mkdir -p "$gen"
"$aapt" package -f -m --auto-add-overlay \
  -M "$manifest" -S "$app_res" "${res_args[@]}" \
  -I "$framework" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  ${extra:+--extra-packages "$extra"} \
  -J "$gen" -F "$target/resources.ap_"
# Res: the same ids as the app's R, under the nested names that the sources use
app_r=$gen/$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1 | tr . /)/R.java
[ -n "${RES_PACKAGES:-}" ] && IFS=: read -r -a res_packages <<< "$RES_PACKAGES"
for pkg in "${res_packages[@]:-}"; do
  [ -n "$pkg" ] || continue
  mkdir -p "$gen/${pkg//.//}"
  sed -e "s/^package .*;/package $pkg;/" -e 's/\bclass R\b/class Res/' \
    -e 's/class id\b/class IdRes/; s/class string\b/class StringRes/; s/class layout\b/class LayoutRes/' \
    -e 's/class drawable\b/class DrawableRes/; s/class color\b/class ColorRes/; s/class dimen\b/class DimenRes/' \
    -e 's/class bool\b/class BoolRes/; s/class anim\b/class AnimRes/' \
    "$app_r" > "$gen/${pkg//.//}/Res.java"
done
echo "android-resources: $(find "$gen" -name R.java | wc -l) R.java, $((${#res_args[@]} / 2)) library res dirs, $target/resources.ap_"
