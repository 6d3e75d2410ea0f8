#!/usr/bin/env python3
"""Stand-in for the chat client's servers, for development and tests, on this machine only.

It is not the product's server: a small program of our own (Python 3 standard library only),
listening on 127.0.0.1 only, that does the work from its own data folder (stubs/server/data):
- The chat server: the XMPP dialect the client speaks (RFC 6120/6121, a subset), over a TCP
  socket (--xmpp-port) and over HTTP polling (BOSH, XEP-0124/0206: POST of <body/> documents to
  .../http-bind/ on the HTTP port). SASL PLAIN (and DIGEST-MD5, RFC 2831, when --mechanisms names
  it), resource bind, session, roster get/set and pushes, presence broadcast and probes,
  subscriptions that change both rosters, messages between signed-in clients, offline messages
  delivered at the next initial presence, the server's delivery mark for a chat message with an
  id (<message id=".."><on-sender-server/></message> back to its sender, as the client reads it),
  ping both ways (urn:xmpp:ping), version and time; at each sign-in (initial presence) the text of
  notice.txt, when the data folder has one, as a message from the server's domain.
  Data: accounts.txt (`user;password` lines, read at each sign-in), rosters.json and offline.json
  (written by the server as the rosters and the stored messages change).
- The HTTP services that the client calls, as an HTTP proxy: the client's JVM runs with
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<http port>, so every request keeps the client's
  own host names and arrives here; requests are told apart by path:
    .../1.9.5/               language list   <li c="N"><l n="English" i="en" t="LTR">en</l>...</li>
    .../1.9.5/<code>[.gz]    language pack   2-byte big-endian length, 1 xor byte, the data
    .../http-bind/           the chat server over HTTP polling (POST)
    /init?w=&h=&f=png        a captcha: a PNG of random digits, its id in the Session-Id header
                             (captchas.txt: `session;text` lines, written as they are issued)
    /register                POST of `key=value` lines (s, un, pw, c...): creates the account in
                             accounts.txt; replies OK or `400`/`403` (wrong captcha)/`408` (unknown
                             captcha session)/`409` (name taken) in the body, with status 200
    .../retrievePasswordSMS.php?phonenumber=   phones.txt (`number;user` lines) -> the password
                             SMS, written to sms.txt (`number;text`); `<result>` or `<error>`
    .../vm_latest_version.php  the version in version.txt (`major.minor.build;url`), as
                             <version><major/><minor/><build/><descriptive_url/></version>;
                             404 when there is no version.txt
Run: python3 stubs/server/chatserver.py [--http-port 8080] [--xmpp-port 5222]
     [--domain chatapp.example] [--mechanisms PLAIN,DIGEST-MD5] [--ping-interval 60] [--data DIR] [-v]
"""
import argparse
import base64
import hashlib
import itertools
import json
import os
import secrets
import socket
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.parsers import expat

import accounts
import files
import media
import phonebook
import web
import rooms

HERE = os.path.dirname(os.path.abspath(__file__))
NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl"
NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind"
NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session"
NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas"
NS_STREAMS = "urn:ietf:params:xml:ns:xmpp-streams"
NS_STREAM = "http://etherx.jabber.org/streams"
NS_ROSTER = "jabber:iq:roster"
NS_PING = "urn:xmpp:ping"
NS_BOSH = "http://jabber.org/protocol/httpbind"
NS_XBOSH = "urn:xmpp:xbosh"
SERVER_NAME, SERVER_VERSION = "chatserver stand-in", "0.1"
VERBOSE = False


def log(text):
    sys.stderr.write(text + "\n")


# ---------------------------------------------------------------- XML

def xml_escape(text):
    return (text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace('"', "&quot;"))


class Element:
    """An XML element as the stream carries it: no namespace processing, xmlns stays an attribute.
    Written with double quotes and single spaces, the form the client's own parser reads."""

    def __init__(self, name, attrs=None, text=""):
        self.name, self.attrs, self.children, self.text = name, dict(attrs or {}), [], text

    def get(self, key, default=None):
        return self.attrs.get(key, default)

    def child(self, name, xmlns=None):
        for c in self.children:
            if c.name == name and (xmlns is None or c.get("xmlns") == xmlns):
                return c
        return None

    def add(self, name, attrs=None, text=""):
        c = Element(name, attrs, text)
        self.children.append(c)
        return c

    def copy(self, **attrs):
        """A shallow copy with some attributes replaced (None removes one)."""
        e = Element(self.name, self.attrs, self.text)
        e.children = list(self.children)
        for k, v in attrs.items():
            k = k.rstrip("_")
            if v is None:
                e.attrs.pop(k, None)
            else:
                e.attrs[k] = v
        return e

    def __str__(self):
        head = "<" + self.name + "".join(' %s="%s"' % (k, xml_escape(v)) for k, v in self.attrs.items())
        if not self.children and not self.text:
            return head + "/>"
        return (head + ">" + xml_escape(self.text).replace("&quot;", '"')
                + "".join(str(c) for c in self.children) + "</" + self.name + ">")


class XmlStream:
    """Reads one XMPP stream incrementally with expat: the header, then each top-level element
    whole. restart() (after SASL success) starts a new parser after the current element."""

    def __init__(self, on_header, on_element, on_end):
        self.on_header, self.on_element, self.on_end = on_header, on_element, on_end
        self.new_parser()

    def new_parser(self):
        p = expat.ParserCreate()
        p.buffer_text = True
        p.StartElementHandler, p.EndElementHandler = self.start, self.end
        p.CharacterDataHandler = self.chars
        self.parser, self.stack, self.consumed = p, [], 0
        self.restart_wanted, self.restart_at = False, None

    def restart(self):
        self.restart_wanted = True

    def feed(self, data):
        self.chunk, self.base = data, self.consumed
        try:
            self.parser.Parse(data, False)
        except expat.ExpatError:
            if self.restart_at is None:
                raise
        self.consumed += len(data)
        if self.restart_at is not None:
            rest = data[self.restart_at:]
            self.new_parser()
            if rest.strip():
                self.feed(rest)

    def start(self, name, attrs):
        if self.restart_at is not None:
            return
        if not self.stack:
            self.stack.append(None)
            self.on_header(attrs)
            return
        e = Element(name, attrs)
        if self.stack[-1] is not None:
            self.stack[-1].children.append(e)
        self.stack.append(e)

    def end(self, name):
        if self.restart_at is not None or not self.stack:
            return
        e = self.stack.pop()
        if e is None:
            self.on_end()
        elif len(self.stack) == 1:
            self.on_element(e)
            if self.restart_wanted:
                at = max(self.parser.CurrentByteIndex - self.base, 0)
                self.restart_at = self.chunk.find(b">", at) + 1 or len(self.chunk)

    def chars(self, text):
        if self.restart_at is None and len(self.stack) > 1:
            self.stack[-1].text += text


