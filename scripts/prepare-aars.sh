#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the .aar dependencies that copy-dependencies put in
# target/aars (main) and target/test-aars (test only), puts their classes on the class path
# (target/classes, target/test-classes) and makes every R class with Debian's aapt.
set -euo pipefail
base=${1:-.}
cd "$base"
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "run scripts/install-build-deps.sh first" >&2; exit 1; }

unpack() { # aar, class dir
  local aar=$1 dest=$2 name dir
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  rm -f "$dest/module-info.class"
}

res=() pkgs=()
for aar in $T/aars/*.aar; do
  [ -f "$aar" ] || continue
  unpack "$aar" $T/classes
  dir=$T/aar/$(basename "$aar" .aar)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 rejects the <id name="x"/> shorthand
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
done
for aar in $T/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$T/aars/$(basename "$aar")" ] && continue
  unpack "$aar" $T/test-classes
done

extra=$(printf '%s\n' "${pkgs[@]}" com.storefront.android.app com.storefront.android.slider app.store.client.lib | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
