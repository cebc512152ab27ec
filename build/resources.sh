#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven resolved into the class path,
# runs aapt over the app's and the libraries' res/ to make R and the resources file,
# and writes the test config that tells Robolectric where they are.
# Arguments: the build directory (target) and framework-res.apk.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$target/.." && pwd)
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar, class dir
  # The folder carries the group's last part too: two libraries ship runtime-1.1.1.aar.
  local aar=$1 into=$2 dir="$target/aars/$(basename "$(dirname "$(dirname "$(dirname "$1")")")")-$(basename "$1" .aar)"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$into"
  done
  echo "$dir"
}

res=() packages=()
IFS=: read -r -a compile < "$target/aars-compile.txt" || true
for aar in "${compile[@]}"; do
  [ -n "$aar" ] || continue
  dir=$(unpack "$aar" "$target/classes")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
IFS=: read -r -a tests < "$target/aars-test.txt" || true
for aar in "${tests[@]}"; do
  [ -n "$aar" ] || continue
  [[ " ${compile[*]} " == *" $aar "* ]] || unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zendavia.browser.downloader
PROPS
