#!/usr/bin/env bash
# Risorse e classi delle AAR, lanciato da Maven prima della compilazione.
set -eu
t=target; rm -rf $t/aar-x $t/r; mkdir -p $t/aar-x $t/r $t/classes/com/android/tools
pacchetti=(); risorse=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ ! -d "$d/res" ] && continue
  [ ! -f "$d/res/values/values.xml" ] || sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
  risorse+=(-S "$d/res")
done
# Gli id di R.java, che resta l'R dell'app.
mkdir -p $t/r/res/values
awk '/class [a-z]+ /{t=$5} /= [0-9]+;/{printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", t, $4, $6}' \
  src/main/java/info/bais/persona/R.java | sed '1i<resources>' | sed '$a</resources>' > $t/r/res/values/public.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $t/r/res "${risorse[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/persona.ap_ -J $t/r \
  --extra-packages "$(IFS=:; echo "${pacchetti[*]}")"
rm $t/r/info/bais/persona/R.java
javac -d $t/classes $(find $t/r src/main/java -name R.java)
cat > $t/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/persona.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=info.bais.persona
P
