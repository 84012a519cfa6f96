#!/usr/bin/env bash
# Maven can't put an .aar on a classpath: this unzips each AAR's classes into target/classes
# (test AARs into target/test-classes), then Debian's aapt makes the R classes and the resource
# apk that Robolectric loads. Called by the pom in generate-sources with the target folder.
set -euo pipefail
target=$1
res=()
# R classes: the SDK's own packages, then each library that has resources
packages=app.player:app.sdk:res:sdk
[ -d src/main/res ] && res=(-S src/main/res)
for scope in main test; do
  classes=$target/classes; [ "$scope" = test ] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null
    [ "$scope" = main ] && [ -d "$dir/res" ] || continue
    # aapt v1 reads <item type="id"> only, not its short form <id>, nor a format given again for a
    # framework attr; Debian's framework-res lacks lStar; layouts may name an id before its @+id
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar" *\/>/d' -e 's#<attr format="[a-z|]*" name="android:#<attr name="android:#g' {} +
    find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  done
done
# the stand-in for the native library "main", which the tests load from target/native
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" stubs/native/main.c -o "$target/native/libmain.so"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.apk"
