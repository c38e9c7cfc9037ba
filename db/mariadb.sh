#!/bin/sh
# Runs the project's own MariaDB instance for the server (used by the README and .ci/run).
#   db/mariadb.sh [start]  install MariaDB if missing, start it, create database, user and tables
#   db/mariadb.sh stop     stop the instance
# Port, database, user and password come from R3Server/config/DatabaseConfiguration.xml.
# Data, socket and log live in $MARIADB_DIR (default .mariadb); the system's own MariaDB is not touched.
set -e
REPO=$(cd "$(dirname "$0")/.." && pwd)
DIR=${MARIADB_DIR:-$REPO/.mariadb}
CONF=$REPO/R3Server/config/DatabaseConfiguration.xml
PATH=$PATH:/usr/sbin:/usr/bin

xml() { sed -n "s:.*<$1>\(.*\)</$1>.*:\1:p" "$CONF" | head -n 1; }
PORT=$(xml Port)
DB=$(xml Database)
DBUSER=$(xml User)
DBPASS=$(xml Password)
SOCK=$DIR/mysqld.sock
SUDO=
[ "$(id -u)" = 0 ] || SUDO=sudo
RUNAS=
[ "$(id -u)" = 0 ] && RUNAS=--user=root

ping() { mariadb-admin --no-defaults --socket="$SOCK" -uroot ping >/dev/null 2>&1; }
sql() { mariadb --no-defaults --socket="$SOCK" -uroot "$@"; }

case "${1:-start}" in
start)
    if ! command -v mariadbd >/dev/null 2>&1; then
        $SUDO apt-get update
        $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
    fi
    # the serial library of the base stations (RXTX, native part in /usr/lib/jni), which the server loads at start
    if [ ! -e /usr/lib/jni/librxtxSerial.so ]; then
        $SUDO apt-get update
        $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y librxtx-java
    fi
    mkdir -p "$DIR"
    if [ ! -d "$DIR/data/mysql" ]; then
        mariadb-install-db --no-defaults $RUNAS --datadir="$DIR/data" \
            --auth-root-authentication-method=normal --skip-test-db --lower-case-table-names=1 >"$DIR/install.log"
    fi
    if ! ping; then
        nohup mariadbd --no-defaults $RUNAS --datadir="$DIR/data" --socket="$SOCK" \
            --pid-file="$DIR/mysqld.pid" --log-error="$DIR/mysqld.err" \
            --port="$PORT" --bind-address=127.0.0.1 --skip-name-resolve \
            --lower-case-table-names=1 --sql-mode= \
            --character-set-server=utf8 --collation-server=utf8_general_ci >/dev/null 2>&1 &
        i=0
        until ping; do
            i=$((i + 1))
            if [ $i -gt 60 ]; then echo "MariaDB did not start, see $DIR/mysqld.err (port $PORT busy? try $0 stop)" >&2; exit 1; fi
            sleep 1
        done
    fi
    sql <<EOF
CREATE DATABASE IF NOT EXISTS \`$DB\` DEFAULT CHARACTER SET utf8;
CREATE USER IF NOT EXISTS '$DBUSER'@'localhost' IDENTIFIED BY '$DBPASS';
CREATE USER IF NOT EXISTS '$DBUSER'@'127.0.0.1' IDENTIFIED BY '$DBPASS';
GRANT ALL ON \`$DB\`.* TO '$DBUSER'@'localhost';
GRANT ALL ON \`$DB\`.* TO '$DBUSER'@'127.0.0.1';
EOF
    sql "$DB" <"$REPO/db/schema.sql"
    echo "MariaDB runs on 127.0.0.1:$PORT, database $DB ready"
    ;;
stop)
    # Over TCP as well, for an instance whose folder was deleted (e.g. by mvn clean) while it ran.
    mariadb-admin --no-defaults --socket="$SOCK" -uroot shutdown 2>/dev/null ||
        mariadb-admin --no-defaults -h127.0.0.1 -P"$PORT" -uroot shutdown 2>/dev/null || true
    ;;
*)
    echo "usage: $0 [start|stop]" >&2
    exit 2
    ;;
esac
