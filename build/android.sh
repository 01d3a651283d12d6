#!/bin/bash
# Android part of the Maven build (run by maven-antrun-plugin at generate-sources):
# unpacks the AARs' classes, links the resources with aapt2 into the apk Robolectric reads and
# generates R, gathers the assets, compiles the native libraries into target/native and writes
# Robolectric's test_config.properties.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/res-zips $T/generated-sources/r $T/assets $T/native

for f in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
done

# AAR classes: robolectric's androidx.test monitor goes to the test classes, the rest to the main ones.
for d in $T/aars/*/; do
  name=$(basename "$d")
  dest=$T/classes
  case "$name" in monitor*) dest=$T/test-classes ;; esac
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
done

# Resources: every AAR with res/ plus the app's own.
links=()
packages=()
for d in $T/aars/*/; do
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f $T/res-zips/$name.zip ] || aapt2 compile --dir "$d/res" -o $T/res-zips/$name.zip
    links+=(-R $T/res-zips/$name.zip)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  elif [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -f $T/res-zips/app.zip
aapt2 compile --dir src/main/res -o $T/res-zips/app.zip

# Assets: the app's own, and the Haar cascades from Debian's opencv-data and node-opencv.
cp -r src/main/assets/. $T/assets/
mkdir -p $T/assets/haarcascades
cp /usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml /usr/share/opencv4/haarcascades/haarcascade_eye.xml $T/assets/haarcascades/
cp /usr/lib/*/nodejs/opencv/data/haarcascade_mcs_mouth.xml /usr/lib/*/nodejs/opencv/data/haarcascade_mcs_nose.xml $T/assets/haarcascades/

aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml "${links[@]}" -R $T/res-zips/app.zip \
  --auto-add-overlay -A $T/assets --java $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -o $T/resources.apk

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.lorvefen.tmeme
PROPS

# Native libraries.
case "$(uname -m)" in
  aarch64|arm64) cp $T/opencv/nu/pattern/opencv/linux/ARMv8/libopencv_java*.so $T/native/libopencv_java4.so ;;
  *) cp $T/opencv/nu/pattern/opencv/linux/x86_64/libopencv_java*.so $T/native/libopencv_java4.so ;;
esac
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
JNI="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
for src in src/main/cpp/*.c* stubs/native/*.c*; do
  [ -f "$src" ] || continue
  name=$(basename "${src%.*}")
  libs=$(sed -n 's#^// link: ##p' "$src")
  cc=gcc; case "$src" in *.cpp) cc=g++ ;; esac
  $cc -shared -fPIC -O2 $JNI -o $T/native/lib$name.so "$src" $libs
done
