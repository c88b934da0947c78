-- mod_socialafire: stand-in for the app's XMPP server side of its own IQs (prosody 0.12).
-- Loaded on the VirtualHost "my.domain.com" and as the internal component "xmpp.example" (the
-- nearby-users IQs go there). State is kept in memory, shared by both, and every reply is worked
-- out from what the clients sent. The stanza formats follow com.welvelix.client.iq.*:
--
--   jabber:iq:sd     uloc   (NearbyUsersIQ)     set: <uloc fojid=..><loc jid=.. rlat rlng rmlat rmlng vlat vlng ovlat ovlng plat plng/></uloc>
--                                               reply pages: <uloc pi lc cmid fojid rlat..><loc jid SAX* ol SAXLS rmlat.. vlat.. ovlat../>..</uloc>
--   jabber:iq:vcn    vce    (ProfileUpdateIQ)   JSON profile (SAX* keys, "OUP" = partial update)
--   jabber:iq:urn    ure    (RatingIQ)          set {"ratl":[{"jid","rat"}]}, get {"jid"}; reply {"rata","rattu","ratl":[{"rat"}]}
--   jabber:iq:pa     view   (ProfileViewIQ)     a view is recorded and pushed to the viewed user as a result IQ
--                                               from the viewer carrying the viewer's profile plus "PV" and "MTS"
--   jabber:iq:upn    upe    (PlaceListIQ)       {"pl":[{"pj",..}]}: the chat partners' entries
--   jabber:iq:ty     te     (TypingStatusIQ)    {"TS","TT"} passed on to the peer as a result IQ
--   jabber:iq:fcmutc tokts  (TokenTimestampIQ)  <tok arsp ar arc aicsp aimc aifc>token</tok>; reply <tokts ar rt arc aimc aifc>utc ms</tokts>
--
-- urn:xmpp:sar receipts are message extensions; ordinary routing (and mod_offline) carries them.

local st = require "util.stanza";
local json = require "util.json";
local array = require "util.array";
local jid_util = require "util.jid";
local nodeprep = require "util.encodings".stringprep.nodeprep;
local time_now = require "util.time".now;
local rostermanager = require "core.rostermanager";
local storagemanager = require "core.storagemanager";

local bare_sessions, full_sessions = prosody.bare_sessions, prosody.full_sessions;
local is_user_host = module:get_host_type() == "local";
local user_host = module:get_option_string("socialafire_user_host", is_user_host and module.host or "my.domain.com");
local page_size = module:get_option_number("socialafire_nearby_page_size", 20);
local max_nearby = module:get_option_number("socialafire_nearby_max", 200);
local radius_km = module:get_option_number("socialafire_nearby_radius_km", 0); -- 0: no limit
local max_ratings_listed = 30;
local view_keep_ms = 24 * 3600 * 1000;

local state = module:shared("/socialafire/state");
state.users = state.users or {};       -- [username] = { loc, profile, token, ar, arc, rt, aimc, aifc, seen, ... }
state.ratings = state.ratings or {};   -- [rated] = { [rater] = { rat, ts, seq } }
state.views = state.views or {};       -- [viewed] = { { viewer, ts, json, delivered } }
state.partners = state.partners or {}; -- [owner] = { [peer] = { entry, smc, rmc, cst, fsct } }
state.seq = state.seq or 0;
local users, ratings, views, partners = state.users, state.ratings, state.views, state.partners;

for _, ns in ipairs { "jabber:iq:sd", "jabber:iq:vcn", "jabber:iq:urn", "jabber:iq:pa", "jabber:iq:upn",
		"jabber:iq:ty", "jabber:iq:fcmutc" } do
	module:add_feature(ns);
end

---------------------------------------------------------------------------------------------------
-- helpers

local function now_ms()
	return math.floor(time_now() * 1000);
end

local function next_id(prefix)
	state.seq = state.seq + 1;
	return prefix .. "-" .. state.seq;
end

-- "abc", "abc@my.domain.com" or "abc@my.domain.com/Smack" -> "abc"
local function to_username(s)
	if type(s) ~= "string" or s == "" then return nil; end
	local node = s:match("^([^@/]*)@") or s:match("^[^/]*");
	if not node or node == "" then return nil; end
	return nodeprep(node);