def parse_document(data):
    """One whole XML document (a BOSH <body/>) into an Element."""
    found = []
    s = XmlStream(lambda attrs: found.append(Element("", attrs)), lambda e: found[0].children.append(e),
                  lambda: None)
    s.feed(data)
    s.parser.Parse(b"", True)
    return found[0]


def split_jid(jid):
    """(node, domain, resource) of a JID; node and domain lower case."""
    jid = jid or ""
    bare, _, resource = jid.partition("/")
    node, _, domain = bare.rpartition("@")
    return node.lower(), domain.lower(), resource


def bare_jid(jid):
    node, domain, _ = split_jid(jid)
    return node + "@" + domain if node else domain


ERRORS = {"bad-request": ("modify", "400"), "not-authorized": ("auth", "401"),
          "item-not-found": ("cancel", "404"), "remote-server-not-found": ("cancel", "404"),
          "not-allowed": ("cancel", "405"), "service-unavailable": ("cancel", "503")}


def error_reply(stanza, condition):
    """The stanza sent back as an error (RFC 6120 8.3), with its payload and the legacy code."""
    reply = stanza.copy(type="error", to=stanza.get("from"), from_=stanza.get("to"))
    kind, code = ERRORS[condition]
    reply.add("error", {"type": kind, "code": code}).add(condition, {"xmlns": NS_STANZAS})
    return reply


def stamp_now():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


# ---------------------------------------------------------------- data

class Data:
    """The server's own data: accounts, rosters, offline messages, language packs, captchas,
    phone numbers and the latest version."""

    def __init__(self, folder):
        self.folder = folder
        self.lock = threading.Lock()
        self.captchas = {}                          # session id -> text, until answered
        self.rosters = self.load("rosters.json")    # user -> {"items": {bare: item}, "pending_in": [bare]}
        self.offline = self.load("offline.json")    # user -> [stanza text]

    def load(self, name):
        path = os.path.join(self.folder, name)
        if not os.path.exists(path):
            return {}
        with open(path, encoding="utf-8") as f:
            return json.load(f)

    def save(self, name, value):
        path = os.path.join(self.folder, name)
        with self.lock:
            with open(path + ".tmp", "w", encoding="utf-8") as f:
                json.dump(value, f, indent=1, sort_keys=True)
            os.replace(path + ".tmp", path)

    def password(self, user):
        """The account's password from accounts.txt (`user;password` lines), or None."""
        with open(os.path.join(self.folder, "accounts.txt"), encoding="utf-8") as f:
            for line in f:
                line = line.rstrip("\r\n")
                if line and not line.startswith("#") and ";" in line:
                    name, password = line.split(";", 1)
                    if name.strip().lower() == user.lower():
                        return password
        return None

    def roster(self, user):
        return self.rosters.setdefault(user, {"items": {}, "pending_in": []})

    def save_rosters(self):
        self.save("rosters.json", self.rosters)

    def store_offline(self, user, text):
        self.offline.setdefault(user, []).append(text)
        self.save("offline.json", self.offline)

    def take_offline(self, user):
        messages = self.offline.pop(user, [])
        if messages:
            self.save("offline.json", self.offline)
        return messages

    def languages(self):
        """[(code, name, direction)] from lang/index.txt, lines code;name;direction."""
        result = []
        with open(os.path.join(self.folder, "lang", "index.txt"), encoding="utf-8") as f:
            for line in f:
                line = line.strip()
                if line and not line.startswith("#"):
                    code, name, direction = line.split(";")
                    result.append((code, name, direction))
        return result

    def language_pack(self, code):
        """The pack's data as the client stores it (UTF-8 `id=text` lines), or None."""
        if code not in [c for c, _, _ in self.languages()]:
            return None
        with open(os.path.join(self.folder, "lang", code + ".txt"), "rb") as f:
            return f.read()

    def notice(self):
        """The text of notice.txt, which the server sends from its domain at each sign-in; None when
        there is no such file."""
        path = os.path.join(self.folder, "notice.txt")
        if not os.path.exists(path):
            return None
        with open(path, encoding="utf-8") as f:
            return f.read().strip()

    def lines(self, name):
        """The fields of each `a;b` line of a data file; [] when there is no such file."""
        path = os.path.join(self.folder, name)
        if not os.path.exists(path):
            return []
        with open(path, encoding="utf-8") as f:
            return [line.strip().split(";") for line in f if line.strip() and not line.startswith("#")]

    def append(self, name, line):
        """Adds a line to a data file; the caller holds the lock."""
        path = os.path.join(self.folder, name)
        with open(path, "a+", encoding="utf-8") as f:
            f.seek(0)
            text = f.read()
            f.write(("\n" if text and not text.endswith("\n") else "") + line + "\n")

    def register(self, sid, answer, user, password):
        """A new account (a `user;password` line in accounts.txt) when the answer is the text of
        captcha sid: the reply the client reads, OK or an error code and its reason."""
        with self.lock:
            expected = self.captchas.get(sid)
            if expected is None:
                return "408 captcha session unknown or over"
            if expected != answer.lower():
                del self.captchas[sid]    # the client asks for a new one
                return "403 wrong captcha"
            if self.password(user) is not None:
                return "409 user name taken"    # the client keeps its captcha for another name
            del self.captchas[sid]
            self.append("accounts.txt", user.lower() + ";" + password)
        log("account created: %s" % user.lower())
        return "OK"

    def new_captcha(self):
        """(session id, text) of a new captcha of five digits, also written to captchas.txt."""
        sid, text = secrets.token_hex(8), "".join(secrets.choice("0123456789") for _ in range(5))
        with self.lock:
            self.captchas[sid] = text
            self.append("captchas.txt", sid + ";" + text)
        return sid, text

    def phone_owner(self, number):
        """The user whose number this is in phones.txt (`number;user` lines), or None."""
        digits = "".join(c for c in number if c.isdigit())
        for fields in self.lines("phones.txt"):
            if len(fields) == 2 and digits and "".join(c for c in fields[0] if c.isdigit()) == digits:
                return fields[1].strip()
        return None

    def send_sms(self, number, text):
        """The stand-in's SMS gateway: the message goes to sms.txt."""
        with self.lock:
            self.append("sms.txt", number + ";" + text)

    def latest_version(self):
        """([major, minor, build], url) from version.txt, a `1.9.5;url` line."""
        fields = self.lines("version.txt")[0]
        return fields[0].strip().split("."), fields[1].strip() if len(fields) > 1 else ""


