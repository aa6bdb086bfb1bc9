#!/usr/bin/env bash
# Unpacks the Android libraries (.aar) for a Maven build: their classes go into target/classes,
# their assets into one folder, their res folders to aapt, which makes the R classes and the
# resource file that Robolectric reads. Also builds the empty libsqliteX.so stand-in (see README).
set -eu
T=$1; FRAMEWORK=$2
cd "$(dirname "$0")/.."
rm -rf "$T/aar-x" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/assets" "$T/classes" "$T/generated-sources/r" "$T/native"
packages="com.obrovio.core:com.obrovio.signaturelib"
res=()
for aar in "$T"/aar/*.aar; do
  dir="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$T/classes"; fi
  if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." "$T/assets/"; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$T/assets/"; fi
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$packages" -I "$FRAMEWORK" -A "$T/assets" -F "$T/trackandtrace.ap_"
echo > "$T/native/empty.c"
gcc -shared -fPIC -o "$T/native/libsqliteX.so" "$T/native/empty.c"
