#!/usr/bin/env bash
# Starts the launcher as its player does, from a release image laid out in target/image (app/ with
# the jar, JakDaxterVR.exe, game/ and texts/), with the stand-ins of stubs/ in place: the engine in
# game/, GitHub's and jakmods.dev's hosts serving $JAKVR_HOSTS_FOLDER (default target/hosts-site),
# and cmd.exe on the PATH. Its arguments go on to the launcher (--self-test, --render ...).
set -u
root=$(cd "$(dirname "$0")" && pwd)
jar="$root/target/JakDaxterVR.jar"
image="$root/target/image"
if [ ! -f "$jar" ] || [ -n "$(find "$root/src/main" "$root/pom.xml" -newer "$jar" -print -quit)" ]; then
  (cd "$root" && mvn -B -q -DskipTests package) || exit 1
fi
if [ ! -f "$image.stamp" ] || [ -n "$(find "$jar" "$root/texts" "$root/stubs" -newer "$image.stamp" -print -quit)" ]; then
  rm -rf "$image" && mkdir -p "$image/app" && cp "$jar" "$image/app/" && cp "$root/stubs/JakDaxterVR.exe" "$image/" \
    && cp -r "$root/stubs/game" "$root/texts" "$image/" && touch "$image.stamp" || exit 1
fi

folder=${JAKVR_HOSTS_FOLDER:-$root/target/hosts-site}
state="$root/target/hosts-stub"
mkdir -p "$folder" "$state"
java "$root/stubs/hosts/HostsStub.java" "$folder" "$state" > "$state/output.txt" 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null; wait $stub 2>/dev/null' EXIT
until grep -q '^ready' "$state/output.txt"; do
  if ! kill -0 $stub 2>/dev/null; then
    echo "The hosts stand-in did not start (port 443 needs root, or another start's serves it):" >&2
    cat "$state/output.txt" >&2
    break
  fi
  sleep 0.2
done

export JDK_JAVA_OPTIONS="-Djdk.net.hosts.file=$root/stubs/hosts/hosts -Djavax.net.ssl.trustStore=$state/trust.p12 -Djavax.net.ssl.trustStorePassword=stand-in"
export PATH="$root/stubs/windows:$PATH"
export JAKVR_START=$$
"$image/JakDaxterVR.exe" "$@"
status=$?
# An update's hand-off script, and the launcher it opens again, still use the stand-ins.
started() {
  for environ in /proc/[0-9]*/environ; do
    pid=${environ#/proc/}
    [ "${pid%/environ}" != $$ ] && grep -qz "^JAKVR_START=$$\$" "$environ" 2>/dev/null && return 0
  done
  return 1
}
while started; do sleep 1; done
exit $status
