# Unpacks the AARs' classes into target/classes, then links all resources with Debian's aapt:
# target/app.apk for Robolectric and the libraries' R classes in target/gen.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
set -- -S ../src/main/res -S $cap/res
packages=com.getcapacitor.android
mkdir -p classes gen aar
for aar in dependency/*.aar; do
  dir=aar/$(basename $aar .aar)
  unzip -qo $aar -d $dir
  [ ! -f $dir/classes.jar ] || unzip -qo $dir/classes.jar -d classes
  [ ! -d $dir/res ] || set -- "$@" -S $dir/res
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
find aar -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
aapt package -f -m -M ../src/main/AndroidManifest.xml "$@" -A $cap/assets --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk -J gen --extra-packages $packages \
  --custom-package com.getcapacitor.android -F app.apk
