#!/usr/bin/env bash
# Starts MariaDB on this machine (if it is not running) and creates the valdatra database, its user
# and the tables of db/schema.sql. Safe to run again.
set -e
cd "$(dirname "$0")"
if ! mysqladmin ping --silent 2>/dev/null; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe > /dev/null 2>&1 &)
  for i in $(seq 1 60); do mysqladmin ping --silent 2>/dev/null && break; sleep 1; done
fi
mysql -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS valdatra;
CREATE USER IF NOT EXISTS 'valdatra'@'localhost' IDENTIFIED BY 'valdatra';
GRANT ALL PRIVILEGES ON valdatra.* TO 'valdatra'@'localhost';
FLUSH PRIVILEGES;
SQL
mysql -u root valdatra < schema.sql
