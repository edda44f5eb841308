#!/usr/bin/env bash
# Installs MariaDB from Debian when it is missing, starts it, and creates the database and user
# that the tests and the start use (settings: TEXTSEARCH_DB, TEXTSEARCH_USER, TEXTSEARCH_PASSWORD).
set -e
db=${TEXTSEARCH_DB:-textsearch}
user=${TEXTSEARCH_USER:-textsearch}
password=${TEXTSEARCH_PASSWORD:-textsearch}
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -u root <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$password';
GRANT ALL PRIVILEGES ON \`$db\`.* TO '$user'@'localhost';
GRANT ALL PRIVILEGES ON \`$db\`.* TO '$user'@'127.0.0.1';
SQL
