#!/bin/sh
# Builds the plug-in, then starts it in an Eclipse workbench (under xvfb-run when there is no DISPLAY).
# HOME/user.home, the configuration and the instance area (secure storage, own known_hosts) lie under target/rt.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
OSGI_JAR=$(ls target/bundles/org.eclipse.osgi-*.jar)
mkdir -p target/rt/home
run() {
  if [ -n "$DISPLAY" ]; then "$@"; else xvfb-run -a -s "-screen 0 1280x1024x24" "$@"; fi
}
HOME="$PWD/target/rt/home" NO_AT_BRIDGE=1 GDK_BACKEND=x11 \
  run java -Duser.home="$PWD/target/rt/home" $JAVA_OPTS -cp "target/classes:$OSGI_JAR" com.garmedor.app.Launcher "$@"
