#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes), then links the app's, Capacitor's and the AARs' resources with aapt into
# target/resources.ap_ and writes the library R classes to target/generated-sources/r.
set -e
cd target
capacitor=../node_modules/@capacitor/android/capacitor/src/main
res=
packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p $dir
  unzip -qo $aar -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do
    if [ -f $jar ]; then unzip -qo $jar -d classes; fi
  done
  if [ -d $dir/res ]; then
    # aapt v1 does not read <id name=...> in values files
    find $dir/res -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res -S $capacitor/res $res \
  -A $capacitor/assets -F resources.ap_ -J generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages ${packages#:}
