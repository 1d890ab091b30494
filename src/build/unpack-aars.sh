#!/usr/bin/env bash
# Puts each AAR's classes.jar (and libs/*.jar) from folder $1 into class folder $2.
set -euo pipefail
mkdir -p "$2"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    rm -rf "${tmp:?}"/*
    (cd "$tmp" && jar xf "$aar" classes.jar libs)
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        if [ -e "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
    done
done
rm -f "$2"/META-INF/MANIFEST.MF
