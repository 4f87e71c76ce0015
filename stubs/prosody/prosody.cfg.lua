-- Stands in for the app's XMPP chat server (CHAT_SERVER = "localhost"). Run by stubs/services.sh;
-- CHAT_RUN (env) is the run folder holding data, log and the certificate made at start.
local run = ENV_CHAT_RUN or "/tmp/chat-run"
run_as_root = true -- services.sh may run as root; prosody then stays in this process user
data_path = run .. "/data"
log = { info = run .. "/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = true
authentication = "internal_hashed"
allow_registration = false -- the backend provisions accounts; "register" still handles <remove/>
certificates = run .. "/certs"
archive_expires_after = "never"
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "register", "mam" }
modules_disabled = { "s2s" }

VirtualHost "localhost"
    ssl = { certificate = run .. "/certs/localhost.crt", key = run .. "/certs/localhost.key" }