# ---------------------------------------------------------------- sessions

class Session:
    """One client's XMPP stream, whatever carries it: SASL, bind, session, then stanzas to the router."""

    def __init__(self, server):
        self.server, self.router, self.domain = server, server.router, server.domain
        self.stream_id = secrets.token_hex(8)
        self.user = self.resource = self.digest = None
        self.bound = self.available = self.invisible = self.closed = False
        self.presence, self.priority, self.directed = None, 0, set()
        self.last_active, self.ping_id, self.ping_sent = time.time(), None, 0

    @property
    def bare(self):
        return self.user + "@" + self.domain

    @property
    def jid(self):
        return self.bare + "/" + self.resource

    def write(self, text):
        raise NotImplementedError

    def send(self, element):
        if VERBOSE:
            log("out %s: %s" % (self.stream_id, element))
        self.write(str(element))

    def features(self):
        f = Element("stream:features")
        if self.user is None:
            m = f.add("mechanisms", {"xmlns": NS_SASL})
            for name in self.server.mechanisms:
                m.add("mechanism", text=name)
        else:
            f.add("bind", {"xmlns": NS_BIND})
            f.add("session", {"xmlns": NS_SESSION})
        return f

    def stream_error(self, condition):
        e = Element("stream:error")
        e.add(condition, {"xmlns": NS_STREAMS})
        self.send(e)
        self.end_stream()
        self.close()

    def close(self):
        if not self.closed:
            self.closed = True
            self.router.remove(self)
            self.disconnect()

    def on_element(self, e):
        self.last_active = time.time()
        if VERBOSE:
            log("in  %s: %s" % (self.stream_id, e))
        if self.user is None:
            if e.get("xmlns") == NS_SASL and e.name in ("auth", "response", "abort"):
                self.sasl(e)
            else:
                self.stream_error("not-authorized")
        elif e.name not in ("iq", "message", "presence"):
            self.stream_error("unsupported-stanza-type")
        elif not self.bound:
            self.bind(e)
        else:
            self.router.stanza(self, e)

    # SASL (RFC 6120 6): PLAIN (RFC 4616) and DIGEST-MD5 (RFC 2831)
    def sasl(self, e):
        if e.name == "abort":
            self.digest = None
            return self.sasl_failure("aborted")
        if e.name == "auth":
            mechanism = e.get("mechanism", "")
            if mechanism not in self.server.mechanisms:
                return self.sasl_failure("invalid-mechanism")
            if mechanism == "PLAIN":
                try:
                    _authzid, user, password = base64.b64decode(e.text.strip()).decode("utf-8").split("\0")
                except ValueError:
                    return self.sasl_failure("malformed-request")
                return self.sasl_check(user, password == self.server.data.password(user))
            self.digest = {"nonce": secrets.token_hex(16)}
            return self.sasl_challenge('realm="%s",nonce="%s",qop="auth",charset=utf-8,algorithm=md5-sess'
                                       % (self.domain, self.digest["nonce"]))
        if self.digest is None:
            return self.sasl_failure("malformed-request")
        if "rspauth" in self.digest:
            self.digest = None
            return self.sasl_check(self.digest_user, True)
        try:
            fields = parse_digest(base64.b64decode(e.text.strip()).decode("utf-8"))
        except ValueError:
            self.digest = None
            return self.sasl_failure("malformed-request")
        user = fields.get("username", "")
        password = self.server.data.password(user)
        if (fields.get("nonce") != self.digest["nonce"] or fields.get("digest-uri") != "xmpp/" + self.domain
                or password is None or fields.get("response") != digest_response(fields, password, "AUTHENTICATE")):
            self.digest = None
            return self.sasl_check(user, False)
        self.digest["rspauth"], self.digest_user = digest_response(fields, password, ""), user
        self.sasl_challenge("rspauth=" + self.digest["rspauth"])

    def sasl_challenge(self, text):
        self.send(Element("challenge", {"xmlns": NS_SASL}, base64.b64encode(text.encode()).decode()))

    def sasl_failure(self, condition):
        f = Element("failure", {"xmlns": NS_SASL})
        f.add(condition)
        self.send(f)

    def sasl_check(self, user, ok):
        if not ok or not user:
            log("sign-in refused: %r" % user)
            return self.sasl_failure("not-authorized")
        self.user = user.lower()
        self.send(Element("success", {"xmlns": NS_SASL}))
        self.restarted()

    def restarted(self):
        """The client opens a new stream after SASL success; the transport gets ready for it."""

    def bind(self, e):
        payload = e.child("bind", NS_BIND) or e.child("session", NS_SESSION)
        if e.name != "iq" or e.get("type") != "set" or payload is None or payload.name != "bind":
            return self.send(error_reply(e, "not-authorized"))
        requested = payload.child("resource")
        self.resource = (requested.text.strip() if requested is not None else "") or "r" + secrets.token_hex(4)
        self.router.bind(self)
        self.bound = True
        log("signed in: %s" % self.jid)
        reply = Element("iq", {"type": "result", "id": e.get("id", "")})
        reply.add("bind", {"xmlns": NS_BIND}).add("jid", text=self.jid)
        self.send(reply)


