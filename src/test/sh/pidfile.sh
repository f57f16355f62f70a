# Sourced by mariadb.sh and slapd.sh: the server a pid file names, if it is alive and its
# command line holds MARK, and how it is stopped (TERM, then KILL after TENTHS tenths of a second).

running_pid() { # PIDFILE MARK
  local pid
  [ -s "$1" ] || return 1
  pid=$(tr -dc 0-9 < "$1")
  [ -n "$pid" ] && grep -qF "$2" "/proc/$pid/cmdline" 2>/dev/null && { echo "$pid"; return 0; }
  return 1
}

stop_pid() { # PIDFILE MARK TENTHS
  local pid n
  pid=$(running_pid "$1" "$2") || return 0
  kill "$pid"
  for n in $(seq 1 "$3"); do kill -0 "$pid" 2>/dev/null || return 0; sleep 0.1; done
  kill -9 "$pid"
}
