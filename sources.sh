#!/usr/bin/env bash
# Copies the tests to the build's test folder, keeping only the test files whose path matches the
# expression $2, with stubs/ (the stand-ins the tests run against).
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}; ONLY=${2:-.}
rm -rf "$T/test-src"; mkdir -p "$T/test-src/stubs"
copy() { (cd "$1" && find . -type f \( -name '*.kt' -o -name '*.java' \) | { grep -E -- "$3" || true; } |
  while read -r f; do mkdir -p "$2/$(dirname "$f")"; cp "$f" "$2/$f"; done) }
[ -d src/test/java ] && copy src/test/java "$T/test-src" "$ONLY"
[ -d stubs ] && copy stubs "$T/test-src/stubs" .
exit 0
