#!/usr/bin/env bash
# Runs the main of the class named first on the built classes and their libraries
# (build them first: mvn compile).
root=$(cd "$(dirname "$0")/.." && pwd)
main=$1
shift
exec java -cp "$root/target/classes:$(cat "$root/target/classpath")" "$main" "$@"
