"""The stand-in chat server's account services (part of stubs/server/chatserver.py, whose router
calls iq() first for every iq a signed-in client sends).

Kept per user in accounts.json of the data folder (user -> {"gateways": {network: {"username",
"password"}}, "phone": {"number", "country"}, "email", "profile": {key: value}}):
- Accounts of other networks, one gateway host per network on the server's domain
  (<network>.<domain>, networks: GATEWAYS), registered as in XEP-0077 (jabber:iq:register):
    get  -> <query><registered/><username>u</username><password/></query> when registered,
            <query><instructions/><username/><password/></query> when not
    set <username/><password/> -> <query/> (the registration is kept; empty fields: not-acceptable)
    set <remove/>              -> <query/> (item-not-found when there is none)
  The gateways themselves: disco#items (XEP-0030) to the domain, with the client's brand as the
  node, lists <item jid="<network>.<domain>" node="<network>.<brand>"/> for each network.
- Phone number and country: <query xmlns="urn:xmpp:chatapp:phone"> get -> <number/>, <country
  name="label">code</country>; set with <number/> and <country/> (a code of COUNTRIES, or empty
  to clear) -> the same, as now kept. Another user's number: conflict.
- E-mail: <query xmlns="urn:xmpp:chatapp:email"> get -> <email>address</email>; set with
  <email/> -> an empty <query/>.
- Name choices (the country list): <query xmlns="urn:xmpp:chatapp:countries" filter="ALL"/> get
  -> <country code="US">United States</country>... (filter: the first letters of the name, or ALL).
- Profile: <query xmlns="urn:xmpp:chatapp:profile"> get (to a user's bare JID, or none for one's
  own) -> one child a field (nickname, status, birth_dayofmonth, birth_month, birth_year, gender,
  country, region, locality); set (one's own) with those children -> the fields kept, echoed.
- Linked contacts: private storage (XEP-0049, jabber:iq:private) of metacontacts (XEP-0209,
  <storage xmlns="storage:metacontacts"><meta jid= tag= order=/>...</storage>): set replaces the
  user's kept set, get answers it.
Every result carries its query, as the client drops results without a payload; errors carry the
request's payload back (RFC 6120 8.3).
"""
import json
import os
import threading

NS_REGISTER = "jabber:iq:register"
NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items"
NS_PHONE = "urn:xmpp:chatapp:phone"
NS_EMAIL = "urn:xmpp:chatapp:email"
NS_COUNTRIES = "urn:xmpp:chatapp:countries"
NS_PROFILE = "urn:xmpp:chatapp:profile"
NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas"
NS_PRIVATE = "jabber:iq:private"
NS_METACONTACTS = "storage:metacontacts"
GATEWAYS = ("live", "skype", "yahoo", "fb", "gtalk", "twitter")
PROFILE_FIELDS = ("nickname", "status", "birth_dayofmonth", "birth_month", "birth_year", "gender",
                  "country", "region", "locality")
COUNTRIES = (("AR", "Argentina"), ("AU", "Australia"), ("AT", "Austria"), ("BE", "Belgium"),
             ("BR", "Brazil"), ("CA", "Canada"), ("CN", "China"), ("DK", "Denmark"),
             ("EG", "Egypt"), ("FI", "Finland"), ("FR", "France"), ("DE", "Germany"),
             ("GR", "Greece"), ("IN", "India"), ("ID", "Indonesia"), ("IE", "Ireland"),
             ("IT", "Italy"), ("JP", "Japan"), ("MX", "Mexico"), ("NL", "Netherlands"),
             ("NG", "Nigeria"), ("NO", "Norway"), ("PL", "Poland"), ("PT", "Portugal"),
             ("RU", "Russia"), ("ZA", "South Africa"), ("ES", "Spain"), ("SE", "Sweden"),
             ("CH", "Switzerland"), ("TR", "Turkey"), ("GB", "United Kingdom"),
             ("US", "United States"))
ERRORS = {"bad-request": ("modify", "400"), "not-acceptable": ("modify", "406"),
          "item-not-found": ("cancel", "404"), "conflict": ("cancel", "409"),
          "forbidden": ("auth", "403")}
LOCK = threading.Lock()


