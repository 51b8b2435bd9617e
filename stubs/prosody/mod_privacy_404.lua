-- Plain stand-in tweak for the program's Jabber server (runs and tests): asked for a privacy
-- list that does not exist, mod_privacy_lists answers <item-not-found/> alone, while the program
-- (JabberStream) waits for the station server's answer: the query echoed and error code 404.
-- This module gives that answer; every other privacy request goes on to mod_privacy_lists.
local st = require "util.stanza";
module:depends("privacy_lists");

module:hook("iq/bare/jabber:iq:privacy:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local list = query:get_child("list");
	local user = hosts[module.host].sessions[origin.username];
	local lists = user and user.privacy_lists and user.privacy_lists.lists or {};
	if stanza.attr.to == nil and stanza.attr.type == "get" and list and list.attr.name and not lists[list.attr.name] then
		local reply = st.reply(stanza):add_child(st.clone(query));
		reply.attr.type = "error";
		reply:tag("error", { type = "cancel", code = "404" })
			:tag("item-not-found", { xmlns = "urn:ietf:params:xml:ns:xmpp-stanzas" });
		origin.send(reply);
		return true;
	end
end, 10);