def parse_digest(text):
    """The directives of a DIGEST-MD5 response: key=value or key="value", comma separated."""
    fields, i = {}, 0
    while i < len(text):
        eq = text.index("=", i)
        key = text[i:eq].strip().strip(",").strip()
        if text[eq + 1:eq + 2] == '"':
            end = text.index('"', eq + 2)
            while text[end - 1] == "\\":
                end = text.index('"', end + 1)
            value, i = text[eq + 2:end].replace('\\"', '"'), end + 1
        else:
            end = text.find(",", eq)
            end = len(text) if end < 0 else end
            value, i = text[eq + 1:end].strip(), end
        fields[key] = value
        i = text.find(",", i)
        i = len(text) if i < 0 else i + 1
    return fields


def digest_response(f, password, method):
    """RFC 2831 2.1.2.1: the response value (method AUTHENTICATE) or rspauth (method "")."""
    def h(s):
        return hashlib.md5(s).digest()

    def hexh(s):
        return hashlib.md5(s).hexdigest()
    a1 = h(("%s:%s:%s" % (f.get("username", ""), f.get("realm", ""), password)).encode("utf-8"))
    a1 += (":%s:%s" % (f.get("nonce", ""), f.get("cnonce", ""))).encode()
    if f.get("authzid"):
        a1 += (":" + f["authzid"]).encode("utf-8")
    a2 = (method + ":" + f.get("digest-uri", "")).encode()
    return hexh(("%s:%s:%s:%s:%s:%s" % (hexh(a1), f.get("nonce", ""), f.get("nc", ""), f.get("cnonce", ""),
                                         f.get("qop", "auth"), hexh(a2))).encode())


class TcpSession(Session):
    """A client on the TCP socket: the stream header both ways, restart on the same socket."""

    def __init__(self, server, sock):
        Session.__init__(self, server)
        self.sock, self.wlock = sock, threading.Lock()
        self.stream = XmlStream(self.on_header, self.on_element, self.on_end)

    def run(self):
        try:
            while not self.closed:
                data = self.sock.recv(4096)
                if not data:
                    break
                self.last_active = time.time()
                with self.router.lock:
                    self.stream.feed(data)
        except expat.ExpatError as e:
            log("stream %s: %s" % (self.stream_id, e))
            with self.router.lock:
                self.stream_error("not-well-formed")
        except OSError:
            pass
        finally:
            with self.router.lock:
                self.close()

    def write(self, text):
        with self.wlock:
            try:
                self.sock.sendall(text.encode("utf-8"))
            except OSError:
                pass

    def on_header(self, attrs):
        if self.user is not None:
            self.stream_id = secrets.token_hex(8)
        self.write('<?xml version="1.0"?><stream:stream xmlns="jabber:client" xmlns:stream="%s" id="%s" '
                   'from="%s" version="1.0" xml:lang="en">' % (NS_STREAM, self.stream_id, self.domain))
        if attrs.get("to", "").lower() != self.domain:
            return self.stream_error("host-unknown")
        self.send(self.features())

    def on_end(self):
        self.end_stream()
        self.close()

    def restarted(self):
        self.stream.restart()

    def end_stream(self):
        self.write("</stream:stream>")

    def disconnect(self):
        try:
            self.sock.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass
        self.sock.close()


class BoshSession(Session):
    """A client over HTTP polling (XEP-0124/0206): stanzas wait in `out` for the next request."""

    def __init__(self, server, wait, hold):
        Session.__init__(self, server)
        self.sid, self.wait, self.hold = secrets.token_hex(16), wait, hold
        self.rid, self.replies, self.generation, self.held = 0, {}, 0, 0
        self.out, self.terminated, self.cond = [], None, threading.Condition()

    def write(self, text):
        with self.cond:
            self.out.append(text)
            self.cond.notify_all()

    def send(self, element):
        if element.name in ("iq", "message", "presence") and "xmlns" not in element.attrs:
            element = element.copy(xmlns="jabber:client")
        Session.send(self, element)

    def end_stream(self):
        with self.cond:
            self.terminated = self.terminated or "remote-stream-error"
            self.cond.notify_all()

    def disconnect(self):
        with self.cond:
            self.terminated = self.terminated or ""
            self.cond.notify_all()
        self.server.bosh_sessions.pop(self.sid, None)


# ---------------------------------------------------------------- router

