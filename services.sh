#!/usr/bin/env bash
# Installs (where missing) and starts MariaDB and Redis on this machine, then creates the SDK's
# database and its user. Safe to run again.
set -eu
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server redis-server
fi
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --save "" --dir /tmp
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mkdir -p /run/mysqld && chown mysql: /run/mysqld && mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS async_task;
CREATE USER IF NOT EXISTS 'async_task'@'localhost' IDENTIFIED BY 'async_task';
GRANT ALL ON async_task.* TO 'async_task'@'localhost';"
redis-cli ping
