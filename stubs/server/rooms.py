"""The stand-in chat server's chat rooms (part of stubs/server/chatserver.py, whose router calls it).

Multi-user chat (XEP-0045, a subset) at conference.<domain>; a room is room@conference.<domain>,
an occupant room@conference.<domain>/nick.
- Room list and search: disco#items to conference.<domain>, paged with a result set (XEP-0059),
  and narrowed by an optional form (name: a word of the room name; nonempty: 1 hides empty rooms):
    <iq type="get" to="conference.D"><query xmlns="http://jabber.org/protocol/disco#items">
      <set xmlns="http://jabber.org/protocol/rsm"><max>10</max><index>0</index></set>
      <x xmlns="jabber:x:data" type="submit"><field var="name"><value>lob</value></field>...</x>
    </query></iq>
  The result lists the public rooms by name, each item with its occupants, limit and whether it
  has a password: <item jid="lobby@conference.D" name="lobby" users="2" max="30" locked="1"/>,
  then <set><first index="0"/><count>total</count></set>.
- Join: presence to room/nick with <x xmlns="http://jabber.org/protocol/muc"><password/></x>. A
  room that does not exist is made by the join: the joiner owns it, it is locked to others and
  kept in memory only until its owner sets it up (below); the owner's own presence carries the
  status codes 110 and 201. Otherwise the joiner gets the occupants' presence, the others get
  his, and his own comes last with status 110. Refused: a banned user (forbidden), a wrong or
  missing password (not-authorized), a full room (service-unavailable), a room still being set up
  (item-not-found, but for those its owner invited). Leave: presence unavailable to room/nick.
  A room that is not set up goes when its last occupant leaves.
- Set up (muc#owner): <iq type="set"><query xmlns="http://jabber.org/protocol/muc#owner"><x
  xmlns="jabber:x:data" type="submit"> with muc#roomconfig_roomsecret (a password, or none) is
  answered with <query xmlns="...muc#owner"/>; the room is then public and kept in rooms.json. A
  user owns at most 5 such rooms: one more is refused with <error type="cancel" code="11">
  <not-allowed/>. <query xmlns="...muc#owner"><destroy/></query> ends the room (owner only).
- Messages: groupchat to the room goes to every occupant from room/nick (the sender too); chat to
  room/nick goes to that occupant only, from room/<sender's nick>.
- Invites (mediated): <message to="room"><x xmlns="http://jabber.org/protocol/muc#user"><invite
  to="bob@D"/></x></message> reaches bob from the room as <invite from="alice@D"/> (kept for him
  while he is offline); it lets him into a room that is not set up yet.
- Occupants: disco#items to the room: <item jid="room@conference.D/nick" name="nick"/>.
- Lists (muc#admin): a get with <item affiliation="owner|admin|member|outcast"/> or <item
  role="participant"/> lists <item affiliation= role= jid= nick=/>; a set with items changes them:
  role="none" by nick kicks (status 307), affiliation="outcast" bans (301), others set the
  affiliation (a member list set names every member). Moderators (owners and admins) kick; admins
  and owners change affiliations below owner; owners change owners. A set is answered with
  <query xmlns="...muc#admin"/>.
Data: rooms.json in the data folder: name -> {password, max, owner, owners, admins, members, bans}.
"""
import sys
import threading

NS_MUC = "http://jabber.org/protocol/muc"
NS_USER = NS_MUC + "#user"
NS_ADMIN = NS_MUC + "#admin"
NS_OWNER = NS_MUC + "#owner"
NS_ITEMS = "http://jabber.org/protocol/disco#items"
NS_RSM = "http://jabber.org/protocol/rsm"
NS_DATA = "jabber:x:data"
MAX_OWNED = 5
MAX_USERS = 30
ERRORS = {"not-authorized": ("auth", "401"), "forbidden": ("auth", "403"), "item-not-found": ("cancel", "404"),
          "not-acceptable": ("modify", "406"), "service-unavailable": ("wait", "503"),
          "bad-request": ("modify", "400"), "not-allowed": ("cancel", "405")}


