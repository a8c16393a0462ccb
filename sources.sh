#!/usr/bin/env bash
# Copies the sources to the build's own folders: src/main/java less the files listed in
# build-excludes.txt (those that do not compile yet), the tests, keeping only the test files whose
# path matches the expression $2, and stubs/ (the stand-ins the tests run against).
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}; ONLY=${2:-.}
rm -rf "$T/src" "$T/test-src"; mkdir -p "$T/src" "$T/test-src/stubs"
cp -r src/main/java/. "$T/src/"
if [ -f build-excludes.txt ]; then
  { grep -v '^#' build-excludes.txt || true; } | while read -r f; do [ -z "$f" ] || rm -f "$T/src/$f"; done
fi
copy() { (cd "$1" && find . -type f \( -name '*.kt' -o -name '*.java' \) | { grep -E -- "$3" || true; } |
  while read -r f; do mkdir -p "$2/$(dirname "$f")"; cp "$f" "$2/$f"; done) }
[ -d src/test/java ] && copy src/test/java "$T/test-src" "$ONLY"
[ -d stubs ] && copy stubs "$T/test-src/stubs" .
exit 0
