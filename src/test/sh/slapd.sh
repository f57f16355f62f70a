#!/bin/bash
# OpenLDAP testbed on 127.0.0.1: slapd.sh start DIR PORT | stop DIR
# Base dc=example,dc=test, rootdn cn=admin,dc=example,dc=test/Slapd.Admin-1; posixAccounts
# uid=alice/Alice.Pw-1 and uid=bob/Bob.Pw-2 under ou=people (SSHA userPassword), posixGroup
# cn=staff,ou=groups (memberUid alice). A new tree is loaded on every start.
set -u
cmd=${1:-}; DIR=${2:-}; PORT=${3:-}
[ -n "$cmd" ] && [ -n "$DIR" ] || { echo "usage: $0 start DIR PORT | stop DIR" >&2; exit 2; }
DIR=$(mkdir -p "$DIR" && cd "$DIR" && pwd) || exit 2
BASE=dc=example,dc=test

. "$(dirname "$0")/pidfile.sh"
stop() { stop_pid "$DIR/slapd.pid" "$DIR/slapd.conf" 100; }

user() { # uid number password
  cat <<EOF
dn: uid=$1,ou=people,$BASE
objectClass: inetOrgPerson
objectClass: posixAccount
uid: $1
cn: $1
sn: $1
mail: $1@example.test
uidNumber: $2
gidNumber: $2
homeDirectory: /home/$1
userPassword: $(slappasswd -h '{SSHA}' -s "$3")

EOF
}

start() {
  stop
  [ -n "$PORT" ] || { echo "usage: $0 start DIR PORT" >&2; return 2; }
  rm -rf "$DIR/db" && mkdir -p "$DIR/db" || return 1
  cat > "$DIR/slapd.conf" <<EOF
include /etc/ldap/schema/core.schema
include /etc/ldap/schema/cosine.schema
include /etc/ldap/schema/nis.schema
include /etc/ldap/schema/inetorgperson.schema
modulepath /usr/lib/ldap
moduleload back_mdb
pidfile $DIR/slapd.pid
database mdb
maxsize 10485760
suffix "$BASE"
rootdn "cn=admin,$BASE"
rootpw $(slappasswd -h '{SSHA}' -s Slapd.Admin-1)
directory $DIR/db
access to attrs=userPassword by self write by anonymous auth by * none
access to * by * read
EOF
  { cat <<EOF
dn: $BASE
objectClass: dcObject
objectClass: organization
dc: example
o: Example

dn: ou=people,$BASE
objectClass: organizationalUnit
ou: people

dn: ou=groups,$BASE
objectClass: organizationalUnit
ou: groups

dn: cn=staff,ou=groups,$BASE
objectClass: posixGroup
cn: staff
gidNumber: 2000
memberUid: alice

EOF
    user alice 1001 Alice.Pw-1; user bob 1002 Bob.Pw-2
  } > "$DIR/tree.ldif"
  slapadd -q -f "$DIR/slapd.conf" -l "$DIR/tree.ldif" > "$DIR/slapd.log" 2>&1 &&
  slapd -f "$DIR/slapd.conf" -h "ldap://127.0.0.1:$PORT/" >> "$DIR/slapd.log" 2>&1 &&
  for n in $(seq 1 100); do
    running_pid "$DIR/slapd.pid" "$DIR/slapd.conf" > /dev/null && (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && return 0
    sleep 0.1
  done
  echo "slapd.sh: slapd did not come up; log $DIR/slapd.log:" >&2
  tail -n 30 "$DIR/slapd.log" >&2
  stop
  return 1
}

case "$cmd" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start DIR PORT | stop DIR" >&2; exit 2 ;;
esac
