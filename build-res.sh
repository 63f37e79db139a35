#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks the AARs that copy-dependencies put in aars/,
# puts their classes on the class path (classes/) and has aapt compile the app's res with theirs
# into the R classes and the resources file that Robolectric loads.
set -e
mkdir -p aar r classes test-classes/com/android/tools
res=; pk=br.com.drarenia
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d classes
  done
  # The support libraries' res clash with androidx.core's; their R classes still come out.
  case $d in *support-co*|*support-fr*) ;; *) [ -d "$d/res" ] && res="$res -S $d/res";; esac
  pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay --extra-packages "$pk" \
  --rename-manifest-package skins.heavy.bus.simulatorbr -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_
javac -nowarn -d classes $(find r -name '*.java')
printf "android_resource_apk=$PWD/app.ap_\nandroid_merged_manifest=$PWD/../src/main/AndroidManifest.xml\n" > test-classes/com/android/tools/test_config.properties
