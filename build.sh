#!/usr/bin/env bash
# Run by Maven (process-sources): unpacks the androidx AARs, compiles the resources with Debian's aapt
# (R for com.dalbetec and every AAR package), tells Robolectric where they are, and makes the stand-in
# server's hosts file and certificate.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x && mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for scope in compile runtime provided test; do
  [ -d $t/aar/$scope ] || continue
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d $dest -x 'META-INF/*'
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # this aapt rejects <id name="..."/>
      grep -rl '<id name=' "$x/res" | xargs -r sed -i 's/<id name=\("[^"]*"\)[^/]*\/>/<item type="id" name=\1\/>/g' || true
      res+=(-S "$x/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalbetec
EOF

# The stand-in server answers for the app's three hosts on this machine (stubs/standin).
hosts="fuelsites.example fuelstation.example api.fuelnetwork.example"
printf '127.0.0.1 localhost %s\n' "$hosts" > $t/hosts
if [ ! -f $t/standin.p12 ]; then
  keytool -genkeypair -keystore $t/standin.p12 -storetype PKCS12 -storepass standin -alias standin \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=fuelstation.example \
    -ext san=dns:fuelstation.example,dns:api.fuelnetwork.example,dns:fuelsites.example >/dev/null 2>&1
  keytool -exportcert -keystore $t/standin.p12 -storepass standin -alias standin -file $t/standin.cer >/dev/null 2>&1
  rm -f $t/standin-trust.p12
  keytool -importcert -noprompt -keystore $t/standin-trust.p12 -storetype PKCS12 -storepass standin \
    -alias standin -file $t/standin.cer >/dev/null 2>&1
fi
