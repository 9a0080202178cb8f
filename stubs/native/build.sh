#!/usr/bin/env bash
# Builds the C stand-ins of the native libraries (stubs/native/*.c) for this machine, Arm or x86.
set -euo pipefail
out=$1
here=$(cd "$(dirname "$0")" && pwd)
jhome=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
for src in "$here"/*.c; do
  [ -e "$src" ] || continue
  name=$(basename "$src" .c)
  libs=() # PayWave uses PayPass's store (contactless.h); the glob builds PayPassApi first
  [ "$name" = PayWavApi ] && libs=(-L"$out" -lPayPassApi -Wl,-rpath,'$ORIGIN')
  gcc -shared -fPIC -O2 -Wall -I"$jhome/include" -I"$jhome/include/linux" -o "$out/lib$name.so" "$src" "${libs[@]}"
done
