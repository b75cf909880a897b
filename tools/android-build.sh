#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; pom.xml calls each at its phase.
#   prepare     AAR classes onto the class paths, resources packaged with aapt (R.java for the
#               libraries, target/zallario.ap_ for Robolectric), and the copy of src/main/java
#               that annotation processing reads.
#   after-kapt  drops that copy, and generated files whose committed twin in src/main/java is the
#               one used.
#   native      builds the native engine stand-in (stubs/native) as a host JNI library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

prepare() {
  rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/kapt-src" "$T/classes/com/zallario"
  mkdir -p "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
  local res_args=() packages=() scope aar name dir
  for scope in provided compile runtime test; do
    [ -d "$T/aars/$scope" ] || continue
    for aar in "$T/aars/$scope"/*.aar; do
      name=$(basename "$aar" .aar)
      dir="$T/aar/$name"
      unzip -qo "$aar" -d "$dir"
      local out="$T/classes"
      [ "$scope" = test ] && out="$T/test-classes"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
      done
      if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        # aapt 10 knows neither <id name=".."/> in values nor android:lStar.
        cp -r "$dir/res" "$T/aar-res/$name"
        find "$T/aar-res/$name" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#\s*android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$T/aar-res/$name")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    done
  done
  local extra
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$FRAMEWORK" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/zallario.ap_"
  # The committed R.java carries the app's own ids.
  rm -f "$T/generated-sources/r/com/zallario/R.java"

  # Annotation processing regenerates these committed outputs, so it reads a copy without them.
  mkdir -p "$T/kapt-src"
  (cd src/main/java && find . -type f \
    ! -name '*_LazyMapKey.java' ! -name '*_KeyModule_ProvideFactory.java' \
    ! -name '*_GeneratedInjector.java' ! -path './com/zallario/di/AppModule_*Factory.java' \
    -exec cp --parents {} "../../../$T/kapt-src" \;)

  # Robolectric finds the packaged resources, assets and manifest through this file.
  mkdir -p "$T/test-classes/com/android/tools"
  cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/zallario.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zallario
EOF
}

after_kapt() {
  local gen="$T/generated-sources/kapt/compile" f
  # The copy was for annotation processing only; src/main/java is what gets compiled.
  rm -rf "$T/kapt-src"
  [ -d "$gen" ] || return 0
  (cd "$gen" && find . -name '*.java') | while read -r f; do
    if [ -f "src/main/java/$f" ]; then rm "$gen/$f"; fi
  done
}

native() {
  local java_home=$1
  mkdir -p "$T/native"
  gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    stubs/native/zallario_engine.c -o "$T/native/libzallario_engine.so"
}

case "${1:-}" in
  prepare) prepare ;;
  after-kapt) after_kapt ;;
  native) native "$2" ;;
  *) echo "usage: $0 prepare|after-kapt|native JAVA_HOME" >&2; exit 2 ;;
esac
