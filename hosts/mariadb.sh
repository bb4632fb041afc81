#!/usr/bin/env bash
# The data layer's test host: a real MariaDB primary (127.0.0.1:3306) and its read-only replica
# (127.0.0.1:3307), each with named time zones, database "telnovo" and user telnovo/telnovo.
# Installs mariadb-server when missing, starts both from an empty data folder under
# $TELNOVO_DB_DIR (default /tmp/telnovo-mariadb), and waits until the replica has caught up.
# `bash hosts/mariadb.sh stop` stops them.
set -e
DIR=${TELNOVO_DB_DIR:-/tmp/telnovo-mariadb}

stop() {
	for n in primary replica; do
		pid=$(cat "$DIR/$n/pid" 2>/dev/null) || continue
		# a pid file left by an earlier machine or run may name another process by now
		grep -qsa -- "--datadir=$DIR/$n/data" "/proc/$pid/cmdline" || continue
		kill "$pid" 2>/dev/null || true
		while [ -e "/proc/$pid" ]; do sleep 0.2; done
	done
}
[ "$1" = stop ] && { stop; exit 0; }

if ! command -v mariadbd >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
stop
rm -rf "$DIR"

start() { # name port options...
	local n=$1 port=$2; shift 2
	mkdir -p "$DIR/$n/data"
	mariadb-install-db --no-defaults --user=root --datadir="$DIR/$n/data" --skip-test-db >"$DIR/$n/install.log" 2>&1
	mariadbd --no-defaults --user=root --datadir="$DIR/$n/data" --socket="$DIR/$n/sock" --pid-file="$DIR/$n/pid" \
		--port="$port" --bind-address=127.0.0.1 "$@" >"$DIR/$n/log" 2>&1 &
}
sql() { # name, statements on stdin
	mariadb --no-defaults -uroot -S "$DIR/$1/sock" "${@:2}"
}
wait_up() {
	for _ in $(seq 150); do sql "$1" -e 'select 1' >/dev/null 2>&1 && return 0; sleep 0.2; done
	cat "$DIR/$1/log"; exit 1
}

start primary 3306 --server-id=1 --log-bin=mysql-bin
start replica 3307 --server-id=2 --read-only
wait_up primary
wait_up replica
for n in primary replica; do mariadb-tzinfo-to-sql -S /usr/share/zoneinfo 2>/dev/null | sql $n mysql; done
sql primary <<'SQL'
CREATE DATABASE telnovo;
CREATE USER 'telnovo'@'%' IDENTIFIED BY 'telnovo';
GRANT ALL ON telnovo.* TO 'telnovo'@'%';
GRANT SLAVE MONITOR ON *.* TO 'telnovo'@'%';
CREATE USER 'repl'@'%' IDENTIFIED BY 'repl';
GRANT REPLICATION SLAVE ON *.* TO 'repl'@'%';
SQL
sql replica <<'SQL'
CHANGE MASTER TO MASTER_HOST='127.0.0.1', MASTER_PORT=3306, MASTER_USER='repl', MASTER_PASSWORD='repl', MASTER_USE_GTID=slave_pos;
START SLAVE;
SQL
want=$(sql primary -N -e 'select @@gtid_binlog_pos')
for _ in $(seq 150); do
	[ "$(sql replica -N -e 'select @@gtid_slave_pos')" = "$want" ] && { echo "MariaDB primary :3306 and replica :3307 up"; exit 0; }
	sleep 0.2
done
sql replica -e 'show slave status\G'; exit 1
