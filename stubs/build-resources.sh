#!/usr/bin/env bash
# Makes R.java and the resource apk of src/main's Android resources with Debian's aapt,
# and tells Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
framework=$1; target=$2
root=$(cd "$(dirname "$0")/.." && pwd)
part=$root/src/main
mkdir -p "$target/generated-sources/r" "$target/android" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$part/AndroidManifest.xml" \
  -S "$part/res" -I "$framework" -F "$target/android/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$part/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.selderix.i9000s.api
PROPS
