#!/usr/bin/env bash
# Build step run by Maven (process-resources): puts the classes of the AARs that
# copy-dependencies left in target/aar onto the class paths, links the app's and the AARs'
# resources with Debian's aapt, compiles the libraries' R classes, and tells Robolectric where
# the manifest and the resource table are.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/gen && mkdir -p $T/aar/x $T/gen $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  n=$(basename "$aar" .aar) x=$T/aar/x/$n
  out=$T/classes; [[ $aar == $T/aar/main/* ]] || out=$T/test-classes
  unzip -qo "$aar" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
  rm -rf $out/module-info.class $out/META-INF/versions
  if [ -d "$x/res" ] && [ $out = $T/classes ]; then
    # Debian's aapt reads neither <id name=".."/> nor core's android:lStar attribute.
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
# aapt knows no attribute newer than its framework's API level.
sed -e 's/ android:localeConfig="[^"]*"//' -e 's/ android:dataExtractionRules="[^"]*"//' \
  src/main/AndroidManifest.xml > $T/aar/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/aar/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW -J $T/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
# The committed R.java is the app's only R; core reads ColorStateListItem_android_lStar on SDK 31+.
rm $T/gen/com/calbetor/app/R.java
find $T/gen -name R.java -exec sed -i \
  's/\(public static final int ColorStateListItem_\)lStar\( = .*\)/&\n\1android_lStar\2/' {} +
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.calbetor.app
EOF
