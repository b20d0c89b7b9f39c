#!/bin/bash
# Runs a local WMS in the foreground on 127.0.0.1:PORT: Debian's MapServer CGI under lighttpd,
# at /cgi-bin/mapserv and, behind basic auth (tester/secret), at /secure/cgi-bin/mapserv.
# The test mapfile is served as map=TEST.
set -e
port=${1:?usage: serve.sh PORT}
here=$(cd "$(dirname "$0")" && pwd)
dir=$(mktemp -d)
trap 'rm -rf "$dir"' EXIT
cat > "$dir/mapserver.conf" <<CONF
CONFIG
  MAPS
    "TEST" "$here/test.map"
  END
END
CONF
echo "tester:secret" > "$dir/users"
cat > "$dir/lighttpd.conf" <<CONF
server.modules = ("mod_alias", "mod_auth", "mod_authn_file", "mod_setenv", "mod_cgi")
server.document-root = "$dir"
server.bind = "127.0.0.1"
server.port = $port
server.errorlog = "$dir/error.log"
alias.url = ("/secure/cgi-bin/" => "/usr/lib/cgi-bin/", "/cgi-bin/" => "/usr/lib/cgi-bin/")
cgi.assign = ("/mapserv" => "")
setenv.add-environment = ("MAPSERVER_CONFIG_FILE" => "$dir/mapserver.conf")
auth.backend = "plain"
auth.backend.plain.userfile = "$dir/users"
auth.require = ("/secure/" => ("method" => "basic", "realm" => "wms", "require" => "valid-user"))
CONF
lighttpd -D -f "$dir/lighttpd.conf" &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid; rm -rf "$dir"' EXIT INT TERM
wait $pid