class Router:
    """The signed-in sessions and the rules that move stanzas between them (RFC 6121)."""

    def __init__(self, server):
        self.server, self.data, self.domain = server, server.data, server.domain
        self.lock = threading.RLock()
        self.sessions = {}   # user -> {resource: session}
        self.ids = itertools.count(1)
        self.rooms = rooms.Rooms(self)

    def account(self, bare):
        node, domain, _ = split_jid(bare)
        return node if node and domain == self.domain and self.data.password(node) is not None else None

    def bind(self, session):
        resources = self.sessions.setdefault(session.user, {})
        old = resources.get(session.resource)
        if old is not None:
            old.stream_error("conflict")
        resources[session.resource] = session

    def remove(self, session):
        if not session.bound:
            return
        self.rooms.gone(session)
        if session.available:
            self.broadcast(session, Element("presence", {"type": "unavailable"}))
        resources = self.sessions.get(session.user, {})
        if resources.get(session.resource) is session:
            del resources[session.resource]
        log("signed out: %s" % session.jid)

    def online(self, user, full=None):
        """The user's available sessions, or the one named by a full JID's resource."""
        resources = self.sessions.get(user, {})
        if full is not None and split_jid(full)[2]:
            s = resources.get(split_jid(full)[2])
            return [s] if s is not None else []
        return [s for s in resources.values() if s.available]

    def stanza(self, session, e):
        e = e.copy(from_=session.jid, xmlns=None)
        if self.rooms.handles(e):
            return self.rooms.stanza(session, e)
        getattr(self, e.name)(session, e)

    # iq
    def iq(self, s, e):
        to, kind, payload = e.get("to"), e.get("type"), (e.children[0] if e.children else None)
        if kind not in ("get", "set", "result", "error") or (kind in ("get", "set") and payload is None):
            return s.send(error_reply(e, "bad-request"))
        if accounts.iq(self, s, e):
            return
        if kind == "get" and payload.name == "vCard" and to and "/" not in to and self.account(to):
            return files.vcard(self, s, e)
        if to is None or to.lower() in (self.domain, s.bare):
            if kind in ("result", "error"):
                if s.ping_id is not None and e.get("id") == s.ping_id:
                    s.ping_id = None
                return
            return self.server_iq(s, e, kind, payload, payload.get("xmlns"))
        node, domain, resource = split_jid(to)
        if domain != self.domain:
            return s.send(error_reply(e, "remote-server-not-found"))
        targets = self.online(node, to) if resource else sorted(self.online(node), key=lambda t: -t.priority)
        if targets:
            targets[0].send(e)
        elif kind in ("get", "set"):
            s.send(error_reply(e, "service-unavailable"))

    def server_iq(self, s, e, kind, payload, ns):
        reply = Element("iq", {"type": "result", "id": e.get("id", ""), "to": s.jid})
        if e.get("to"):
            reply.attrs["from"] = e.get("to")
        if ns == NS_ROSTER and payload.name == "query":
            if kind == "get":
                query = reply.add("query", {"xmlns": NS_ROSTER})
                for jid, item in sorted(self.data.roster(s.user)["items"].items()):
                    query.children.append(roster_item(jid, item))
                return s.send(reply)
            return self.roster_set(s, e, payload, reply)
        if kind == "get" and ns == NS_PING:
            return s.send(reply)
        if kind == "get" and ns == "jabber:iq:version":
            query = reply.add("query", {"xmlns": ns})
            query.add("name", text=SERVER_NAME)
            query.add("version", text=SERVER_VERSION)
            query.add("os", text=sys.platform)
            return s.send(reply)
        if kind == "get" and ns == "jabber:iq:time":
            query = reply.add("query", {"xmlns": ns})
            query.add("utc", text=time.strftime("%Y%m%dT%H:%M:%S", time.gmtime()))
            query.add("tz", text=time.strftime("%Z"))
            query.add("display", text=time.strftime("%a %b %d %H:%M:%S %Y"))
            return s.send(reply)
        if kind == "get" and ns == "urn:xmpp:time":
            offset = -time.altzone if time.daylight and time.localtime().tm_isdst else -time.timezone
            t = reply.add("time", {"xmlns": ns})
            t.add("tzo", text="%s%02d:%02d" % ("-" if offset < 0 else "+", abs(offset) // 3600, abs(offset) % 3600 // 60))
            t.add("utc", text=stamp_now())
            return s.send(reply)
        if kind == "set" and ns == NS_SESSION:
            return s.send(reply)
        if kind == "set" and payload.name == "pb":
            for answer in phonebook.sync(e, self.data.folder):
                s.send(answer)
            return
        if kind == "set" and payload.name in ("chunk", "finish"):
            return files.upload(self, s, e, payload, reply)
        s.send(error_reply(e, "service-unavailable"))

    def roster_set(self, s, e, query, reply):
        items = [c for c in query.children if c.name == "item"]
        jid = bare_jid(items[0].get("jid")) if len(items) == 1 else ""
        if not jid or "@" not in jid or jid == s.bare:
            return s.send(error_reply(e, "bad-request"))
        item = items[0]
        roster = self.data.roster(s.user)["items"]
        if item.get("subscription") == "remove":
            if jid in roster:
                if roster[jid]["subscription"] in ("to", "both") or roster[jid].get("ask"):
                    self.presence(s, Element("presence", {"type": "unsubscribe", "to": jid, "from": s.jid}))
                if roster[jid]["subscription"] in ("from", "both"):
                    self.presence(s, Element("presence", {"type": "unsubscribed", "to": jid, "from": s.jid}))
                del roster[jid]
                self.data.save_rosters()
                self.push(s.user, jid, None)
                # the contact loses us too: the client's remove means leaving both rosters
                other = split_jid(jid)[0]
                if self.account(jid) and s.bare in self.data.roster(other)["items"]:
                    del self.data.roster(other)["items"][s.bare]
                    self.data.save_rosters()
                    self.push(other, s.bare, None)
            return s.send(reply)
        entry = roster.setdefault(jid, {"subscription": "none", "ask": False, "name": "", "groups": []})
        entry["name"] = item.get("name", "")
        entry["groups"] = [g.text.strip() for g in item.children if g.name == "group" and g.text.strip()]
        self.data.save_rosters()
        self.push(s.user, jid, entry)
        s.send(reply)

    def push(self, user, jid, item):
        """A roster push (RFC 6121 2.1.6) of one item to each of the user's signed-in resources."""
        for s in list(self.sessions.get(user, {}).values()):
            iq = Element("iq", {"type": "set", "id": "push%d" % next(self.ids), "to": s.jid})
            iq.add("query", {"xmlns": NS_ROSTER}).children.append(roster_item(jid, item))
            s.send(iq)

    # message
    def message(self, s, e):
        to, kind = e.get("to") or s.bare, e.get("type", "normal")
        node, domain, resource = split_jid(to)
        if domain != self.domain:
            return s.send(error_reply(e, "remote-server-not-found")) if kind != "error" else None
        if not node or self.account(to) is None:
            return s.send(error_reply(e, "service-unavailable")) if kind != "error" else None
        if kind == "chat" and e.get("id") and e.child("body") is not None:
            mark = Element("message", {"id": e.get("id"), "from": self.domain, "to": s.jid})
            mark.add("on-sender-server")
            s.send(mark)
        targets = self.online(node, to) if resource else []
        if not targets:
            targets = [t for t in self.online(node) if t.priority >= 0]
        if targets:
            for t in targets:
                t.send(e)
        elif kind in ("normal", "chat") and e.child("body") is not None:
            stored = e.copy()
            stored.add("delay", {"xmlns": "urn:xmpp:delay", "from": self.domain, "stamp": stamp_now()})
            stored.add("x", {"xmlns": "jabber:x:delay", "from": self.domain,
                             "stamp": time.strftime("%Y%m%dT%H:%M:%S", time.gmtime())})
            self.data.store_offline(node, str(stored))
        elif kind == "groupchat":
            s.send(error_reply(e, "service-unavailable"))

    # presence
    def presence(self, s, e):
        kind, to = e.get("type", "available"), e.get("to")
        if kind in ("subscribe", "subscribed", "unsubscribe", "unsubscribed"):
            contact = bare_jid(to)
            if self.account(contact) is None or contact == s.bare:
                if kind == "subscribe":
                    s.send(Element("presence", {"type": "unsubscribed", "from": contact, "to": s.bare}))
                return
            return getattr(self, kind)(s.user, s.bare, split_jid(contact)[0], contact)
        if kind == "probe":
            item = self.data.roster(s.user)["items"].get(bare_jid(to))
            if item and item["subscription"] in ("to", "both"):
                self.send_presences(split_jid(to)[0], s)
            return
        if to:
            node = split_jid(to)[0]
            targets = self.online(node, to) if self.account(to) else []
            for t in targets:
                t.send(e.copy(to=t.jid))
            if kind == "unavailable":
                s.directed.discard(bare_jid(to))
            elif kind != "error":
                s.directed.add(bare_jid(to))
            return
        initial = not s.available
        if kind == "unavailable":
            if s.available and not s.invisible:
                self.broadcast(s, e)
            s.available, s.presence = False, None
            return
        if kind not in ("available", "invisible"):
            return
        was_visible = s.available and not s.invisible
        priority = e.child("priority")
        try:
            s.priority = int(priority.text) if priority is not None else 0
        except ValueError:
            s.priority = 0
        s.available, s.invisible = True, kind == "invisible"
        s.presence = e.copy(type=None) if kind == "available" else None
        if kind == "available":
            self.broadcast(s, s.presence)
        elif was_visible:
            self.broadcast(s, Element("presence", {"type": "unavailable"}))
        if initial:
            for jid, item in self.data.roster(s.user)["items"].items():
                if item["subscription"] in ("to", "both") and self.account(jid):
                    self.send_presences(split_jid(jid)[0], s)
            for other in self.online(s.user):
                if other is not s and other.presence is not None:
                    s.send(other.presence.copy(from_=other.jid, to=s.jid))
            for text in self.data.take_offline(s.user):
                s.write(text)
            notice = self.data.notice()
            if notice:
                message = Element("message", {"from": self.domain, "to": s.jid})
                message.add("body", text=notice)
                s.send(message)
            for jid in self.data.roster(s.user)["pending_in"]:
                s.send(Element("presence", {"type": "subscribe", "from": jid, "to": s.bare}))

    def broadcast(self, s, presence):
        """The session's presence to the contacts subscribed to it, its other resources and
        those it sent directed presence to."""
        users = {split_jid(j)[0] for j, item in self.data.roster(s.user)["items"].items()
                 if item["subscription"] in ("from", "both")}
        users |= {split_jid(j)[0] for j in s.directed}
        users.add(s.user)
        for user in users:
            for t in self.online(user):
                if t is not s:
                    t.send(presence.copy(from_=s.jid, to=t.jid))
        if presence.get("type") == "unavailable":
            s.directed.clear()

    def send_presences(self, user, target):
        """The user's current presence, to one session (a probe's answer); unavailable when offline."""
        shown = [o for o in self.online(user) if o.presence is not None]
        for o in shown:
            target.send(o.presence.copy(from_=o.jid, to=target.jid))
        if not shown:
            target.send(Element("presence", {"type": "unavailable", "from": user + "@" + self.domain,
                                             "to": target.jid}))

    def deliver(self, user, presence):
        for t in self.online(user):
            t.send(presence.copy(to=t.jid))

    def change(self, user, jid, subscription=None, ask=None, create=False):
        """Changes one roster item's state and pushes it; returns whether it changed."""
        items = self.data.roster(user)["items"]
        if jid not in items and not create:
            return False
        before = dict(items.get(jid, {}))
        item = items.setdefault(jid, {"subscription": "none", "ask": False, "name": "", "groups": []})
        if subscription is not None:
            item["subscription"] = subscription.get(item["subscription"], item["subscription"])
        if ask is not None:
            item["ask"] = ask
        if item == before:
            return False
        self.data.save_rosters()
        self.push(user, jid, item)
        return True

    def pending(self, user, jid, add):
        pending = self.data.roster(user)["pending_in"]
        if add and jid not in pending:
            pending.append(jid)
        elif not add and jid in pending:
            pending.remove(jid)
        self.data.save_rosters()

    # subscriptions (RFC 6121 3): user asks contact, contact answers; both rosters change
    def subscribe(self, user, user_bare, contact, contact_bare):
        mine = self.data.roster(user)["items"].get(contact_bare)
        if mine and mine["subscription"] in ("to", "both"):
            return self.deliver(user, Element("presence", {"type": "subscribed", "from": contact_bare}))
        self.change(user, contact_bare, ask=True, create=True)
        theirs = self.data.roster(contact)["items"].get(user_bare)
        if theirs and theirs["subscription"] in ("from", "both"):
            return self.subscribed(contact, contact_bare, user, user_bare)
        self.pending(contact, user_bare, True)
        self.deliver(contact, Element("presence", {"type": "subscribe", "from": user_bare}))

    def subscribed(self, user, user_bare, contact, contact_bare):
        """user lets contact see its presence."""
        self.pending(user, contact_bare, False)
        self.change(user, contact_bare, {"none": "from", "to": "both"}, create=True)
        theirs = self.data.roster(contact)["items"].get(user_bare)
        if theirs and theirs.get("ask"):
            self.change(contact, user_bare, {"none": "to", "from": "both"}, ask=False)
            self.deliver(contact, Element("presence", {"type": "subscribed", "from": user_bare}))
            for t in self.online(contact):
                for o in self.online(user):
                    if o.presence is not None:
                        t.send(o.presence.copy(from_=o.jid, to=t.jid))

    def unsubscribe(self, user, user_bare, contact, contact_bare):
        """user stops seeing contact's presence."""
        self.change(user, contact_bare, {"to": "none", "both": "from"}, ask=False)
        self.pending(contact, user_bare, False)
        self.change(contact, user_bare, {"from": "none", "both": "to"})
        self.deliver(contact, Element("presence", {"type": "unsubscribe", "from": user_bare}))
        for o in self.online(contact):
            self.deliver(user, Element("presence", {"type": "unavailable", "from": o.jid}))

    def unsubscribed(self, user, user_bare, contact, contact_bare):
        """user refuses or ends contact's subscription to it."""
        self.pending(user, contact_bare, False)
        self.change(user, contact_bare, {"from": "none", "both": "to"})
        self.change(contact, user_bare, {"to": "none", "both": "from"}, ask=False)
        self.deliver(contact, Element("presence", {"type": "unsubscribed", "from": user_bare}))
        for o in self.online(user):
            self.deliver(contact, Element("presence", {"type": "unavailable", "from": o.jid}))

    def ping_loop(self, interval):
        """Pings each signed-in session that has sent nothing for `interval` seconds; logs those
        that leave it unanswered. Ends BOSH sessions whose client stopped polling."""
        while True:
            time.sleep(2)
            now = time.time()
            with self.lock:
                for s in [s for r in self.sessions.values() for s in r.values()]:
                    if interval and s.ping_id is not None and now - s.ping_sent > interval:
                        log("no answer to ping from %s" % s.jid)
                        s.ping_id = None
                    if interval and s.ping_id is None and now - s.last_active > interval:
                        s.ping_id, s.ping_sent = "ping%d" % next(self.ids), now
                        iq = Element("iq", {"type": "get", "id": s.ping_id, "from": self.domain, "to": s.jid})
                        iq.add("ping", {"xmlns": NS_PING})
                        s.send(iq)
                for s in list(self.server.bosh_sessions.values()):
                    if s.held == 0 and now - s.last_active > BOSH_INACTIVITY + s.wait:
                        log("HTTP polling session ended by inactivity: %s" % s.sid)
                        s.close()


def roster_item(jid, item):
    if item is None:
        return Element("item", {"jid": jid, "subscription": "remove"})
    e = Element("item", {"jid": jid, "subscription": item["subscription"]})
    if item.get("name"):
        e.attrs["name"] = item["name"]
    if item.get("ask"):
        e.attrs["ask"] = "subscribe"
    for g in item.get("groups", []):
        e.add("group", text=g)
    return e


# ---------------------------------------------------------------- HTTP

BOSH_INACTIVITY = 60


class HttpServices(BaseHTTPRequestHandler):
    server_state = None  # set by main

    def log_message(self, fmt, *args):
        if VERBOSE or not self.path.rstrip("/").endswith("/http-bind"):
            sys.stderr.write("http: " + (fmt % args) + "\n")

    def reply(self, status, body, content_type="text/plain; charset=utf-8", headers=()):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path
        marker = path.find("/1.9.5")
        if marker >= 0:
            rest = path[marker + 1:].split("/", 1)
            name = rest[1] if len(rest) > 1 else ""
            return self.language(name)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.netloc.startswith("files."):
            return files.download(self, path)
        if path == "/init":
            return self.captcha(query)
        if path.endswith("/retrievePasswordSMS.php"):
            return self.password_sms(query.get("phonenumber", ""))
        if path.endswith("/vm_latest_version.php"):
            return self.latest_version()
        if media.serve(self, self.server_state.data.folder):
            return
        if web.serve(self, self.server_state.data.folder, "GET"):
            return
        self.reply(404, b"not found")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length)
        if urlsplit(self.path).path.rstrip("/").endswith("/http-bind"):
            return self.bosh(body)
        if urlsplit(self.path).path == "/register":
            return self.register(body)
        if web.serve(self, self.server_state.data.folder, "POST", body):
            return
        self.reply(404, b"not found")

    def language(self, name):
        data = self.server_state.data
        if name == "":
            # each entry's text is the name of its pack's file
            items = "".join('<l n="%s" i="%s" t="%s">%s</l>' % (xml_escape(n), xml_escape(c), xml_escape(d), xml_escape(c))
                            for c, n, d in data.languages())
            body = ('<li c="%d">%s</li>' % (len(data.languages()), items)).encode("utf-8")
            return self.reply(200, body, "text/xml; charset=utf-8")
        code = name[:-3] if name.endswith(".gz") else name
        pack = data.language_pack(code)
        if pack is None:
            return self.reply(404, b"no such language")
        self.reply(200, frame_pack(pack), "application/octet-stream")

    def captcha(self, query):
        try:
            width, height = int(query.get("w", "120")), int(query.get("h", "50"))
        except ValueError:
            return self.reply(400, b"bad request")
        sid, text = self.server_state.data.new_captcha()
        self.reply(200, captcha_png(text, max(24, min(width, 400)), max(8, min(height, 300))), "image/png",
                   [("Session-Id", sid)])

    def register(self, body):
        """The client reads only the code in the body (none is success), whatever the status."""
        data = self.server_state.data
        fields = dict(line.split("=", 1) for line in body.decode("utf-8", "replace").splitlines() if "=" in line)
        user, password, answer = fields.get("un", "").strip(), fields.get("pw", ""), fields.get("c", "").strip()
        if not user or not password or ";" in user + password or not answer:
            return self.reply(200, b"400 bad request")
        self.reply(200, data.register(fields.get("s", ""), answer, user, password).encode("utf-8"))

    def password_sms(self, number):
        data = self.server_state.data
        user = data.phone_owner(number)
        password = data.password(user) if user else None
        if password is None:
            return self.reply(200, b"<error>unknown number</error>", "text/xml; charset=utf-8")
        data.send_sms(number, "Your user name: %s, your password: %s" % (user, password))
        self.reply(200, b"<result>sent</result>", "text/xml; charset=utf-8")

    def latest_version(self):
        if not self.server_state.data.lines("version.txt"):
            return self.reply(404, b"no version known")
        (major, minor, build), url = self.server_state.data.latest_version()
        body = ("<version><major>%s</major><minor>%s</minor><build>%s</build><descriptive_url>%s</descriptive_url>"
                "</version>" % (major, minor, build, xml_escape(url)))
        self.reply(200, body.encode("utf-8"), "text/xml; charset=utf-8")

    # the chat server over HTTP polling (XEP-0124 with XEP-0206)
    def bosh(self, raw):
        state = self.server_state
        try:
            body = parse_document(raw)
            rid = int(body.get("rid", ""))
        except (expat.ExpatError, ValueError, IndexError):
            return self.reply(400, b"bad request")
        if VERBOSE:
            log("http-bind in: %s" % raw.decode("utf-8", "replace"))
        sid = body.get("sid")
        if sid is None:
            return self.bosh_create(body, rid)
        s = state.bosh_sessions.get(sid)
        if s is None:
            return self.bosh_reply(Element("body", {"type": "terminate", "condition": "item-not-found"}))
        with s.cond:
            if rid in s.replies:
                return self.reply(200, s.replies[rid], "text/xml; charset=utf-8")
            if rid <= s.rid or rid > s.rid + s.hold + 1:
                s.terminated = "item-not-found"
            s.rid = rid
            s.generation += 1
            generation = s.generation
            s.cond.notify_all()
        s.last_active = time.time()
        with state.router.lock:
            if s.terminated is None:
                if body.get("xmpp:restart") == "true" and s.user is not None:
                    s.send(s.features())
                for e in body.children:
                    s.on_element(e)
                if body.get("type") == "terminate":
                    s.close()
        with s.cond:
            deadline = time.time() + s.wait
            s.held += 1
            while (not s.out and s.terminated is None and s.hold > 0 and s.generation == generation
                   and time.time() < deadline):
                s.cond.wait(deadline - time.time())
            s.held -= 1
            out, s.out = s.out, []
            terminated = s.terminated
        reply = Element("body")
        if terminated is not None:
            reply.attrs["type"] = "terminate"
            if terminated:
                reply.attrs["condition"] = terminated
            with state.router.lock:
                s.close()
        s.last_active = time.time()
        s.replies[rid] = self.bosh_reply(reply, "".join(out))
        for old in [r for r in s.replies if r < rid - s.hold - 1]:
            del s.replies[old]

    def bosh_create(self, body, rid):
        state = self.server_state
        if body.get("to", "").lower() != state.domain:
            return self.bosh_reply(Element("body", {"type": "terminate", "condition": "host-unknown"}))
        try:
            wait, hold = min(int(body.get("wait", "60")), 60), min(int(body.get("hold", "1")), 1)
        except ValueError:
            return self.reply(400, b"bad request")
        with state.router.lock:
            s = BoshSession(state, wait, hold)
            s.rid = rid
            state.bosh_sessions[s.sid] = s
            s.send(s.features())
            out, s.out = s.out, []
        reply = Element("body", {"sid": s.sid, "wait": str(wait), "hold": str(hold), "requests": str(hold + 1),
                                 "inactivity": str(BOSH_INACTIVITY), "polling": "2", "ver": "1.6",
                                 "from": state.domain, "authid": s.stream_id, "xmpp:version": "1.0"})
        s.replies[rid] = self.bosh_reply(reply, "".join(out))

    def bosh_reply(self, reply, content=""):
        reply.attrs.update({"xmlns": NS_BOSH, "xmlns:xmpp": NS_XBOSH, "xmlns:stream": NS_STREAM})
        text = str(reply)
        if content:
            text = text[:-2] + ">" + content + "</body>"
        if VERBOSE:
            log("http-bind out: %s" % text)
        data = text.encode("utf-8")
        self.reply(200, data, "text/xml; charset=utf-8")
        return data


def frame_pack(data):
    """The envelope that the client checks: 2-byte big-endian length, 1 xor byte, the data."""
    if len(data) > 0xFFFF:
        raise ValueError("language pack over 65535 bytes")
    check = 0
    for b in data:
        check ^= b
    return bytes([len(data) >> 8, len(data) & 0xFF, check]) + data


# digits 0-9 in a 3x5 bitmap font, rows top to bottom
DIGITS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
          "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111"]


