#!/usr/bin/env bash
# Lays out Gradle's runtime for ProjectBuilder under TARGET (see the README, "Build and test"):
# a link named after each Gradle module and each jar that its runtime= line names, all pointing at
# the gradle-api jar, and TARGET/gradle-runtime.jar, whose manifest Class-Path lists those links.
# Usage: gradle-runtime.sh GRADLE_API_JAR TARGET
set -euo pipefail
api="$1"
target="$2"
version="$(basename "$api" .jar)"
version="${version#gradle-api-}"
work="$target/gradle-runtime"
rm -rf "$work"
mkdir -p "$work/props"
(cd "$work/props" && jar xf "$api" $(jar tf "$api" | grep -- '-classpath\.properties$'))
names="$(for p in "$work"/props/*-classpath.properties; do
    m="$(basename "$p" -classpath.properties)"
    echo "$m-$version.jar"
    sed -n 's/^runtime=//p' "$p" | tr ',' '\n'
done | grep -v '^$' | sort -u)"
{
    echo 'Manifest-Version: 1.0'
    lead='Class-Path: '
    for n in $names; do
        ln -s "$api" "$work/$n"
        echo "${lead}gradle-runtime/$n"
        lead='  '
    done
} > "$work/MANIFEST.MF"
jar cfm "$target/gradle-runtime.jar" "$work/MANIFEST.MF"
