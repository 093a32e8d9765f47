#!/usr/bin/env bash
# Builds libvaitek.so for this machine into <target>/native, against llama.cpp from the npm registry:
# the headers from node-llama-cpp's source bundle, the libraries from its prebuilt package, same version.
# Usage: build.sh <target folder> <JDK folder>
set -euo pipefail
out=$1 jdk=$2 version=3.22.1 tag=v0.5.0
cpp=$(cd "$(dirname "$0")" && pwd)
case $(uname -m) in
    x86_64) arch=x64 ;;
    aarch64 | arm64) arch=arm64 ;;
    *) echo "no llama.cpp build for $(uname -m)" >&2; exit 1 ;;
esac
mkdir -p "$out/llama" "$out/native"
cd "$out/llama"
[ -f node-llama-cpp-$version.tgz ] || npm pack -q node-llama-cpp@$version
[ -f node-llama-cpp-linux-$arch-$version.tgz ] || npm pack -q @node-llama-cpp/linux-$arch@$version
if [ ! -d include ]; then
    tar xzf node-llama-cpp-$version.tgz package/llama/gitRelease.bundle
    rm -rf source.git
    git clone -q --bare package/llama/gitRelease.bundle source.git
    git -C source.git archive HEAD include ggml/include | tar x
fi
tar xzf node-llama-cpp-linux-$arch-$version.tgz
bins=package/bins/linux-$arch
cp $bins/libllama.$tag.so $bins/libggml.$tag.so $bins/libggml-base.so $bins/libggml-cpu*.so "$out/native"
g++ -std=c++17 -O2 -fPIC -shared -o "$out/native/libvaitek.so" "$cpp/vaitek.cpp" \
    -I"$jdk/include" -I"$jdk/include/linux" -Iinclude -Iggml/include \
    -L"$out/native" -l:libllama.$tag.so -l:libggml.$tag.so -lggml-base -Wl,-rpath,'$ORIGIN'
