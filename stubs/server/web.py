"""The stand-in chat server's web sites (part of stubs/server/chatserver.py, which calls it).

The client's in-app browser fetches pages through the JVM's HTTP proxy setting, so a request
arrives with the page's own URL (http://www.chatapp.example/page.html). A request that no other
service of the stand-in takes is served from the data folder's web/<host>/<path> files (a folder
gives its index.html); a host with no folder there is not ours (None: the caller answers 404).
- .html pages as text/html; images and other files by their extension; a file that is not a
  page or an image (web/<host>/files/...) comes as a download, its name in Content-Disposition.
- .../echo (GET with a query, or POST of application/x-www-form-urlencoded fields): a page that
  lists the fields it was sent, with the method, so a form's sending can be checked.
- A missing file gets a 404 page.
"""
import html
import mimetypes
import os
from urllib.parse import parse_qsl, unquote, urlsplit

TYPES = {".html": "text/html; charset=utf-8", ".htm": "text/html; charset=utf-8", ".png": "image/png",
         ".txt": "text/plain; charset=utf-8"}


def serve(handler, folder, method, body=b""):
    """Answers the request of the BaseHTTPRequestHandler from folder/web; False when the host has no site."""
    url = urlsplit(handler.path)
    host = (url.hostname or handler.headers.get("Host", "").split(":")[0]).lower()
    site = os.path.join(folder, "web", host)
    if not host or not os.path.isdir(site):
        return False
    path = unquote(url.path)
    if path.endswith("/echo"):
        fields = parse_qsl(url.query if method == "GET" else body.decode("utf-8", "replace"), keep_blank_values=True)
        return page(handler, 200, "Sent", "<h2>Sent by %s</h2><ul>%s</ul><p><a href=\"/\">Home</a></p>" % (
            method, "".join("<li>%s = %s</li>" % (html.escape(k), html.escape(v)) for k, v in fields)))
    file = os.path.normpath(os.path.join(site, path.lstrip("/")))
    if file != site and not file.startswith(site + os.sep):
        return page(handler, 403, "Forbidden", "<p>Forbidden</p>")
    if os.path.isdir(file):
        file = os.path.join(file, "index.html")
    if not os.path.isfile(file):
        return page(handler, 404, "Not found", "<p>No page at %s</p>" % html.escape(path))
    with open(file, "rb") as f:
        data = f.read()
    extension = os.path.splitext(file)[1].lower()
    kind = TYPES.get(extension) or mimetypes.guess_type(file)[0] or "application/octet-stream"
    headers = []
    if os.sep + "files" + os.sep in file[len(site):]:
        kind = "application/octet-stream"
        headers.append(("Content-Disposition", "attachment; filename=\"%s\"" % os.path.basename(file)))
    handler.reply(200, data, kind, headers)
    return True


def page(handler, status, title, content):
    text = "<html><head><title>%s</title></head><body>%s</body></html>" % (title, content)
    handler.reply(status, text.encode("utf-8"), "text/html; charset=utf-8")
    return True
