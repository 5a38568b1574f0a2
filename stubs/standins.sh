#!/usr/bin/env bash
# Starts or stops the STAND-INS for the servers the app reaches and that are not here:
#  - GeocodeServer.java: Google's geocoding web API and the privacy-policy page (HTTPS, 127.0.0.1:443)
#  - GreenMail (com.icegreen:greenmail-standalone): the SMTP server for feedback mail (127.0.0.1:25,
#    its REST API on 127.0.0.1:8081)
# Usage: stubs/standins.sh start|stop|run COMMAND...   (run: start, run the command, stop, and
# exit with the command's status; files go to target/stubs)
# The JVM that runs the app points names at them with -Djdk.net.hosts.file=stubs/hosts and trusts
# the stand-in's certificate with -Djavax.net.ssl.trustStore=target/stubs/trust.jks.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stubs
pass=standin

stop() {
	for p in geocode greenmail; do
		if [ -f "$dir/$p.pid" ]; then
			kill "$(cat "$dir/$p.pid")" 2>/dev/null || true
			rm -f "$dir/$p.pid"
		fi
	done
}

wait_for() {
	for _ in $(seq 1 60); do
		if curl -sf "$@" >/dev/null 2>&1; then return 0; fi
		sleep 0.5
	done
	echo "stand-in did not answer: $*" >&2
	return 1
}

start() {
	stop
	mkdir -p "$dir"
	if [ ! -f "$dir/trust.jks" ]; then
		rm -f "$dir/server.p12" "$dir/server.cer"
		keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
			-dname CN=localhost -ext SAN=dns:maps.googleapis.com,dns:localhost \
			-storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
		keytool -exportcert -rfc -alias standin -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/server.cer" >/dev/null 2>&1
		keytool -importcert -noprompt -alias standin -file "$dir/server.cer" \
			-storetype JKS -keystore "$dir/trust.jks" -storepass "$pass" >/dev/null 2>&1
	fi
	jar=$dir/greenmail-standalone-2.1.13.jar
	if [ ! -f "$jar" ]; then
		mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.13 -DoutputDirectory="$dir"
	fi
	nohup java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=25 -Dgreenmail.auth.disabled \
		-Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8081 -jar "$jar" >"$dir/greenmail.log" 2>&1 &
	echo $! >"$dir/greenmail.pid"
	nohup java stubs/GeocodeServer.java "$dir/server.p12" "$pass" stubs/geocode-places.tsv stubs/privacy.html \
		>"$dir/geocode.log" 2>&1 &
	echo $! >"$dir/geocode.pid"
	wait_for --cacert "$dir/server.cer" --resolve localhost:443:127.0.0.1 https://localhost/privacy.html
	wait_for http://127.0.0.1:8081/api/service/readiness
}

case "${1:-}" in
	start) start ;;
	stop) stop ;;
	run)
		shift
		start
		rc=0
		"$@" || rc=$?
		stop
		exit $rc ;;
	*) echo "usage: $0 start|stop|run COMMAND..." >&2; exit 2 ;;
esac
