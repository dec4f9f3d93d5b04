#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (pom.xml): unpacks the copied AndroidX and Cordova
# libraries onto the class path, packs and encrypts the web app into the vault bundle, and compiles
# the resources and assets with Debian's aapt into the .ap_ that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aars" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

# Libraries: each AAR's classes.jar (and each plain jar) into the class path, its res kept for aapt.
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for lib in "$T"/libs/* "$T"/test-libs/*; do
  case "$lib" in
    *.jar) unzip -qo "$lib" -d "$T/classes"; continue ;;
  esac
  dir="$T/aars/$(basename "$lib" .aar)"
  unzip -qo "$lib" -d "$dir"
  classes="$T/classes"
  [[ "$lib" == */test-libs/* ]] && classes="$T/test-classes"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] || continue
  # aapt 1 knows neither the API 31 splash attributes nor android:lStar, nor the <id/> shorthand.
  rm -rf "$dir"/res/*-v31
  sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' "$dir"/res/values/values.xml 2>/dev/null || true
  res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done

# The vault bundle: a 16-byte IV, then AES/CBC/PKCS5 of a zip of the web app, under the key that
# VaultManager falls back to when native-lib is absent.
key=$(sed -n 's/.*vaultKey = "\(.*\)"\.getBytes.*/\1/p' src/main/java/com/briviren/mohannad_alayash/VaultManager.java | head -n 1)
iv=$(openssl rand -hex 16)
rm -f "$T/web.zip"
(cd src/main/web && zip -qrX "../../../$T/web.zip" .)
{ printf '%s' "$iv" | xxd -r -p
  openssl enc -aes-256-cbc -K "$(printf '%s' "$key" | xxd -p -c 64)" -iv "$iv" -in "$T/web.zip"
} > "$T/assets/app.bin"
cp -r src/main/assets/. "$CAP/assets/native-bridge.js" "$T/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$T/assets" --extra-packages "$packages" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R is the hand-written one in src.
rm "$T/generated-sources/r/com/briviren/mohannad_alayash/R.java"

# Put android:lStar (0x01010647) back into ColorStateListItem: after android:alpha (0x0101031f),
# so every index after it moves up by one.
find "$T/generated-sources/r" -name R.java -exec perl -0pi -e '
  if (s/(ColorStateListItem = \{\s*0x[0-9a-f]+, 0x0101031f),/$1, 0x01010647,/i) {
    s/(ColorStateListItem_(?!android_color|android_alpha)\w+ = )(\d+)/$1 . ($2 + 1)/ge;
    s/(\n(\s*)public static (?:final )?int ColorStateListItem_android_alpha = 1;)/$1\n$2public static final int ColorStateListItem_android_lStar = 2;/;
  }' {} +
