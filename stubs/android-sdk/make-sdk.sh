#!/usr/bin/env bash
# Stand-in for the Android SDK, which cannot be had here: lays out platform 16 and build tools
# 30.0.3 under stubs/android-sdk/sdk, enough for the Android Gradle Plugin to configure an app and
# answer its boot class path. android.jar is com.google.android:android:4.1.1.4 from Maven Central
# plus the running JDK's java/** classes, since ajc needs java.lang.Object on the boot class path.
# The build tools are empty placeholders: nothing here runs them.
set -e
cd "$(dirname "$0")"
sdk=sdk
platform=$sdk/platforms/android-16
tools=$sdk/build-tools/30.0.3
[ -f $platform/android.jar ] && exit 0
rm -rf $sdk work && mkdir -p $platform $tools/renderscript/include $tools/renderscript/clang-include work
mvn -q dependency:copy -Dartifact=com.google.android:android:4.1.1.4 -DoutputDirectory=work
java_home=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/ *java.home = //p')
jimage extract --include 'regex:/java.base/java/.*' --dir work/jdk "$java_home/lib/modules"
cp work/android-4.1.1.4.jar $platform/android.jar
jar uf $platform/android.jar -C work/jdk/java.base java
printf 'Pkg.Desc=Android SDK Platform 16\nPkg.Revision=5\nAndroidVersion.ApiLevel=16\nPlatform.Version=4.1\n' \
    > $platform/source.properties
printf 'ro.build.version.sdk=16\nro.build.version.release=4.1\nro.build.version.codename=REL\n' \
    > $platform/build.prop
echo 'Pkg.Revision=30.0.3' > $tools/source.properties
for tool in aapt aidl llvm-rs-cc dexdump bcc_compat zipalign split-select aapt2 lld core-lambda-stubs.jar; do
    touch $tools/$tool
done
rm -rf work
