#!/usr/bin/env bash
# Gets the local MariaDB ready for IndicadoresLongitudinais: installs Debian's mariadb-server when
# it is missing, starts it on localhost:3306 when it is not running, creates the user of
# conexao.properties and loads sql/siscolodw.sql. Run as root; running it again changes nothing.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    (mariadbd-safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
    for i in $(seq 60); do
        mariadb-admin ping >/dev/null 2>&1 && break
        sleep 1
    done
    mariadb-admin ping >/dev/null
fi

usuario=$(sed -n 's/^usuario=//p' conexao.properties)
senha=$(sed -n 's/^senha=//p' conexao.properties)
mariadb <<SQL
CREATE USER IF NOT EXISTS '$usuario'@'localhost' IDENTIFIED BY '$senha';
GRANT ALL ON siscolo.* TO '$usuario'@'localhost';
GRANT ALL ON siscolodw.* TO '$usuario'@'localhost';
SQL
mariadb < sql/siscolodw.sql
