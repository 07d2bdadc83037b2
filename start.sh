#!/bin/sh
# Builds the program, starts the navigation server stand-in on 127.0.0.1:8087 and the MIDlet in MicroEmulator's
# window (see README.md). Extra arguments go to the JVM of the MIDlet, e.g. -Dlightpilot.gps.track=track.txt
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
CP="target/classes:$(cat target/cp.txt)"
java -cp "$CP" navserver.NavServer 8087 stubs/navserver/places.txt &
SERVER=$!
trap 'kill $SERVER' EXIT INT TERM
mkdir -p target/home
java -Dandroid.sdk=7 -Duser.home=target/home "$@" -cp "$CP" org.microemu.app.Main --appclassloader system \
	--resizableDevice 240 320 --quit se.pridatra.lightpilot.GarmapforMobile --propertiesjad lightpilot.jad
