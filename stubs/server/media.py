"""The stand-in chat server's ad and map services (part of stubs/server/chatserver.py, which calls it).

- Splash ads, GET http://mobileads.<domain>/splash.html?...&t=1 (text) or &t=0 (image): an ad
  service is not rebuilt; the answer is the data folder's fixed house ad, ads/text.xml or
  ads/image.xml, in the <response> form the client's parser reads (a missing file: 404, no ad).
  The image ad's <img> names http://mobileads.<domain>/house.png: a plain w x h picture (default 192).
- Map, GET http://services.<domain>/map/?lt=&lg=&a=&w=&h=&z=: a PNG of the asked size: a grid
  that moves with the position and zoom (256-pixel world tiles of zoom z, lines every 32 pixels),
  the accuracy circle and a marker at the position in the middle.
"""
import math
import os
import struct
import zlib
from urllib.parse import parse_qs, urlsplit


def serve(handler, folder):
    """Answers a GET of the BaseHTTPRequestHandler if it is for an ad or a map; False otherwise."""
    url = urlsplit(handler.path)
    host = (url.hostname or handler.headers.get("Host", "").split(":")[0]).lower()
    query = {k: v[0] for k, v in parse_qs(url.query).items()}
    if host.startswith("mobileads.") and url.path == "/splash.html":
        name = os.path.join(folder, "ads", "text.xml" if query.get("t") == "1" else "image.xml")
        if not os.path.isfile(name):
            handler.reply(404, b"no ad")
            return True
        with open(name, "rb") as f:
            handler.reply(200, f.read(), "text/xml; charset=utf-8")
        return True
    if host.startswith("mobileads.") and url.path == "/house.png":
        size = number(query, "w", 192, 8, 400)
        handler.reply(200, house_ad(size), "image/png")
        return True
    if host.startswith("services.") and url.path.rstrip("/") == "/map":
        try:
            lat, lon = float(query["lt"]), float(query["lg"])
        except (KeyError, ValueError):
            handler.reply(400, b"bad position")
            return True
        accuracy = float(query.get("a") or 0)
        width, height = number(query, "w", 176, 8, 1000), number(query, "h", 160, 8, 1000)
        zoom = number(query, "z", 10, 1, 17)
        handler.reply(200, map_png(lat, lon, accuracy, width, height, zoom), "image/png")
        return True
    return False


def number(query, name, default, low, high):
    try:
        return max(low, min(int(query.get(name, default)), high))
    except ValueError:
        return default


def map_png(lat, lon, accuracy, width, height, zoom):
    """The map picture: land colour, grid lines fixed to the world, accuracy circle, marker."""
    world = 256 * 2 ** zoom
    lat = max(-85.0, min(lat, 85.0))
    px = (lon + 180.0) / 360.0 * world
    py = (1 - math.log(math.tan(math.radians(lat)) + 1 / math.cos(math.radians(lat))) / math.pi) / 2 * world
    left, top = px - width / 2, py - height / 2
    metres = 156543.03 * math.cos(math.radians(lat)) / 2 ** zoom  # metres a pixel
    radius = accuracy / metres if accuracy > 0 else 0
    cx, cy = width // 2, height // 2
    rows = []
    for y in range(height):
        row = bytearray()
        for x in range(width):
            colour = (236, 232, 220)
            if int(left + x) % 32 == 0 or int(top + y) % 32 == 0:
                colour = (190, 190, 200)
            d = math.hypot(x - cx, y - cy)
            if radius and d <= radius:
                colour = (colour[0] * 3 // 4, colour[1] * 3 // 4 + 20, 255)
            if d <= 5 or (abs(x - cx) <= 1 and abs(y - cy) <= 10) or (abs(y - cy) <= 1 and abs(x - cx) <= 10):
                colour = (220, 30, 30)
            row += bytes(colour)
        rows.append(row)
    return png(width, height, rows)


def house_ad(size):
    """The house ad's picture: a blue square with a white speech bubble."""
    rows = []
    for y in range(size):
        row = bytearray()
        for x in range(size):
            inside = (x - size / 2) ** 2 / (size * 0.35) ** 2 + (y - size * 0.45) ** 2 / (size * 0.25) ** 2 <= 1
            tail = size * 0.3 <= x <= size * 0.4 and size * 0.6 <= y <= size * 0.8 - (x - size * 0.3)
            row += bytes((255, 255, 255) if inside or tail else (0, 120, 220))
        rows.append(row)
    return png(size, size, rows)


def png(width, height, rows, grayscale=False):
    """An RGB (or grayscale) PNG, 8 bits a channel, no filter, of the rows of pixel bytes."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 0 if grayscale else 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(b"\0" + bytes(r) for r in rows))) + chunk(b"IEND", b""))