class Room:
    def __init__(self, name, conf):
        self.name, self.conf = name, conf
        self.occupants = {}     # nick -> session
        self.invited = set()    # bare jids let into a room that is not set up yet

    @property
    def saved(self):
        return "owner" in self.conf

    def affiliation(self, user):
        c = self.conf
        if user == c.get("owner") or user in c.get("owners", []):
            return "owner"
        for kind, key in (("admin", "admins"), ("member", "members"), ("outcast", "bans")):
            if user in c.get(key, []):
                return kind
        return "none"

    def role(self, user):
        return "moderator" if self.affiliation(user) in ("owner", "admin") else "participant"

    def nick_of(self, session):
        for nick, s in self.occupants.items():
            if s is session:
                return nick
        return None


class Rooms:
    def __init__(self, router):
        m = sys.modules[type(router).__module__]
        self.Element, self.split_jid, self.bare_jid = m.Element, m.split_jid, m.bare_jid
        self.router, self.data = router, router.data
        self.service = "conference." + router.domain
        self.lock = threading.RLock()
        self.rooms = {name: Room(name, conf) for name, conf in self.data.load("rooms.json").items()}

    def save(self):
        self.data.save("rooms.json", {n: r.conf for n, r in self.rooms.items() if r.saved})

    def handles(self, e):
        return self.split_jid(e.get("to"))[1] == self.service

    def jid(self, room, nick=None):
        return room.name + "@" + self.service + ("/" + nick if nick else "")

    def error(self, s, e, condition, text=None):
        reply = e.copy(type="error", to=s.jid, from_=e.get("to"))
        if e.name == "presence":
            reply.children = [self.Element("x", {"xmlns": NS_MUC})]
        kind, code = ERRORS[condition]
        error = reply.add("error", {"type": kind, "code": code})
        error.add(condition, {"xmlns": "urn:ietf:params:xml:ns:xmpp-stanzas"})
        if text:
            error.add("text", {"xmlns": "urn:ietf:params:xml:ns:xmpp-stanzas"}, text)
        s.send(reply)

    def stanza(self, s, e):
        with self.lock:
            getattr(self, e.name)(s, e)

    def gone(self, s):
        """A session ends: it leaves every room it is in."""
        with self.lock:
            for room in list(self.rooms.values()):
                nick = room.nick_of(s)
                if nick:
                    self.leave(room, nick)

    # presence: join, leave
    def presence(self, s, e):
        name, _, nick = self.split_jid(e.get("to"))
        kind = e.get("type", "available")
        room = self.rooms.get(name)
        if kind == "unavailable":
            if room and room.occupants.get(nick) is s:
                self.leave(room, nick)
            return
        if kind != "available" or not name or not nick:
            return
        if room is not None and room.nick_of(s) is not None:
            return self.send_self(room, s, room.nick_of(s), [])
        x = e.child("x", NS_MUC)
        password = x.child("password") if x is not None else None
        password = password.text if password is not None else ""
        codes = []
        if room is None:
            room = self.rooms[name] = Room(name, {"creator": s.user})
            codes = ["201"]
        elif room.affiliation(s.user) == "outcast":
            return self.error(s, e, "forbidden", "You are banned from this chat room.")
        elif room.conf.get("password") and password != room.conf["password"]:
            return self.error(s, e, "not-authorized", "Wrong password for this chat room.")
        elif len(room.occupants) >= room.conf.get("max", MAX_USERS):
            return self.error(s, e, "service-unavailable", "This chat room is full.")
        elif not room.saved and s.user != room.conf.get("creator") and s.bare not in room.invited:
            return self.error(s, e, "item-not-found", "This chat room is being set up.")
        if nick in room.occupants:
            return self.error(s, e, "not-acceptable", "That nickname is in use in this chat room.")
        for other, t in room.occupants.items():
            s.send(self.occupant_presence(room, other, t, s)[0])
        room.occupants[nick] = s
        for other, t in room.occupants.items():
            if t is not s:
                t.send(self.occupant_presence(room, nick, s, t)[0])
        self.send_self(room, s, nick, codes)

    def item_of(self, room, session, parent):
        user = session.user
        affiliation = "owner" if user == room.conf.get("creator") else room.affiliation(user)
        role = "moderator" if affiliation in ("owner", "admin") else "participant"
        return parent.add("item", {"affiliation": affiliation, "role": role, "jid": session.jid})

    def occupant_presence(self, room, nick, session, to, kind=None):
        p = self.Element("presence", {"from": self.jid(room, nick), "to": to.jid})
        if kind:
            p.attrs["type"] = kind
        x = p.add("x", {"xmlns": NS_USER})
        self.item_of(room, session, x)
        return p, x

    def send_self(self, room, s, nick, codes):
        p, x = self.occupant_presence(room, nick, s, s)
        for code in ["110"] + codes:
            x.add("status", {"code": code})
        s.send(p)

    def leave(self, room, nick, code=None):
        session = room.occupants.pop(nick)
        for t in [session] + list(room.occupants.values()):
            p, x = self.occupant_presence(room, nick, session, t, "unavailable")
            x.children[0].attrs["role"] = "none"
            if t is session:
                x.add("status", {"code": "110"})
            if code:
                x.add("status", {"code": code})
            t.send(p)
        if not room.occupants and not room.saved:
            del self.rooms[room.name]

    # messages: to the room, to an occupant, invites
    def message(self, s, e):
        name, _, nick = self.split_jid(e.get("to"))
        room = self.rooms.get(name)
        if e.get("type") == "error":
            return
        if room is None:
            return self.error(s, e, "item-not-found")
        invite = e.child("x", NS_USER)
        invite = invite.child("invite") if invite is not None else None
        own = room.nick_of(s)
        if invite is not None:
            return self.invite(s, e, room, invite)
        if own is None:
            return self.error(s, e, "not-acceptable", "You are not in this chat room.")
        if nick:
            target = room.occupants.get(nick)
            if target is None:
                return self.error(s, e, "item-not-found")
            return target.send(e.copy(from_=self.jid(room, own), to=target.jid))
        for t in room.occupants.values():
            t.send(e.copy(type="groupchat", from_=self.jid(room, own), to=t.jid))

    def invite(self, s, e, room, invite):
        to = self.bare_jid(invite.get("to"))
        user = self.router.account(to)
        if user is None:
            return self.error(s, e, "item-not-found")
        room.invited.add(to)
        m = self.Element("message", {"from": self.jid(room), "to": to})
        x = m.add("x", {"xmlns": NS_USER})
        x.add("invite", {"from": s.bare}).children = list(invite.children)
        if room.conf.get("password"):
            x.add("password", text=room.conf["password"])
        targets = self.router.online(user)
        for t in targets:
            t.send(m)
        if not targets:
            self.data.store_offline(user, str(m))

    # iq: list, occupants, set-up, lists
    def iq(self, s, e):
        kind, query = e.get("type"), (e.children[0] if e.children else None)
        if kind not in ("get", "set") or query is None:
            return
        name = self.split_jid(e.get("to"))[0]
        ns = query.get("xmlns")
        reply = self.Element("iq", {"type": "result", "id": e.get("id", ""), "to": s.jid, "from": e.get("to")})
        if not name and kind == "get" and ns == NS_ITEMS:
            return s.send(self.room_list(query, reply))
        room = self.rooms.get(name)
        if room is None:
            return self.error(s, e, "item-not-found")
        if kind == "get" and ns == NS_ITEMS:
            q = reply.add("query", {"xmlns": NS_ITEMS})
            for nick in sorted(room.occupants):
                q.add("item", {"jid": self.jid(room, nick), "name": nick})
            return s.send(reply)
        if ns == NS_OWNER and kind == "set":
            return self.owner(s, e, room, query, reply)
        if ns == NS_ADMIN:
            return self.admin(s, e, room, kind, query, reply)
        self.error(s, e, "service-unavailable")

    def room_list(self, query, reply):
        fields = {}
        form = query.child("x", NS_DATA)
        for f in (form.children if form is not None else []):
            value = f.child("value")
            fields[f.get("var")] = value.text if value is not None else ""
        word = fields.get("name", "").lower()
        rooms = [r for n, r in sorted(self.rooms.items()) if r.saved and word in n.lower()
                 and (fields.get("nonempty") != "1" or r.occupants)]
        rsm = query.child("set", NS_RSM)
        index, most = 0, len(rooms)
        if rsm is not None:
            index = int(rsm.child("index").text) if rsm.child("index") is not None else 0
            most = int(rsm.child("max").text) if rsm.child("max") is not None else most
        q = reply.add("query", {"xmlns": NS_ITEMS})
        for r in rooms[index:index + most]:
            q.add("item", {"jid": self.jid(r), "name": r.name, "users": str(len(r.occupants)),
                           "max": str(r.conf.get("max", MAX_USERS)), "locked": "1" if r.conf.get("password") else "0"})
        page = q.add("set", {"xmlns": NS_RSM})
        page.add("first", {"index": str(index)})
        page.add("count", text=str(len(rooms)))
        return reply

    def owner(self, s, e, room, query, reply):
        if room.affiliation(s.user) != "owner" and s.user != room.conf.get("creator"):
            return self.error(s, e, "forbidden")
        if query.child("destroy") is not None:
            for nick in list(room.occupants):
                self.leave(room, nick)
            self.rooms.pop(room.name, None)
            self.save()
            return s.send(reply)
        form = query.child("x", NS_DATA)
        fields = {}
        for f in (form.children if form is not None else []):
            value = f.child("value")
            fields[f.get("var")] = value.text if value is not None else ""
        if not room.saved:
            owned = [r for r in self.rooms.values() if r.saved and r.conf["owner"] == s.user]
            if len(owned) >= MAX_OWNED:
                reply = e.copy(type="error", to=s.jid, from_=e.get("to"))
                error = reply.add("error", {"type": "cancel", "code": "11"})
                error.add("not-allowed", {"xmlns": "urn:ietf:params:xml:ns:xmpp-stanzas"})
                error.add("text", {"xmlns": "urn:ietf:params:xml:ns:xmpp-stanzas"},
                          "You can create up to %d chat rooms." % MAX_OWNED)
                return s.send(reply)
            room.conf = {"owner": room.conf["creator"], "owners": [], "admins": [], "members": [], "bans": [],
                         "max": MAX_USERS, "password": ""}
        if "muc#roomconfig_roomsecret" in fields:
            room.conf["password"] = fields["muc#roomconfig_roomsecret"]
        self.save()
        reply.add("query", {"xmlns": NS_OWNER})
        s.send(reply)

    LISTS = {"owner": "owners", "admin": "admins", "member": "members", "outcast": "bans"}

    def admin(self, s, e, room, kind, query, reply):
        items = [i for i in query.children if i.name == "item"]
        mine = room.affiliation(s.user) if room.saved else "owner"
        if kind == "get":
            q = reply.add("query", {"xmlns": NS_ADMIN})
            for item in items[:1]:
                if item.get("role"):
                    for nick, t in sorted(room.occupants.items()):
                        if room.role(t.user) == item.get("role"):
                            q.add("item", {"role": item.get("role"), "nick": nick, "jid": t.bare})
                elif item.get("affiliation") in self.LISTS:
                    key = self.LISTS[item.get("affiliation")]
                    users = ([room.conf.get("owner")] if key == "owners" else []) + room.conf.get(key, [])
                    for user in users:
                        q.add("item", {"affiliation": item.get("affiliation"),
                                       "jid": user + "@" + self.router.domain, "nick": user})
            return s.send(reply)
        if not room.saved:
            return self.error(s, e, "not-allowed")
        members = [i.get("jid") for i in items if i.get("affiliation") == "member"]
        if items and len(members) == len(items) or not items:
            if mine not in ("owner", "admin"):
                return self.error(s, e, "forbidden")
            room.conf["members"] = [self.split_jid(j)[0] for j in members]
        for item in items:
            if item.get("role") == "none":
                target = item.get("nick")
                if mine not in ("owner", "admin") or target not in room.occupants:
                    return self.error(s, e, "forbidden" if target in room.occupants else "item-not-found")
                if room.affiliation(room.occupants[target].user) == "owner":
                    return self.error(s, e, "not-allowed")
                self.leave(room, target, code="307")
            elif item.get("affiliation") and item.get("affiliation") != "member":
                user = self.split_jid(item.get("jid"))[0]
                new = item.get("affiliation")
                if mine not in ("owner", "admin") or (mine != "owner" and "owner" in (new, room.affiliation(user))):
                    return self.error(s, e, "forbidden")
                if user == room.conf["owner"]:
                    return self.error(s, e, "not-allowed")
                for key in self.LISTS.values():
                    if user in room.conf.setdefault(key, []):
                        room.conf[key].remove(user)
                if new in self.LISTS:
                    room.conf[self.LISTS[new]].append(user)
                for nick, t in list(room.occupants.items()):
                    if t.user == user:
                        if new == "outcast":
                            self.leave(room, nick, code="301")
                        else:
                            for o in room.occupants.values():
                                o.send(self.occupant_presence(room, nick, t, o)[0])
        self.save()
        reply.add("query", {"xmlns": NS_ADMIN})
        s.send(reply)
