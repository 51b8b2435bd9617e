-- Plain stand-in tweak for the program's Jabber server (runs and tests): the program joins and
-- makes rooms with a plain presence (no <x xmlns='http://jabber.org/protocol/muc'/>), as the
-- station's server allowed; prosody 0.12 takes only MUC joins (with the <x/>) and makes rooms
-- only for them. For a presence from someone not yet in the room, this module adds the <x/>.
local jid_bare = require "util.jid".bare;
local get_room_from_jid = rawget(module:depends("muc"), "get_room_from_jid");

module:hook("presence/full", function(event)
	local stanza = event.stanza;
	local room = get_room_from_jid(jid_bare(stanza.attr.to));
	if stanza.attr.type == nil and not stanza:get_child("x", "http://jabber.org/protocol/muc")
		and not (room and room:get_occupant_by_real_jid(stanza.attr.from)) then
		stanza:tag("x", { xmlns = "http://jabber.org/protocol/muc" }):up();
	end
end, 10);
