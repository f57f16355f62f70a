#!/bin/bash
# MariaDB testbed on 127.0.0.1: mariadb.sh start DIR PORT | stop DIR
# Database "wordpress" (user wp/Wp.Db-Pass from 127.0.0.1) with WordPress's wp_users and
# wp_usermeta, and a second pair w2_users/w2_usermeta (table.prefix "w2_"). Passwords (phpass
# hashes made by passlib): alice/Wp.Secret-1 (wp_, administrator), bob/Wp.Bob-2 (w2_, editor).
set -u
cmd=${1:-}; DIR=${2:-}; PORT=${3:-}
[ -n "$cmd" ] && [ -n "$DIR" ] || { echo "usage: $0 start DIR PORT | stop DIR" >&2; exit 2; }
DIR=$(mkdir -p "$DIR" && cd "$DIR" && pwd) || exit 2
SOCK=$DIR/mysqld.sock

. "$(dirname "$0")/pidfile.sh"
stop() { stop_pid "$DIR/mariadbd.pid" "$DIR/data" 300; }

schema() { # $1 table prefix
  cat <<EOF
CREATE OR REPLACE TABLE $1users (
  ID bigint(20) unsigned NOT NULL auto_increment,
  user_login varchar(60) NOT NULL default '',
  user_pass varchar(255) NOT NULL default '',
  user_nicename varchar(50) NOT NULL default '',
  user_email varchar(100) NOT NULL default '',
  user_url varchar(100) NOT NULL default '',
  user_registered datetime NOT NULL default '0000-00-00 00:00:00',
  user_activation_key varchar(255) NOT NULL default '',
  user_status int(11) NOT NULL default '0',
  display_name varchar(250) NOT NULL default '',
  PRIMARY KEY (ID), KEY user_login_key (user_login));
CREATE OR REPLACE TABLE $1usermeta (
  umeta_id bigint(20) unsigned NOT NULL auto_increment,
  user_id bigint(20) unsigned NOT NULL default '0',
  meta_key varchar(255) default NULL,
  meta_value longtext,
  PRIMARY KEY (umeta_id), KEY user_id (user_id));
EOF
}

start() {
  stop
  [ -n "$PORT" ] || { echo "usage: $0 start DIR PORT" >&2; return 2; }
  if [ ! -d "$DIR/data/mysql" ]; then
    rm -rf "$DIR/data"
    mariadb-install-db --no-defaults --user=root --datadir="$DIR/data" --skip-test-db \
      --auth-root-authentication-method=socket > "$DIR/install.log" 2>&1 ||
      { echo "mariadb.sh: mariadb-install-db failed:" >&2; tail -n 30 "$DIR/install.log" >&2; return 1; }
  fi
  setsid mariadbd --no-defaults --user=root --datadir="$DIR/data" --socket="$SOCK" \
    --port="$PORT" --bind-address=127.0.0.1 --skip-name-resolve --pid-file="$DIR/mariadbd.pid" \
    --log-error="$DIR/mariadbd.log" < /dev/null > /dev/null 2>&1 &
  echo $! > "$DIR/mariadbd.pid"
  local n
  for n in $(seq 1 300); do
    mariadb-admin --no-defaults --socket="$SOCK" -u root ping > /dev/null 2>&1 && break
    kill -0 "$(cat "$DIR/mariadbd.pid")" 2>/dev/null || break
    sleep 0.1
  done
  { cat <<'EOF'
CREATE DATABASE IF NOT EXISTS wordpress;
CREATE OR REPLACE USER 'wp'@'127.0.0.1' IDENTIFIED BY 'Wp.Db-Pass';
GRANT ALL ON wordpress.* TO 'wp'@'127.0.0.1';
USE wordpress;
EOF
    schema wp_; schema w2_
    cat <<'EOF'
INSERT INTO wp_users (ID, user_login, user_pass, user_nicename, user_email, user_registered, display_name)
  VALUES (1, 'alice', '$P$BRalrotoTWdr.rMNfw02iIp22wJhSS0', 'alice', 'alice@example.test', '2024-01-02 03:04:05', 'Alice Admin');
INSERT INTO wp_usermeta (user_id, meta_key, meta_value) VALUES
  (1, 'wp_capabilities', 'a:1:{s:13:"administrator";b:1;}'), (1, 'nickname', 'alice');
INSERT INTO w2_users (ID, user_login, user_pass, user_nicename, user_email, user_registered, display_name)
  VALUES (7, 'bob', '$P$BRalrotoBJP0wKMlsBC/rfA1nzKTUB.', 'bob', 'bob@example.test', '2024-01-02 03:04:05', 'Bob Editor');
INSERT INTO w2_usermeta (user_id, meta_key, meta_value) VALUES (7, 'wp_capabilities', 'a:1:{s:6:"editor";b:1;}');
EOF
  } | mariadb --no-defaults --socket="$SOCK" -u root && return 0
  echo "mariadb.sh: mariadbd did not come up; log $DIR/mariadbd.log:" >&2
  tail -n 40 "$DIR/mariadbd.log" >&2
  stop
  return 1
}

case "$cmd" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start DIR PORT | stop DIR" >&2; exit 2 ;;
esac