def captcha_png(text, width, height):
    """The digits in dark grey on a speckled light background, each a little higher or lower."""
    scale = max(1, min(width // (4 * len(text) + 1), height // 7))
    rows = [bytearray(secrets.choice(b"\xc8\xdc\xf0") for _ in range(width)) for _ in range(height)]
    left, top = (width - (4 * len(text) - 1) * scale) // 2, (height - 5 * scale) // 2
    for i, digit in enumerate(text):
        shift = secrets.randbelow(scale + 1) - scale // 2
        for bit, on in enumerate(DIGITS[int(digit)]):
            if on == "1":
                x, y = left + (4 * i + bit % 3) * scale, top + shift + bit // 3 * scale
                for row in rows[max(0, y):y + scale]:
                    row[x:x + scale] = b"\x30" * scale
    return media.png(width, height, rows, grayscale=True)


class Server:
    """What the sessions share: data, domain, offered SASL mechanisms, router, HTTP-polling sessions."""

    def __init__(self, data, domain, mechanisms):
        self.data, self.domain, self.mechanisms = data, domain.lower(), mechanisms
        self.bosh_sessions = {}
        self.router = Router(self)

    def serve_socket(self, port):
        listener = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        listener.bind(("127.0.0.1", port))
        listener.listen(16)
        while True:
            sock, _ = listener.accept()
            threading.Thread(target=TcpSession(self, sock).run, daemon=True).start()


def main():
    global VERBOSE
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--http-port", type=int, default=8080)
    parser.add_argument("--xmpp-port", type=int, default=5222)
    parser.add_argument("--domain", default="chatapp.example")
    parser.add_argument("--mechanisms", default="PLAIN", help="SASL mechanisms offered, e.g. DIGEST-MD5,PLAIN")
    parser.add_argument("--ping-interval", type=int, default=60, help="seconds of silence before a ping; 0 none")
    parser.add_argument("--data", default=os.path.join(HERE, "data"))
    parser.add_argument("-v", "--verbose", action="store_true", help="log every stanza")
    args = parser.parse_args()
    VERBOSE = args.verbose
    mechanisms = [m.strip().upper() for m in args.mechanisms.split(",") if m.strip()]
    state = Server(Data(args.data), args.domain, mechanisms)
    HttpServices.server_state = state
    http = ThreadingHTTPServer(("127.0.0.1", args.http_port), HttpServices)
    http.daemon_threads = True
    threading.Thread(target=state.serve_socket, args=(args.xmpp_port,), daemon=True).start()
    threading.Thread(target=state.router.ping_loop, args=(args.ping_interval,), daemon=True).start()
    log("chatserver: HTTP services and HTTP polling on 127.0.0.1:%d, XMPP socket on 127.0.0.1:%d, domain %s"
        % (args.http_port, args.xmpp_port, state.domain))
    http.serve_forever()


if __name__ == "__main__":
    main()
