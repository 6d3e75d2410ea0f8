#!/usr/bin/env python3
"""Stand-in for the chat client's servers, for development and tests, on this machine only.

It is not the product's server. It serves, from its own data folder (stubs/server/data):
- the HTTP services that the client calls, as an HTTP proxy: the client's JVM runs with
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<http port>, so every request keeps the client's
  own host names and arrives here; requests are told apart by path:
    .../1.9.5/               language list   <li c="N"><l n="English" i="en" t="LTR"/>...</li>
    .../1.9.5/<code>[.gz]    language pack   2-byte big-endian length, 1 xor byte, the data
Run: python3 stubs/server/chatserver.py [--http-port 8080] [--data DIR]
"""
import argparse
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


class Data:
    """The server's own data: language packs (data/lang/<code>.txt, listed in data/lang/index.txt)."""

    def __init__(self, folder):
        self.folder = folder
        self.lock = threading.Lock()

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


def frame_pack(data):
    """The envelope that the client checks: 2-byte big-endian length, 1 xor byte, the data."""
    if len(data) > 0xFFFF:
        raise ValueError("language pack over 65535 bytes")
    check = 0
    for b in data:
        check ^= b
    return bytes([len(data) >> 8, len(data) & 0xFF, check]) + data


def xml_escape(text):
    return (text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace('"', "&quot;"))


class HttpServices(BaseHTTPRequestHandler):
    data = None  # set by main

    def log_message(self, fmt, *args):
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
        self.reply(404, b"not found")

    def language(self, name):
        if name == "":
            items = "".join('<l n="%s" i="%s" t="%s"/>' % (xml_escape(n), xml_escape(c), xml_escape(d))
                            for c, n, d in self.data.languages())
            body = ('<li c="%d">%s</li>' % (len(self.data.languages()), items)).encode("utf-8")
            return self.reply(200, body, "text/xml; charset=utf-8")
        code = name[:-3] if name.endswith(".gz") else name
        pack = self.data.language_pack(code)
        if pack is None:
            return self.reply(404, b"no such language")
        self.reply(200, frame_pack(pack), "application/octet-stream")


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--http-port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(HERE, "data"))
    args = parser.parse_args()
    HttpServices.data = Data(args.data)
    http = ThreadingHTTPServer(("127.0.0.1", args.http_port), HttpServices)
    sys.stderr.write("chatserver: HTTP services on 127.0.0.1:%d\n" % args.http_port)
    http.serve_forever()


if __name__ == "__main__":
    main()
