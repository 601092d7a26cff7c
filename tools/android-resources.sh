#!/usr/bin/env bash
# Build step run by Maven (generate-sources): turns the AARs that Maven copied to target/aars into
# what the compilers and Robolectric need.
#  - Classes: each AAR's classes.jar (and libs/*.jar) unpacked into target/classes, or
#    target/test-classes for the test AARs: both are on the compilers' and surefire's class paths.
#  - target/aar-res/<aar>/res: each AAR's resources, rewritten where Debian's aapt (v1) can't read
#    them (see the README).
#  - target/resources.ap_: src/main/res linked with the library resources by aapt;
#    target/generated-sources/r: the R classes of the library packages (the app's own R.java
#    is committed, with its ids pinned by res/values/public.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/generated-sources/r" "$out/classes" "$out/test-classes"

res_args=()
packages=()
for aar in "$out"/aars/main/*.aar "$out"/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$out/aar-res/$name"
  classes="$out/classes"
  case "$aar" in "$out/aars/test/"*) classes="$out/test-classes" ;; esac
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  rm -rf "$dir/classes.jar" "$dir/libs"
  [ "$classes" = "$out/classes" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
  [ -d "$dir/res" ] || continue
  if [ -f "$dir/res/values/values.xml" ]; then
    sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
           -e 's|<id name=|<item type="id" name=|g' \
           -e ':a;s|<attr format="[^"]*" name="android:|<attr name="android:|;ta' \
           "$dir/res/values/values.xml"
  fi
  find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  res_args+=(-S "$dir/res")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
# The app's own R class is the committed one.
rm -f "$out/generated-sources/r/cloud/fenrevex/twelvev/R.java"
