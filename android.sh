#!/usr/bin/env bash
# Build step run by Maven (pom.xml) with the AARs' paths, colon-separated, in resolution order.
# Maven puts no AAR on a class path: their classes.jar and libs/*.jar are unzipped into
# target/classes. Debian's aapt then makes R for the app and for each library with resources,
# and the resource apk (with the assets) that Robolectric reads.
set -eu
cd "$(dirname "$0")"
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r"
res=() packages=() n=0
IFS=: read -ra aars <<< "${1:-}"
for aar in "${aars[@]}"; do
  n=$((n + 1))
  dir="$out/aar/$n-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" ${extra:+--extra-packages "$extra"}
