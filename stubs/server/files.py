"""The stand-in chat server's file transfer and avatars (part of stubs/server/chatserver.py, whose
router and HTTP services call it).

Upload, store and forward: the client sends a file (or its avatar) to the server in chunks of
Base64 text, one iq set each, under a transfer id of its own (sid), each answered with an empty
result:
    <iq type="set" id="T.0"><chunk type="saf" sid="T" to="bob@D">BASE64</chunk></iq>
then ends the transfer, the file's name with it:
    <iq type="set" id="T.end"><finish type="saf" sid="T" name="notes.txt"/></iq>
A file ("saf") is kept in files/<sid>/<name> of the data folder and its recipient is told, as a
normal message from the sender (stored for him while he is offline), with the address to fetch it
from; the body says the same for a client that reads bodies only:
    <message type="normal" from="alice@D/r" to="bob@D" id="file-T"><body>notes.txt (20 bytes)
      http://files.D/T/notes.txt</body><file sid="T" name="notes.txt" size="20"
      url="http://files.D/T/notes.txt"/></message>
The address is served over HTTP (through the proxy setting, like the other services). An avatar
("avatar") becomes the sender's picture, kept in avatars/<user> of the data folder; anyone gets it
with a vCard request (XEP-0054) to the user's bare JID, which the server answers for him:
    <iq type="get" to="alice@D" id="v1"><vCard xmlns="vcard-temp"/></iq>
    <iq type="result" from="alice@D" id="v1"><vCard xmlns="vcard-temp"><PHOTO><TYPE>image/png</TYPE>
      <BINVAL>BASE64</BINVAL></PHOTO></vCard></iq>           (an empty vCard when he has none)
Refused: a chunk or finish without a usable sid or type (bad-request), a finish of a transfer
that sent no chunk (item-not-found), a file for someone who is not a user here
(item-not-found).
"""
import base64
import os
import re
import sys
import threading
from urllib.parse import quote, unquote

NS_VCARD = "vcard-temp"
LOCK = threading.Lock()
PARTS = {}   # (user, sid) -> {"type", "to", "data": bytearray}
SID = re.compile(r"^[A-Za-z0-9_.-]{1,64}$")


def server(router):
    """The chat server's module (its Element, error_reply and log)."""
    return sys.modules[type(router).__module__]


def upload(router, s, e, payload, reply):
    """A chunk or the finish of an upload (payload is <chunk> or <finish>); reply is its result."""
    m = server(router)
    error_reply, log = m.error_reply, m.log
    kind, sid = payload.get("type"), payload.get("sid", "")
    if kind not in ("saf", "avatar") or not SID.match(sid):
        return s.send(error_reply(e, "bad-request"))
    key = (s.user, sid)
    if payload.name == "chunk":
        try:
            data = base64.b64decode("".join(payload.text.split()), validate=True)
        except ValueError:
            return s.send(error_reply(e, "bad-request"))
        with LOCK:
            part = PARTS.setdefault(key, {"type": kind, "to": payload.get("to"), "data": bytearray()})
            part["data"] += data
        return s.send(reply)
    with LOCK:
        part = PARTS.pop(key, None)
    if part is None:
        return s.send(error_reply(e, "item-not-found"))
    if kind == "avatar":
        folder = os.path.join(router.data.folder, "avatars")
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, s.user), "wb") as f:
            f.write(bytes(part["data"]))
        log("avatar of %s: %d bytes" % (s.bare, len(part["data"])))
        return s.send(reply)
    to = part["to"] or ""
    if router.account(to) is None:
        return s.send(error_reply(e, "item-not-found"))
    name = os.path.basename(payload.get("name") or "file") or "file"
    folder = os.path.join(router.data.folder, "files", sid)
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, name), "wb") as f:
        f.write(bytes(part["data"]))
    s.send(reply)
    url = "http://files.%s/%s/%s" % (router.domain, sid, quote(name))
    size = len(part["data"])
    log("file from %s to %s: %s, %d bytes" % (s.bare, to, name, size))
    note = m.Element("message", {"type": "normal", "id": "file-" + sid, "from": s.jid, "to": to.split("/")[0]})
    note.add("body", text="%s (%d bytes) %s" % (name, size, url))
    note.add("file", {"sid": sid, "name": name, "size": str(size), "url": url})
    router.message(s, note)


def vcard(router, s, e):
    """The vCard of a user here, with his avatar as its photo; the server answers for him."""
    user = e.get("to").split("@")[0].lower()
    reply = server(router).Element("iq", {"type": "result", "id": e.get("id", ""), "from": e.get("to"), "to": s.jid})
    card = reply.add("vCard", {"xmlns": NS_VCARD})
    path = os.path.join(router.data.folder, "avatars", user)
    if os.path.exists(path):
        with open(path, "rb") as f:
            data = f.read()
        photo = card.add("PHOTO")
        photo.add("TYPE", text=image_type(data))
        photo.add("BINVAL", text=base64.b64encode(data).decode("ascii"))
    s.send(reply)


def image_type(data):
    if data.startswith(b"\x89PNG"):
        return "image/png"
    if data.startswith(b"GIF8"):
        return "image/gif"
    return "image/jpeg"


def download(handler, path):
    """GET http://files.<domain>/<sid>/<name>: the file as it was sent."""
    parts = [unquote(p) for p in path.strip("/").split("/")]
    if len(parts) != 2 or not SID.match(parts[0]) or parts[1] != os.path.basename(parts[1]):
        return handler.reply(404, b"not found")
    file = os.path.join(handler.server_state.data.folder, "files", parts[0], parts[1])
    if not os.path.isfile(file):
        return handler.reply(404, b"not found")
    with open(file, "rb") as f:
        body = f.read()
    handler.reply(200, body, "application/octet-stream",
                  [("Content-Disposition", 'attachment; filename="%s"' % parts[1])])