def iq(router, s, e):
    """Answers e (an iq from session s, its from set) when it is one of these services; False
    when it is not, so that the router goes on with it."""
    kind, to = e.get("type"), (e.get("to") or "").lower()
    payload = e.children[0] if e.children else None
    if kind not in ("get", "set") or payload is None:
        return False
    ns, domain = payload.get("xmlns"), router.domain
    if to.endswith("." + domain) and to[:-len(domain) - 1] in GATEWAYS:
        if ns != NS_REGISTER:
            return False
        s.send(register(router, s, e, to[:-len(domain) - 1], kind, payload))
        return True
    own = to in ("", domain, s.bare)
    if ns == NS_PROFILE and (own or kind == "get" and router.account(to)):
        s.send(profile(router, s, e, kind, payload, s.user if own else router.account(to)))
    elif not own:
        return False
    elif ns == NS_DISCO_ITEMS and kind == "get" and payload.get("node"):
        reply = result(e, s, payload)
        for network in GATEWAYS:
            reply.children[0].add("item", {"jid": network + "." + domain,
                                           "node": network + "." + payload.get("node")})
        s.send(reply)
    elif ns == NS_PHONE:
        s.send(phone(router, s, e, kind, payload))
    elif ns == NS_EMAIL:
        s.send(email(router, s, e, kind, payload))
    elif ns == NS_PRIVATE and payload.child("storage", NS_METACONTACTS) is not None:
        s.send(metacontacts(router, s, e, kind, payload))
    elif ns == NS_COUNTRIES and kind == "get":
        reply = result(e, s, payload)
        name = (payload.get("filter") or "ALL").lower()
        for code, label in COUNTRIES:
            if name == "all" or label.lower().startswith(name):
                reply.children[0].add("country", {"code": code}, label)
        s.send(reply)
    else:
        return False
    return True


def register(router, s, e, network, kind, query):
    with LOCK:
        accounts = load(router)
        gateways = accounts.setdefault(s.user, {}).setdefault("gateways", {})
        kept = gateways.get(network)
        if kind == "get":
            reply = result(e, s, query)
            if kept:
                reply.children[0].add("registered")
                reply.children[0].add("username", text=kept["username"])
            else:
                reply.children[0].add("instructions", text="Enter your user name and password.")
                reply.children[0].add("username")
            reply.children[0].add("password")
            return reply
        if query.child("remove") is not None:
            if not kept:
                return error(e, "item-not-found")
            del gateways[network]
        else:
            user, password = text(query, "username"), text(query, "password")
            if not user or not password:
                return error(e, "not-acceptable")
            gateways[network] = {"username": user, "password": password}
        save(router, accounts)
    return result(e, s, query)


def phone(router, s, e, kind, query):
    with LOCK:
        accounts = load(router)
        kept = accounts.setdefault(s.user, {}).setdefault("phone", {"number": "", "country": ""})
        if kind == "set":
            number, country = text(query, "number"), text(query, "country")
            if country and country not in dict(COUNTRIES):
                return error(e, "bad-request")
            digits = "".join(c for c in number if c.isdigit())
            for user, other in accounts.items():
                theirs = "".join(c for c in other.get("phone", {}).get("number", "") if c.isdigit())
                if digits and user != s.user and theirs == digits:
                    return error(e, "conflict")
            kept["number"], kept["country"] = number, country if number else ""
            save(router, accounts)
    reply = result(e, s, query)
    reply.children[0].add("number", text=kept["number"])
    reply.children[0].add("country", {"name": dict(COUNTRIES).get(kept["country"], "")}, kept["country"])
    return reply


def email(router, s, e, kind, query):
    with LOCK:
        accounts = load(router)
        user = accounts.setdefault(s.user, {})
        reply = result(e, s, query)
        if kind == "get":
            reply.children[0].add("email", text=user.get("email", ""))
            return reply
        user["email"] = text(query, "email")
        save(router, accounts)
    return reply


def metacontacts(router, s, e, kind, query):
    with LOCK:
        accounts = load(router)
        user = accounts.setdefault(s.user, {})
        if kind == "set":
            user["metacontacts"] = [dict(c.attrs) for c in query.child("storage").children if c.name == "meta"]
            save(router, accounts)
    reply = result(e, s, query)
    storage = reply.children[0].add("storage", {"xmlns": NS_METACONTACTS})
    for meta in user.get("metacontacts", []):
        storage.add("meta", meta)
    return reply


def profile(router, s, e, kind, query, user):
    with LOCK:
        accounts = load(router)
        fields = accounts.setdefault(user, {}).setdefault("profile", {})
        if kind == "set":
            for c in query.children:
                if c.name in PROFILE_FIELDS:
                    fields[c.name] = c.text.strip()
            save(router, accounts)
    reply = result(e, s, query)
    for name in PROFILE_FIELDS:
        if fields.get(name):
            reply.children[0].add(name, text=fields[name])
    return reply


def text(element, name):
    c = element.child(name)
    return c.text.strip() if c is not None else ""


def result(e, s, query):
    """The result to e, with an empty copy of its query."""
    reply = type(e)("iq", {"type": "result", "id": e.get("id", ""), "to": s.jid})
    if e.get("to"):
        reply.attrs["from"] = e.get("to")
    reply.add(query.name, {k: v for k, v in query.attrs.items()})
    return reply


def error(e, condition):
    reply = e.copy(type="error", to=e.get("from"), from_=e.get("to"))
    kind, code = ERRORS[condition]
    reply.add("error", {"type": kind, "code": code}).add(condition, {"xmlns": NS_STANZAS})
    return reply


def load(router):
    path = os.path.join(router.data.folder, "accounts.json")
    if not os.path.exists(path):
        return {}
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def save(router, accounts):
    path = os.path.join(router.data.folder, "accounts.json")
    with open(path + ".tmp", "w", encoding="utf-8") as f:
        json.dump(accounts, f, indent=1, sort_keys=True)
    os.replace(path + ".tmp", path)
