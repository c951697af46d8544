#!/usr/bin/env bash
# Stand-in for an Android SDK folder, assembled from served packages:
#   build-tools/21.1.1/aapt   Debian's aapt
#   build-tools/21.1.1/dx     the served dx (com.jakewharton.android.repackaged:dalvik-dx)
#   platforms/android-16/android.jar  the served platform jar (com.google.android:android:4.1.1.4)
#                             with the running JDK's java.base classes added, so that javac can
#                             take it as its boot class path
#   platform-tools/adb        the device stand-in (com.telnenix.mirror.stubs.AdbStandIn)
# and, beside it, a stand-in Kotlin home whose bin/kotlinc-jvm runs the served Kotlin compiler
# (org.jetbrains.kotlin:kotlin-compiler) from its lib/, where the build copies it.
# Usage: assemble.sh OUT_DIR PARTS_DIR STUBS_CLASSES_DIR
set -euo pipefail
out=$1 parts=$2 classes=$3
here=$(cd "$(dirname "$0")" && pwd)

aapt=/usr/lib/android-sdk/build-tools/debian/aapt
[ -x "$aapt" ] || aapt=$(command -v aapt || true)
if [ -z "$aapt" ]; then
  echo "aapt is not installed (Debian package aapt)" >&2
  exit 1
fi

tools="$out/build-tools/21.1.1" platform="$out/platforms/android-16"
mkdir -p "$tools" "$platform" "$out/platform-tools"
ln -sf "$aapt" "$tools/aapt"

cat > "$tools/dx" <<DX
#!/bin/sh
exec java -cp "$parts/dalvik-dx.jar" com.android.dx.command.Main "\$@"
DX
chmod +x "$tools/dx"

if [ ! -f "$platform/android.jar" ] || [ "$parts/android.jar" -nt "$platform/android.jar" ]; then
  tmp=$(mktemp -d)
  java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
  jimage extract --dir "$tmp" --include 'regex:/java.base/java/.*' "$java_home/lib/modules"
  cp "$parts/android.jar" "$tmp/android.jar"
  (cd "$tmp/java.base" && jar uf "$tmp/android.jar" java)
  mv "$tmp/android.jar" "$platform/android.jar"
  rm -rf "$tmp"
fi

cat > "$out/platform-tools/adb" <<ADB
#!/bin/sh
# Stand-in for adb with one attached device; its storage is \$MIRROR_DEVICE_DIR, else the SDK's device/.
exec java -cp "$classes:$(cat "$parts/adb.classpath")" \\
  -Dmirror.device.dir="\${MIRROR_DEVICE_DIR:-$out/device}" com.telnenix.mirror.stubs.AdbStandIn "\$@"
ADB
chmod +x "$out/platform-tools/adb"
kotlin_home="$(dirname "$out")/kotlin-home"
mkdir -p "$kotlin_home/bin"
cat > "$kotlin_home/bin/kotlinc-jvm" <<'KOTLINC'
#!/bin/sh
# Stand-in kotlinc-jvm: runs the served Kotlin compiler of this Kotlin home.
home=$(cd "$(dirname "$0")/.." && pwd)
exec java -cp "$home/lib/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler "$@"
KOTLINC
chmod +x "$kotlin_home/bin/kotlinc-jvm"
echo "Stand-in Android SDK: $out, Kotlin home: $kotlin_home"
