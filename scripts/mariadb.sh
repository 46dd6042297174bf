#!/usr/bin/env bash
# Local MariaDB for development/CI of the BPM plug-in: installs mariadb-server
# (Debian) if needed, runs a server as root with its data in a temp folder,
# and creates database `bpm` + user bpm/bpm.  Idempotent.
#   scripts/mariadb.sh         start (or reuse) the server and provision bpm
#   scripts/mariadb.sh stop    shut down the server started by this script
# Env: BPM_DB_DIR (default /tmp/bpm-mariadb), BPM_DB_PORT (default 3306).
set -euo pipefail

DIR="${BPM_DB_DIR:-/tmp/bpm-mariadb}"
PORT="${BPM_DB_PORT:-3306}"
SOCK="$DIR/mysqld.sock"
LOG="$DIR/error.log"
admin() { mariadb-admin --no-defaults --socket="$SOCK" -uroot "$@"; }
sql() { mariadb --no-defaults --socket="$SOCK" -uroot "$@"; }

if [[ "${1:-start}" == stop ]]; then
  if admin ping >/dev/null 2>&1; then admin shutdown && echo "MariaDB in $DIR stopped."
  else echo "No MariaDB answering on $SOCK."; fi
  exit 0
fi

# 1. Install (without letting the package start its own service).
if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
  if [[ ! -e /usr/sbin/policy-rc.d ]]; then
    printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d && chmod +x /usr/sbin/policy-rc.d
    trap 'rm -f /usr/sbin/policy-rc.d' EXIT
  fi
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null || {
    echo "apt-get install returned an error; checking the server binary anyway" >&2; }
fi
MYSQLD="$(command -v mariadbd || command -v mysqld)" || { echo "mariadbd not found after install" >&2; exit 1; }

# 2. Initialise and start, unless a server already answers on our socket. Table names are kept
#    in lower case, as the plug-in's SQL names the engine's tables that way.
if ! admin ping >/dev/null 2>&1; then
  if mariadb-admin --no-defaults -h127.0.0.1 -P"$PORT" ping >/dev/null 2>&1; then
    echo "Port $PORT is used by another MariaDB/MySQL server (not on $SOCK); set BPM_DB_PORT." >&2; exit 1
  fi
  mkdir -p "$DIR"
  if [[ ! -d "$DIR/data/mysql" ]]; then
    mariadb-install-db --no-defaults --user=root --datadir="$DIR/data" --lower-case-table-names=1 \
      --auth-root-authentication-method=socket --skip-test-db >"$DIR/install.log" 2>&1 \
      || { echo "mariadb-install-db failed:" >&2; cat "$DIR/install.log" >&2; exit 1; }
  fi
  setsid nohup "$MYSQLD" --no-defaults --user=root --datadir="$DIR/data" --socket="$SOCK" \
    --pid-file="$DIR/mysqld.pid" --bind-address=127.0.0.1 --port="$PORT" --lower-case-table-names=1 \
    --log-error="$LOG" </dev/null >/dev/null 2>&1 &
  for i in $(seq 60); do
    admin ping >/dev/null 2>&1 && break
    if (( i == 60 )); then
      echo "MariaDB did not answer within 60s. Error log ($LOG):" >&2; tail -n 40 "$LOG" >&2 || true; exit 1
    fi
    sleep 1
  done
fi

# 3. Database and user (drop anonymous users, which would shadow 'bpm'@'%').
for h in $(sql -N -e "SELECT Host FROM mysql.user WHERE User=''"); do sql -e "DROP USER ''@'$h'"; done
sql <<'SQL'
CREATE DATABASE IF NOT EXISTS bpm CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS 'bpm'@'%' IDENTIFIED BY 'bpm';
CREATE USER IF NOT EXISTS 'bpm'@'localhost' IDENTIFIED BY 'bpm';
CREATE USER IF NOT EXISTS 'bpm'@'127.0.0.1' IDENTIFIED BY 'bpm';
ALTER USER 'bpm'@'%' IDENTIFIED BY 'bpm', 'bpm'@'localhost' IDENTIFIED BY 'bpm', 'bpm'@'127.0.0.1' IDENTIFIED BY 'bpm';
GRANT ALL PRIVILEGES ON bpm.* TO 'bpm'@'%', 'bpm'@'localhost', 'bpm'@'127.0.0.1';
SQL

echo "MariaDB ready: jdbc:mariadb://127.0.0.1:$PORT/bpm (user bpm, password bpm)"
