"""The stand-in chat server's phone book sync (part of stubs/server/chatserver.py, which calls it).

The client sends its whole phone book in an iq set, each entry under a local id of its own (l):
    <iq type="set" id="pb"><pb><e l="-1234"><n>Ann Lee</n><t>+15550100</t>...</e>...</pb></iq>
The server keeps it for the user in phonebook.json of its data folder (user -> {"next": the next
id, "entries": {local id: {"guid", "name", "numbers"}}}): an entry keeps its id while the client
sends it again, entries not sent any more are dropped. It answers with two results: the id it gave
each entry,
    <iq type="result"><pb><e l="-1234" g="1"/>...</pb></iq>
then the entries whose numbers belong to its users (phones.txt, `number;user` lines; numbers are
compared by their digits), the user's own number left out:
    <iq type="result"><phonebookroster><contact guid="1"><entry><jid>bob@domain</jid></entry>
    </contact>...</phonebookroster></iq>
An empty phone book gets an empty result only.
"""
import json
import os
import threading

LOCK = threading.Lock()


def digits(number):
    return "".join(c for c in number if c.isdigit())


def phone_users(folder):
    """{digits of a number: user} from phones.txt."""
    users = {}
    path = os.path.join(folder, "phones.txt")
    if os.path.exists(path):
        with open(path, encoding="utf-8") as f:
            for line in f:
                fields = line.strip().split(";")
                if len(fields) == 2 and not line.startswith("#") and digits(fields[0]):
                    users[digits(fields[0])] = fields[1].strip().lower()
    return users


def sync(request, folder):
    """The replies to a <pb> iq set (request, its from already set to the sender's full JID)."""
    Element = type(request)    # the server's own element class, whichever module loaded it
    jid = request.get("from", "")
    user, domain = jid.split("/")[0].split("@")
    user = user.lower()
    sent = [e for e in request.child("pb").children if e.name == "e" and e.get("l")]
    path = os.path.join(folder, "phonebook.json")
    with LOCK:
        books = {}
        if os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                books = json.load(f)
        book = books.setdefault(user, {"next": 1, "entries": {}})
        entries = {}
        for e in sent:
            kept = book["entries"].get(e.get("l"))
            if kept is None:
                kept = {"guid": book["next"]}
                book["next"] += 1
            kept["name"] = "".join(c.text for c in e.children if c.name == "n").strip()
            kept["numbers"] = [c.text.strip() for c in e.children if c.name == "t" and c.text.strip()]
            entries[e.get("l")] = kept
        book["entries"] = entries
        with open(path + ".tmp", "w", encoding="utf-8") as f:
            json.dump(books, f, indent=1, sort_keys=True)
        os.replace(path + ".tmp", path)

    def result():
        return Element("iq", {"type": "result", "id": request.get("id", ""), "to": jid})

    if not entries:
        return [result()]
    ids = result()
    pb = ids.add("pb")
    for local, kept in entries.items():
        pb.add("e", {"l": local, "g": str(kept["guid"])})
    members = result()
    roster = members.add("phonebookroster")
    users = phone_users(folder)
    for kept in entries.values():
        for number in kept["numbers"]:
            member = users.get(digits(number))
            if member and member != user:
                roster.add("contact", {"guid": str(kept["guid"])}).add("entry").add(
                    "jid", text=member + "@" + domain)
                break
    return [ids, members]
