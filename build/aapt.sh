#!/bin/bash
# Unpacks the AARs that Maven copied (javac cannot read an .aar: each one's classes.jar goes into
# the classes folder), then makes R.java for the app and for each library package, and the
# resource table (.ap_) that Robolectric loads, with Debian's aapt against framework-res (API 29).
# Usage: aapt.sh <build folder> <framework-res.apk>
set -e
out="$1"; framework="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
res=(-S "$root/src/main/res")
packages=()
mkdir -p "$out/aars" "$out/classes" "$out/generated-sources/r"
for aar in "$out"/aar-files/*.aar; do
  dir="$out/aars/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'module-info.class' 'META-INF/*'
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.recyclerview's R stays the one in src/main/java
  if [ -n "$package" ] && [ "$package" != "androidx.recyclerview" ]; then packages+=("$package"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/app.ap_" --extra-packages "$extra"
