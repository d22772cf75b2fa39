#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the classes of the AARs that the dependency plugin copied into
# target/aar on the classpath (target/classes), then packages the app's resources with the AARs' res/
# into target/resources.ap_ with Debian's aapt, for Robolectric, and makes the libraries' R classes.
# Last, it makes the grading server stand-in's TLS key for the app's host and the trust store the tests use.
set -euo pipefail
t=target
mkdir -p $t/classes $t/r
args=() pkgs=()
for a in $t/aar/*.?ar; do
  d=${a%.*}
  rm -rf "$d" && mkdir -p "$d"
  if [[ $a == *.jar ]]; then cp "$a" "$d/classes.jar"; else unzip -qo "$a" -d "$d"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes
  done
  if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    # lifecycle-runtime's R is committed under src/main/java
    [ "$p" = androidx.lifecycle.runtime ] || pkgs+=("$p")
  fi
done
# aapt v1 reads neither <id name=".."/> nor the android:lStar attribute, which its framework-res lacks
find $t/aar -path '*/res/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
  -e 's# android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"\/>/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# the app's own R is committed under src/main/java
rm $t/r/com/rentara/scanner/R.java
mkdir -p $t/classes/com/android/tools
printf '%s\n' android_merged_manifest=src/main/AndroidManifest.xml android_resource_apk=$t/resources.ap_ \
  android_custom_package=com.rentara.scanner > $t/classes/com/android/tools/test_config.properties
# made once per target/: the trust store is written last, so it stands only beside a whole key store
if [ ! -f $t/grading-trust.p12 ]; then
  rm -f $t/grading-server.p12
  keytool -genkeypair -alias grading -keyalg EC -dname CN=scanner-server.example -ext san=dns:scanner-server.example \
    -validity 3650 -keystore $t/grading-server.p12 -storepass stand-in
  keytool -exportcert -alias grading -keystore $t/grading-server.p12 -storepass stand-in -file $t/grading.cer
  keytool -importcert -noprompt -alias grading -file $t/grading.cer -keystore $t/grading-trust.p12 -storepass stand-in
fi
