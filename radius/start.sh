#!/usr/bin/env bash
# Installs FreeRADIUS from Debian's packages when missing, adds the test users of radius/users once,
# starts the server unless it runs, and waits until it answers on 127.0.0.1:1812 (secret testing123).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
authorize=/etc/freeradius/3.0/mods-config/files/authorize
if ! command -v freeradius >/dev/null || ! command -v radclient >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y freeradius freeradius-utils
fi
if ! grep -qxF "$(head -n 1 "$here/users")" "$authorize"; then
	{ echo; cat "$here/users"; } >> "$authorize"
fi
pgrep -x freeradius >/dev/null || /etc/init.d/freeradius start
for _ in $(seq 30); do
	if echo 'User-Name = "bob", User-Password = "hello"' \
		| radclient -q -t 1 -r 1 127.0.0.1:1812 auth testing123 >/dev/null 2>&1; then
		exit 0
	fi
	sleep 1
done
echo "start.sh: FreeRADIUS does not answer on 127.0.0.1:1812" >&2
exit 1
