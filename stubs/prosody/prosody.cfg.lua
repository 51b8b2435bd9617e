-- Plain stand-in configuration of Debian's prosody as the program's Jabber server for runs and
-- tests (not a production setup). start.sh fills in @WORK@ (the run's folder) and @STUBS@.
run_as_root = true
certificates = "@WORK@"
pidfile = "@WORK@/prosody.pid"
data_path = "@WORK@/data"
log = { info = "@WORK@/prosody.log" }
plugin_paths = { "@STUBS@" }

-- c2s on this machine only, no TLS, SASL PLAIN allowed
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
-- the transports stand-in (XEP-0114)
component_ports = { 5347 }
component_interfaces = { "127.0.0.1" }

modules_enabled = { "roster"; "saslauth"; "privacy_lists"; "privacy_404"; "privilege" }
modules_disabled = { "s2s"; "offline" }

VirtualHost "vendor.example"
    -- the transports keep their contacts in the users' rosters
    privileged_entities = {
        ["msn.vendor.example"] = { roster = "both" };
        ["yahoo.vendor.example"] = { roster = "both" };
        ["aim.vendor.example"] = { roster = "both" };
        ["gtalk.vendor.example"] = { roster = "both" };
    }

Component "conference.vendor.example" "muc"
    -- the program makes rooms with a plain presence (mod_muc_plain_join); they open at once
    modules_enabled = { "muc_plain_join" }
    muc_room_locking = false

Component "msn.vendor.example"
    component_secret = "transport-secret"
    modules_enabled = { "privilege" }
Component "yahoo.vendor.example"
    component_secret = "transport-secret"
    modules_enabled = { "privilege" }
Component "aim.vendor.example"
    component_secret = "transport-secret"
    modules_enabled = { "privilege" }
Component "gtalk.vendor.example"
    component_secret = "transport-secret"
    modules_enabled = { "privilege" }