end

local function get_user(name)
	local u = users[name];
	if not u then
		u = {};
		users[name] = u;
	end
	return u;
end

local function bare_of(name)
	return name .. "@" .. user_host;
end

local function sessions_of(name)
	local bare = bare_sessions[bare_of(name)];
	return bare and bare.sessions or {};
end

local function is_online(name)
	return next(sessions_of(name)) ~= nil;
end

local function int_string(v)
	v = tonumber(v);
	if not v or v ~= v or v == math.huge or v == -math.huge then return nil; end
	return string.format("%d", math.floor(v));
end

local function num_string(v)
	return string.format("%.17g", v);
end

local function url_encode(s)
	return (tostring(s):gsub("[^%w%.%-%*_]", function(c)
		if c == " " then return "+"; end
		return string.format("%%%02X", c:byte());
	end));
end

local function decode_json(child)
	local text = child and child:get_text() or "";
	if text:match("^%s*$") then return {}; end
	local ok, data = pcall(json.decode, text);
	if not ok or type(data) ~= "table" then return nil; end
	return data;
end

local function json_child(name, xmlns, data)
	return st.stanza(name, { xmlns = xmlns }):text(json.encode(data));
end

-- Sends a result IQ carrying `child` from `from` to every session of user `name` (routed, so the
-- recipient's privacy lists apply).
local function push_to_user(name, from, child)
	local sent = false;
	for resource in pairs(sessions_of(name)) do
		local iq = st.iq({ type = "result", id = next_id("push"), from = from, to = bare_of(name) .. "/" .. resource });
		iq:add_child(st.clone(child));
		module:send(iq);
		sent = true;
	end
	return sent;
end

-- The stored default privacy list (XEP-0016) of `owner`: does it deny stanzas of `kind` from or to
-- `other`? mod_privacy_lists checks online users only; this covers offline ones and the
-- server-made lists (nearby users, profile pushes).
local privacy_store; -- opened on first use: the component may start before the user host

local function privacy_lists_of(owner)
	local host = prosody.hosts[user_host];
	local session = host and host.sessions and host.sessions[owner];
	if session and session.privacy_lists then
		return session.privacy_lists;
	end
	privacy_store = privacy_store or storagemanager.open(user_host, "privacy");
	return privacy_store:get(owner);
end

local function denies(owner, other, kind)
	local lists = privacy_lists_of(owner);
	local list = lists and lists.default and lists.lists and lists.lists[lists.default];
	if not list then return false; end
	local other_bare = bare_of(other);
	for _, item in ipairs(list.items or {}) do
		local applies = item[kind] or (not item.message and not item.iq and not item["presence-in"] and not item["presence-out"]);
		if applies then
			local match = false;
			if item.type == nil then
				match = true;
			elseif item.type == "jid" and item.value then
				match = item.value == other_bare or jid_util.bare(item.value) == other_bare or item.value == user_host;
			end
			if match then
				return item.action == "deny";
			end
		end
	end
	return false;
end

local function blocked_either_way(a, b, kind)
	return denies(a, b, kind) or denies(b, a, kind);
end

---------------------------------------------------------------------------------------------------
-- chat partners (jabber:iq:upn), also fed by the messages routed between users

local function partner(owner, peer)
	local list = partners[owner];
	if not list then
		list = {};
		partners[owner] = list;
	end
	local p = list[peer];
	if not p then
		p = { entry = {}, smc = 0, rmc = 0 };
		list[peer] = p;
	end
	return p;
end

local function count_message(from_user, to_user)
	local t = now_ms();
	local sent = partner(from_user, to_user);
	sent.smc = sent.smc + 1;
	sent.cst = sent.cst or t;
	sent.fsct = sent.fsct or t;
	local recv = partner(to_user, from_user);
	recv.rmc = recv.rmc + 1;
	recv.cst = recv.cst or t;
end

local function partner_json(owner, peer)
	local p = partners[owner][peer];
	local out = {};
	local peer_user = users[peer];
	if peer_user and peer_user.profile then
		for k, v in pairs(peer_user.profile) do out[k] = v; end
	end
	for k, v in pairs(p.entry) do out[k] = v; end
	out.pj = out.pj or peer;
	out.smc = p.smc;
	out.rmc = p.rmc;
	out.msgs = (p.smc + p.rmc > 0) and 1 or 0;
	if out.cst == nil and p.cst then out.cst = p.cst; end
	if p.fsct then out.fsct = p.fsct; end
	out.ol = is_online(peer);
	if not out.ol and peer_user and peer_user.seen then out.SAXLS = peer_user.seen; end
	return out;
end

local function handle_upe(origin, stanza, child)
	local owner = origin.username;
	local list = array();
	if stanza.attr.type == "set" then
		local data = decode_json(child);
		if not data or type(data.pl) ~= "table" then
			return origin.send(st.error_reply(stanza, "modify", "bad-request", "Expected {\"pl\":[...]}"));
		end
		for _, entry in ipairs(data.pl) do
			local peer = type(entry) == "table" and to_username(entry.pj);
			if peer then
				local p = partner(owner, peer);
				for k, v in pairs(entry) do p.entry[k] = v; end
				list:push(partner_json(owner, peer));
			end
		end
	else
		for peer in pairs(partners[owner] or {}) do
			list:push(partner_json(owner, peer));
		end
	end
	origin.send(st.reply(stanza):add_child(json_child("upe", "jabber:iq:upn", { pl = list })));
end

---------------------------------------------------------------------------------------------------
-- profiles (jabber:iq:vcn)

local function contacts_of(name)
	local out = {};
	local roster = rostermanager.load_roster(name, user_host) or {};
	for contact in pairs(roster) do
		if type(contact) == "string" then
			local node, host = jid_util.split(contact);
			if node and host == user_host then out[nodeprep(node)] = true; end
		end
	end
	for peer in pairs(partners[name] or {}) do out[peer] = true; end
	for owner, list in pairs(partners) do
		if list[name] then out[owner] = true; end
	end
	out[name] = nil;
	return out;
end

local function handle_vce(origin, stanza, child)
	local name = origin.username;
	local data = decode_json(child);
	if not data then
		return origin.send(st.error_reply(stanza, "modify", "bad-request", "The profile must be a JSON object"));
	end
	if stanza.attr.type == "get" then
		local target = to_username(data.jid) or name;
		local profile = users[target] and users[target].profile;
		if not profile then
			return origin.send(st.error_reply(stanza, "cancel", "item-not-found", "No profile stored"));
		end
		return origin.send(st.reply(stanza):add_child(json_child("vce", "jabber:iq:vcn", profile)));
	end

	local user = get_user(name);
	local partial = data.OUP ~= nil;
	data.OUP = nil;
	local profile = partial and (user.profile or {}) or {};
	for k, v in pairs(data) do profile[k] = v; end
	user.profile = profile;
	user.profile_ts = now_ms();
	origin.send(st.reply(stanza):add_child(json_child("vce", "jabber:iq:vcn", profile)));

	-- tell the online contacts (roster and chat partners) about the new profile
	local push = json_child("vce", "jabber:iq:vcn", profile);
	for contact in pairs(contacts_of(name)) do
		if not blocked_either_way(contact, name, "iq") then
			push_to_user(contact, bare_of(name), push);
		end
	end
end

---------------------------------------------------------------------------------------------------
-- ratings (jabber:iq:urn)

local function rating_summary(target, asker)
	local entries = {};
	local sum, count = 0, 0;
	for _, r in pairs(ratings[target] or {}) do
		entries[#entries + 1] = r;
		sum, count = sum + r.rat, count + 1;
	end
	table.sort(entries, function(a, b) return a.seq > b.seq; end); -- newest first
	local list = array();
	for i = 1, math.min(#entries, max_ratings_listed) do
		list:push({ rat = entries[i].rat });
	end
	local out = { jid = target, ratl = list };
	if count > 0 then out.rata = sum / count; end
	local own = ratings[target] and ratings[target][asker];
	if own then out.rattu = math.floor(own.rat); end
	return out;
end

local function handle_ure(origin, stanza, child)
	local name = origin.username;
	local data = decode_json(child);
	if not data then
		return origin.send(st.error_reply(stanza, "modify", "bad-request", "The rating request must be a JSON object"));
	end
	local target = to_username(data.jid);
	if stanza.attr.type == "set" and type(data.ratl) == "table" then
		for _, entry in ipairs(data.ratl) do
			local rated = type(entry) == "table" and to_username(entry.jid);
			local rat = type(entry) == "table" and tonumber(entry.rat);
			if rated and rat then
				ratings[rated] = ratings[rated] or {};
				state.seq = state.seq + 1;
				ratings[rated][name] = { rat = rat, ts = now_ms(), seq = state.seq };
				target = target or rated;
			end
		end
	end
	target = target or name;
	origin.send(st.reply(stanza):add_child(json_child("ure", "jabber:iq:urn", rating_summary(target, name))));
end

---------------------------------------------------------------------------------------------------
-- time and push token (jabber:iq:fcmutc)

local function handle_tokts(origin, stanza, child)
	local user = get_user(origin.username);
	local tok = child:get_child("tok");
	if tok then
		local token = tok:get_text();
		if token and token ~= "" then
			user.token, user.token_ts = token, now_ms();
		end
		if tok.attr.arsp == "true" then
			local ar = tonumber(tok.attr.ar);
			if ar and ar > 0 then
				user.ar, user.arc, user.rt = ar, tok.attr.arc, now_ms();
			end
		end
		if tok.attr.aicsp == "true" then
			local aimc, aifc = tonumber(tok.attr.aimc), tonumber(tok.attr.aifc);
			if aimc and aimc > 0 then user.aimc = math.floor(aimc); end
			if aifc and aifc > 0 then user.aifc = math.floor(aifc); end
		end
	end
	local attrs = { xmlns = "jabber:iq:fcmutc" };
	if user.ar then
		attrs.ar = tostring(user.ar);
		attrs.rt = int_string(user.rt);
		attrs.arc = user.arc;
	end
	attrs.aimc = int_string(user.aimc);
	attrs.aifc = int_string(user.aifc);
	origin.send(st.reply(stanza):tag("tokts", attrs):text(int_string(now_ms())));
end

---------------------------------------------------------------------------------------------------
-- nearby users (jabber:iq:sd)

local pairs_public = { { "rmlat", "rmlng" }, { "vlat", "vlng" }, { "ovlat", "ovlng" } };
local pairs_own = { { "rlat", "rlng" }, { "rmlat", "rmlng" }, { "vlat", "vlng" } }; -- valid together (LocationsInfo.validate)
local pairs_stored = { { "rlat", "rlng" }, { "rmlat", "rmlng" }, { "vlat", "vlng" }, { "ovlat", "ovlng" } };
local profile_int_keys = { "SAXAS", "SAXAD", "SAXCTS", "SAXHS" };
local profile_text_keys = { "SAXFN", "SAXLN", "SAXWEX", "SAXBD", "SAXUL", "SAXGE", "SAXREL", "SAXEID", "SAXORG", "SAXAME" };

local function read_pair(attrs, pair)
	local lat, lng = tonumber(attrs[pair[1]]), tonumber(attrs[pair[2]]);
	if lat and lng and lat == lat and lng == lng then return { lat, lng }; end
	return nil;
end

-- where others see the user: virtual, else soft virtual, else random (never the real location)
local function public_point(loc)
	return loc and (loc.vlat or loc.ovlat or loc.rmlat);
end

local function haversine_km(a, b)
	local dlat, dlng = b[1] - a[1], b[2] - a[2];
	local h = math.sin(dlat / 2) ^ 2 + math.cos(a[1]) * math.cos(b[1]) * math.sin(dlng / 2) ^ 2;
	return 2 * 6371.0088 * math.asin(math.min(1, math.sqrt(h)));
end

local function loc_element(name, user)
	local attrs = { jid = user.loc_jid or name };
	local profile, fallback = user.profile or {}, user.loc_profile or {};
	local function value(k)
		if profile[k] ~= nil then return profile[k]; end
		return fallback[k];
	end
	if tonumber(value("SAXVU")) == 1 then attrs.SAXVU = "1"; end
	for _, k in ipairs(profile_text_keys) do
		local v = value(k);
		if type(v) == "string" or type(v) == "number" then attrs[k] = tostring(v); end
	end
	for _, k in ipairs(profile_int_keys) do
		attrs[k] = int_string(value(k));
	end
	local photos = value("SAXPPXML");
	if type(photos) == "string" and photos ~= "" then attrs.SAXPPXML = url_encode(photos); end
	local online = is_online(name);
	attrs.ol = online and "true" or "false";
	if not online and user.seen then attrs.SAXLS = int_string(user.seen); end
	for _, pair in ipairs(pairs_public) do
		local p = user.loc[pair[1]];
		if p then
			attrs[pair[1]], attrs[pair[2]] = num_string(p[1]), num_string(p[2]);
		end
	end
	return st.stanza("loc", attrs);
end

local function handle_uloc(origin, stanza, child)
	local name = origin.username;
	local user = get_user(name);

	if child:get_child("logout") then
		user.loc = nil;
		return origin.send(st.reply(stanza));
	end

	local query;
	if stanza.attr.type == "set" then
		local mine;
		for loc in child:childtags("loc") do
			if to_username(loc.attr.jid) == name or not mine then mine = loc; end
		end
		if mine then
			local loc = user.loc or {};
			for _, pair in ipairs(pairs_stored) do
				local p = read_pair(mine.attr, pair);
				if p then loc[pair[1]] = p; end
			end
			user.loc = loc;
			user.loc_ts = now_ms();
			user.loc_jid = mine.attr.jid or user.loc_jid;
			local extra = {};
			for k, v in pairs(mine.attr) do
				if k:match("^SAX") then extra[k] = v; end
			end
			user.loc_profile = extra;
			query = read_pair(mine.attr, { "plat", "plng" }); -- a panned map asks around that point
		end
	end
	query = query or public_point(user.loc) or (user.loc and user.loc.rlat);
	if not query then
		return origin.send(st.error_reply(stanza, "modify", "bad-request", "No location reported yet"));
	end

	-- everyone else with a public location, nearest first
	local found = {};
	for other, u in pairs(users) do
		local point = public_point(u.loc);
		if other ~= name and point and not blocked_either_way(name, other, "iq") then
			local d = haversine_km(query, point);
			if radius_km <= 0 or d <= radius_km then
				found[#found + 1] = { name = other, user = u, d = d };
			end
		end
	end
	table.sort(found, function(a, b) return a.d < b.d; end);
	local total = math.min(#found, max_nearby);
	local pages = math.max(1, math.ceil(total / page_size));

	for pi = 0, pages - 1 do
		local attrs = {
			xmlns = "jabber:iq:sd", pi = tostring(pi), lc = (pi == pages - 1) and "true" or "false",
			cmid = stanza.attr.id, fojid = child.attr.fojid,
		};
		if pi == 0 and user.loc then
			for _, pair in ipairs(pairs_own) do
				local p = user.loc[pair[1]];
				if p then attrs[pair[1]], attrs[pair[2]] = num_string(p[1]), num_string(p[2]); end
			end
		end
		local iq;
		if pi == 0 then
			iq = st.reply(stanza);
		else
			iq = st.iq({ type = "result", id = stanza.attr.id .. "-" .. pi, from = stanza.attr.to, to = stanza.attr.from });
		end
		iq:tag("uloc", attrs);
		for i = pi * page_size + 1, math.min(total, (pi + 1) * page_size) do
			iq:add_child(loc_element(found[i].name, found[i].user));
		end
		origin.send(iq);
	end
end

---------------------------------------------------------------------------------------------------
-- profile views (jabber:iq:pa)

local function deliver_views(viewed, all_recent)
	local list = views[viewed];
	if not list then return; end
	local cutoff = now_ms() - view_keep_ms;
	local kept = {};
	for _, v in ipairs(list) do
		if v.ts >= cutoff then
			kept[#kept + 1] = v;
			if (all_recent or not v.delivered) and not blocked_either_way(viewed, v.viewer, "iq") then
				if push_to_user(viewed, bare_of(v.viewer), json_child("view", "jabber:iq:pa", v.json)) then
					v.delivered = true;
				end
			end
		end
	end
	views[viewed] = kept;
end

local function record_view(viewer, viewed, data)
	local out = {};
	local profile = users[viewer] and users[viewer].profile;
	if profile then
		for k, v in pairs(profile) do out[k] = v; end
	end
	for k, v in pairs(data) do
		if k ~= "jid" then out[k] = v; end
	end
	out.PV = out.PV or 1;
	out.MTS = now_ms();
	local list = views[viewed] or {};
	views[viewed] = list;
	list[#list + 1] = { viewer = viewer, ts = out.MTS, json = out };
	while #list > 50 do table.remove(list, 1); end
	deliver_views(viewed, false);
end

-- to the server: {"jid": viewed} records a view; without a jid (or with one's own) the views of the
-- last 24 hours are sent again
local function handle_view(origin, stanza, child)
	local name = origin.username;
	local data = decode_json(child);
	if not data then
		return origin.send(st.error_reply(stanza, "modify", "bad-request", "The profile view must be a JSON object"));
	end
	local viewed = to_username(data.jid);
	origin.send(st.reply(stanza));
	if viewed and viewed ~= name then
		record_view(name, viewed, data);
	else
		deliver_views(name, true);
	end
end

---------------------------------------------------------------------------------------------------
-- IQs addressed to users: typing status and profile views sent straight to the peer

local function handle_peer_iq(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" or not origin.username then return; end -- our own pushes pass untouched
	local child = stanza.tags[1];
	local key = child and ((child.attr.xmlns or "") .. ":" .. child.name);
	if key ~= "jabber:iq:ty:te" and key ~= "jabber:iq:pa:view" then return; end
	local to = stanza.attr.to;
	local node, host, resource = jid_util.split(to);
	if not node or host ~= user_host then return; end
	local peer = nodeprep(node);
	local kind = stanza.attr.type;

	if key == "jabber:iq:pa:view" then
		local data = decode_json(child);
		if not data then
			origin.send(st.error_reply(stanza, "modify", "bad-request"));
			return true;
		end
		record_view(origin.username, peer, data);
	else
		-- the peer's app takes typing status as a result IQ from the typist
		local targets = {};
		if resource and full_sessions[to] then
			targets[1] = to;
		else
			for res in pairs(sessions_of(peer)) do targets[#targets + 1] = bare_of(peer) .. "/" .. res; end
		end
		for _, target in ipairs(targets) do
			local fwd = st.clone(stanza);
			fwd.attr.to, fwd.attr.type = target, "result";
			if kind ~= "result" then fwd.attr.id = next_id("te"); end
			local session = full_sessions[target];
			if session then session.send(fwd); end
		end
	end
	if kind == "get" or kind == "set" then origin.send(st.reply(stanza)); end
	return true;
end

---------------------------------------------------------------------------------------------------
-- dispatch

local host_handlers = {
	["jabber:iq:sd:uloc"] = handle_uloc,
	["jabber:iq:vcn:vce"] = handle_vce,
	["jabber:iq:urn:ure"] = handle_ure,
	["jabber:iq:pa:view"] = handle_view,
	["jabber:iq:upn:upe"] = handle_upe,
	["jabber:iq:fcmutc:tokts"] = handle_tokts,
};

-- The app addresses the server as "my.domain.com" (vce, tokts) or "xmpp.example" (uloc), and sends
-- some IQs with no "to" at all (ure, upe), which makes them IQs to the user's own account.
local function dispatch(event)
	local origin, stanza = event.origin, event.stanza;
	local kind = stanza.attr.type;
	if kind ~= "get" and kind ~= "set" then return; end
	local child = stanza.tags[1];
	local handler = child and host_handlers[(child.attr.xmlns or "") .. ":" .. child.name];
	if not handler then return; end
	if origin.type ~= "c2s" or not origin.username or origin.host ~= user_host then
		origin.send(st.error_reply(stanza, "auth", "forbidden", "Only local users"));
		return true;
	end
	local ok, err = pcall(handler, origin, stanza, child);
	if not ok then
		module:log("error", "Failed to handle %s: %s", child.name, err);
		origin.send(st.error_reply(stanza, "wait", "internal-server-error"));
	end
	return true;
end

module:hook("iq/host", dispatch, 10);

if is_user_host then
	-- below mod_privacy_lists (500), so a blocked sender never gets here
	module:hook("iq/full", handle_peer_iq, 100);
	module:hook("iq/bare", handle_peer_iq, 100);
	module:hook("iq/self", dispatch, 10);

	-- messages: count chat partners; keep a blocked sender's messages from an offline user's
	-- offline store (mod_privacy_lists only checks users who are online)
	local function on_message(event)
		local origin, stanza = event.origin, event.stanza;
		if origin.type ~= "c2s" or not origin.username then return; end
		local kind = stanza.attr.type or "normal";
		if kind ~= "chat" and kind ~= "normal" then return; end
		local node, host = jid_util.split(stanza.attr.to);
		if not node or host ~= user_host then return; end
		local to_user = nodeprep(node);
		if to_user == origin.username then return; end
		if not is_online(to_user) and denies(to_user, origin.username, "message") then
			module:log("debug", "Dropping message from %s to offline %s: blocked", origin.username, to_user);
			origin.send(st.error_reply(stanza, "cancel", "service-unavailable"));
			return true;
		end
		if stanza:get_child("body") then
			count_message(origin.username, to_user);
		end
	end
	module:hook("message/bare", on_message, 400);
	module:hook("message/full", on_message, 400);

	-- XEP-0016 2.8: removing a list that does not exist is answered with <item-not-found/>
	-- (mod_privacy_lists says bad-request; the app treats item-not-found as final, e.g. when it
	-- empties a "FriendsList" it never stored)
	module:hook("iq/bare/jabber:iq:privacy:query", function(event)
		local origin, stanza = event.origin, event.stanza;
		if stanza.attr.type ~= "set" or stanza.attr.to ~= nil or not origin.username then return; end
		local query = stanza.tags[1];
		local list = #query.tags == 1 and query.tags[1];
		if not list or list.name ~= "list" or not list.attr.name or #list.tags > 0 then return; end
		local lists = privacy_lists_of(origin.username);
		if not (lists and lists.lists and lists.lists[list.attr.name]) then
			origin.send(st.error_reply(stanza, "cancel", "item-not-found", "No such list: " .. list.attr.name));
			return true;
		end
	end, 10);

	-- profile views made while the user was away are delivered with the first presence
	module:hook("presence/initial", function(event)
		local name = event.origin.username;
		if name then deliver_views(name, false); end
	end);

	module:hook("resource-unbind", function(event)
		local name = event.session.username;
		if name and users[name] then users[name].seen = now_ms(); end
	end);

	-- a deleted account takes its entries with it
	module:hook_global("user-deleted", function(event)
		if event.host ~= user_host then return; end
		local name = event.username;
		users[name], ratings[name], views[name], partners[name] = nil, nil, nil, nil;
		for _, r in pairs(ratings) do r[name] = nil; end
		for _, list in pairs(partners) do list[name] = nil; end
		for viewed, list in pairs(views) do
			local kept = {};
			for _, v in ipairs(list) do
				if v.viewer ~= name then kept[#kept + 1] = v; end
			end
			views[viewed] = kept;
		end
	end);
end

---------------------------------------------------------------------------------------------------
-- read path for tests: <iq type='get'><tok xmlns='jabber:iq:fcmutc'/></iq> with no "to" is answered
-- with the push token stored for the asking account (<tok>token</tok>, empty when none)

if is_user_host then
	module:hook("iq-get/self/jabber:iq:fcmutc:tok", function(event)
		local user = users[event.origin.username];
		event.origin.send(st.reply(event.stanza):tag("tok", { xmlns = "jabber:iq:fcmutc" }):text(user and user.token or ""));
		return true;
	end);
end
