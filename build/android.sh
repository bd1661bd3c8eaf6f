#!/usr/bin/env bash
# Unpacks the AARs, makes R and the resource package with Debian's aapt, and builds the
# stand-in native library of stubs/. Called by the pom in generate-sources.
# Arguments: project dir, target dir, framework-res.apk, app package.
set -euo pipefail
base=$1 target=$2 framework=$3 package=$4

unpack() { # $1: folder of AAR files, $2: where each goes, $3: class folder
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$2/$(basename "$aar" .aar)"
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qo "$jar" -d "$3" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ] # 11: nothing to leave out
    done
  done
}
unpack "$target/aar-files" "$target/aars" "$target/classes"
unpack "$target/test-aar-files" "$target/test-aars" "$target/test-classes"

# aapt v1 reads neither <id name=".."/>, nor a format on an android: attr, nor "@id/" for a new id.
find "$target/aars" -path '*/res/*' -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's/<id name="([^"]*)"/<item type="id" name="\1"/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g'
find "$target/aars" -path '*/res/layout*' -name '*.xml' -print0 | xargs -0 sed -i -e 's/"@id\//"@+id\//g'

packages=() resdirs=()
for dir in "$target"/aars/*; do
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf "$target/assets" && cp -r "$base/src/main/assets" "$target/assets"
if [ -d "$base/node_modules/pdfjs-dist/build" ]; then
  mkdir -p "$target/assets/pdfjs/build"
  cp "$base"/node_modules/pdfjs-dist/build/pdf.min.mjs "$base"/node_modules/pdfjs-dist/build/pdf.worker.min.mjs "$target/assets/pdfjs/build/"
fi

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resdirs[@]}" -A "$target/assets" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libGetInfo-lib.so" "$base/stubs/native/GetInfo-lib.c"
