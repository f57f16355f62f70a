#!/bin/bash
# Samba AD DC testbed on 127.0.0.1: samba.sh start DIR | stop DIR
# Realm EXAMPLE.TEST, domain EXAMPLE, DC dc1; accounts: Administrator/Passw0rd.Admin,
# alice/Passw0rd.Alice (member of "Web Users"), computer WEBSVC$/Passw0rd.Websvc.
# DIR is provisioned once and reused; a samba still running from DIR is reused.
set -u
cmd=${1:-}; DIR=${2:-}
[ -n "$cmd" ] && [ -n "$DIR" ] || { echo "usage: $0 start|stop DIR" >&2; exit 2; }
DIR=$(mkdir -p "$DIR" && cd "$DIR" && pwd) || exit 2
CONF=$DIR/etc/smb.conf

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

ready() { # LDAP, endpoint mapper and SMB answer, and smbd accepts a logon
  port_open 389 && port_open 135 && port_open 445 &&
  smbclient //127.0.0.1/netlogon -U 'alice%Passw0rd.Alice' -c exit >/dev/null 2>&1
}

running_pid() { # PID of the samba started from this DIR, if alive
  local f pid
  for f in "$DIR/samba.pid" "$DIR/samba.started"; do
    [ -s "$f" ] || continue
    pid=$(tr -dc 0-9 < "$f")
    # samba renames its process title; it is ours if its stdout is this DIR's log
    [ -n "$pid" ] && [ "$(readlink "/proc/$pid/fd/1")" = "$DIR/samba.log" ] && { echo "$pid"; return 0; }
  done
  return 1
}

helpers() { # smbd, winbindd, samba-dcerpcd and rpcd_* started with this DIR's smb.conf
  local p
  for p in /proc/[0-9]*; do
    tr '\0' ' ' 2>/dev/null < "$p/cmdline" | grep -qF -- "--configfile=$CONF " && kill "${p#/proc/}" 2>/dev/null
  done
}

stop() {
  local pid n
  if pid=$(running_pid); then
    kill "$pid"
    for n in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  fi
  helpers
  for n in $(seq 1 100); do port_open 445 || port_open 389 || break; sleep 0.1; done
  rm -f "$DIR/samba.started" "$DIR/samba.pid"
  return 0
}

provision() {
  [ -f "$DIR/.provisioned" ] && return 0
  echo "samba.sh: provisioning $DIR" >&2
  find "$DIR" -mindepth 1 -maxdepth 1 ! -name .lock -exec rm -rf {} +
  local t=(-s "$CONF" -H "$DIR/private/sam.ldb") log=$DIR/provision.log
  samba-tool domain provision --realm=EXAMPLE.TEST --domain=EXAMPLE --server-role=dc \
    --dns-backend=SAMBA_INTERNAL --adminpass=Passw0rd.Admin --targetdir="$DIR" \
    --host-name=dc1 --host-ip=127.0.0.1 --use-rfc2307 --option="interfaces=lo" \
    --option="bind interfaces only=yes" --option="dns forwarder=127.0.0.2" > "$log" 2>&1 &&
  sed -i "/^\[global\]/a\\	pid directory = $DIR\\n	ldap server require strong auth = no" "$CONF" &&
  samba-tool user create alice Passw0rd.Alice "${t[@]}" >> "$log" 2>&1 &&
  samba-tool group add "Web Users" "${t[@]}" >> "$log" 2>&1 &&
  samba-tool group addmembers "Web Users" alice "${t[@]}" >> "$log" 2>&1 &&
  samba-tool computer create WEBSVC "${t[@]}" >> "$log" 2>&1 &&
  samba-tool user setpassword 'WEBSVC$' --newpassword=Passw0rd.Websvc "${t[@]}" >> "$log" 2>&1 &&
  touch "$DIR/.provisioned" && return 0
  echo "samba.sh: provisioning failed; $log:" >&2; tail -n 30 "$log" >&2; return 1
}

launch() {
  local pid end=$((SECONDS+60))
  rm -f "$DIR/samba.pid"
  : > "$DIR/samba.log"
  setsid samba -s "$CONF" -i -M single < /dev/null >> "$DIR/samba.log" 2>&1 9>&- &
  pid=$!
  echo "$pid" > "$DIR/samba.started"
  while [ $SECONDS -lt $end ]; do
    ready && return 0
    kill -0 "$pid" 2>/dev/null || break
    sleep 0.1
  done
  echo "samba.sh: samba did not come up (LDAP 389, endpoint mapper 135, SMB 445); $DIR/samba.log:" >&2
  tail -n 40 "$DIR/samba.log" >&2
  stop
  return 1
}

start() {
  local pid p
  if pid=$(running_pid); then
    ready && { echo "samba.sh: reusing samba $pid" >&2; return 0; }
  fi
  stop
  # the Debian package's daemons must not hold the ports
  for p in samba-ad-dc smbd nmbd winbind; do
    [ -x "/etc/init.d/$p" ] && "/etc/init.d/$p" stop >/dev/null 2>&1
  done
  for p in 53 88 135 389 445; do
    port_open "$p" && { echo "samba.sh: port $p is already in use" >&2; ss -ltnp "( sport = :$p )" >&2 2>/dev/null; return 1; }
  done
  mkdir -p /run/samba # ncalrpc and winbindd sockets; /run may be fresh
  [ -f "$DIR/.provisioned" ] && launch && return 0
  # not provisioned, or a provisioned DIR that no longer starts: provision afresh
  rm -f "$DIR/.provisioned"
  provision && launch
}

exec 9> "$DIR/.lock" && flock 9 # one start/stop at a time per DIR
case "$cmd" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop DIR" >&2; exit 2 ;;
esac
