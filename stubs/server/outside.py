"""Stand-in for the outside servers the app calls (everything but the app's own web service), run by server.py.

Data in data/outside/ (the working copy under req.data_dir/outside/ is what is read and written).

- ws.colissimo.fr /pointretrait-ws-cxf/PointRetraitServiceWS/2.0/findRDVPointRetraitAcheminement
  ?accountNumber&password&zipCode&city&countryCode&shippingDate: relay-point search. Takes the points of
  relais.json in the postcode's department (FR only), sorts them by distance from the town of that postcode (or
  city, else the middle of the points found) and answers up to 10 as XML listePointRetraitAcheminement entries.
  No match, a missing account or a bad postcode: the same XML with an errorCode and no entry.
- api.cedemo.com (video API, videos.json):
  POST /get_token (grant_type=client_credentials, client_id, client_secret): an XML access_token for a known
  client, 401 otherwise. Tokens are kept in tokens.json for an hour.
  GET /video/search?search_mode=playlist|ean|sku&search_filter=..&access_token=..&device_id=..: the matching
  videos as XML Video elements (404 when none, 401 on a bad token).
  GET /video/get?video_id=..&access_token=..: the video's media (two qualities, static.example/videos/<id>.mp4)
  each followed by its Logging tracking URLs.
  GET /video/track?video_id=..&event=..: appends the event to video_tracking.log, answers 200.
- static.example: /images/fidelite/<programme>.json the loyalty-programme files; any other /images/*.jpg|png a
  small solid-colour PNG whose colour comes from the path; /videos/*.mp4 a few bytes of MP4 header.
- logs.example /app/logs/writeLogs.php?event=..: appends the query to app_logs.log, answers 200.
- ws.shop.example /remote/payment/ and /remote/payment_for_testing_purposes/?param=..: the payment page, a billing
  service, so it ALWAYS refuses: a 302 to https://ws.retailer.example/error_payment.php?return_code&paylinetoken&
  message&cmdid (the order id read from the encrypted param), or to error_loading.php if the param can't be read.
  Nothing here ever leads to success.php; only test code may simulate a paid result.
- ws.retailer.example error_payment.php / error_loading.php, www.shop.example, www.boutique.example,
  www.store.example, 3vum.adj.st: a tiny HTML page titled with the page's name.
"""
import base64
import binascii
import hashlib
import json
import math
import os
import secrets
import struct
import subprocess
import sys
import time
import urllib.parse
import zlib
from xml.sax.saxutils import escape

CRYPT_KEY = "37d7b147c870781deb6e8935038c4656"  # AldalioDatas.CRYPT_KEY, the payment param's AES key
TOKEN_LIFE = 3600
PAGES = {"": "Accueil", "contacts": "Contacts", "cgv": "Conditions générales de vente", "faq": "FAQ",
         "pegi": "PEGI", "vie-privee": "Vie privée", "garanties-produits": "Garanties produits",
         "forgotpassword": "Mot de passe oublié", "create": "Créer un compte", "index.php": "Corporate",
         "projet.php": "Notre projet", "error_payment.php": "Paiement refusé",
         "error_loading.php": "Erreur de chargement"}


def handle(req):
    h, p = req.host, req.path
    if h == "ws.colissimo.fr" and p.endswith("/findRDVPointRetraitAcheminement"):
        return relay_points(req)
    if h == "api.cedemo.com":
        return {"/get_token": get_token, "/video/search": video_search, "/video/get": video_get,
                "/video/track": video_track}.get(p, lambda r: None)(req)
    if h == "static.example":
        return static_file(req)
    if h == "logs.example" and p == "/app/logs/writeLogs.php":
        if not req.query.get("event"):
            return 400, "text/plain", b"event missing"
        append(req, "app_logs.log", json.dumps(req.query, ensure_ascii=False, sort_keys=True))
        return 200, "text/plain", b"OK"
    if h == "ws.shop.example" and p.rstrip("/") in ("/remote/payment", "/remote/payment_for_testing_purposes"):
        return payment(req)
    if h == "ws.retailer.example" and p.endswith(("error_payment.php", "error_loading.php")):
        return page(req, req.query.get("message", ""))
    if h in ("www.shop.example", "www.boutique.example", "www.store.example", "3vum.adj.st"):
        return page(req, "")
    return None


def load(req, name):
    with open(os.path.join(req.data_dir, "outside", name), encoding="utf-8") as f:
        return json.load(f)


def append(req, name, line):
    with open(os.path.join(req.data_dir, "outside", name), "a", encoding="utf-8") as f:
        f.write(time.strftime("%Y-%m-%d %H:%M:%S ") + line + "\n")


def xml(root, inner, status=200):
    return status, "text/xml; charset=UTF-8", ('<?xml version="1.0" encoding="UTF-8"?><%s>%s</%s>'
                                               % (root, inner, root)).encode("utf-8")


def tags(pairs):
    return "".join("<%s>%s</%s>" % (k, escape(str(v)), k) for k, v in pairs)


# ---- Colissimo relay points

def distance(lat1, lng1, lat2, lng2):
    """Metres between two points (haversine)."""
    a = (math.sin(math.radians(lat2 - lat1) / 2) ** 2 + math.cos(math.radians(lat1)) * math.cos(math.radians(lat2))
         * math.sin(math.radians(lng2 - lng1) / 2) ** 2)
    return int(2 * 6371000 * math.asin(math.sqrt(a)))


def relay_points(req):
    q = req.query
    zip_code, city = q.get("zipCode", "").strip(), q.get("city", "").strip().upper()
    if not q.get("accountNumber") or not q.get("password"):
        return relay_reply(101, "Identifiant ou mot de passe manquant", [])
    if q.get("countryCode", "FR").upper() != "FR":
        return relay_reply(104, "Pays non desservi", [])
    if not (len(zip_code) == 5 and zip_code.isdigit()):
        return relay_reply(203, "Code postal invalide", [])
    data = load(req, "relais.json")
    found = [pt for pt in data["points"] if pt["codePostal"][:2] == zip_code[:2]]
    if not found:
        return relay_reply(301, "Aucun point de retrait trouve", [])
    towns = ([t for t in data["villes"] if t["codePostal"] == zip_code]
             or [t for t in data["villes"] if t["localite"] == city and t["codePostal"][:2] == zip_code[:2]])
    if towns:
        lat, lng = towns[0]["lat"], towns[0]["lng"]
    else:
        lat, lng = sum(pt["lat"] for pt in found) / len(found), sum(pt["lng"] for pt in found) / len(found)
    found = sorted(((distance(lat, lng, pt["lat"], pt["lng"]), pt) for pt in found), key=lambda x: x[0])[:10]
    return relay_reply(0, "Code retour OK", found)


def relay_reply(code, message, points):
    closed = "00:00-00:00 00:00-00:00"
    inner = tags([("errorCode", code), ("errorMessage", message)])
    for dist, pt in points:
        days = [(d, pt["semaine"]) for d in ("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi")]
        days += [("Samedi", pt["samedi"]), ("Dimanche", closed)]
        inner += "<listePointRetraitAcheminement>%s</listePointRetraitAcheminement>" % tags(
            [("accesPersonneMobiliteReduite", pt["pmr"]), ("adresse1", pt["adresse1"]), ("adresse2", pt["adresse2"]),
             ("adresse3", pt["adresse3"]), ("codePays", "FR"), ("codePostal", pt["codePostal"]),
             ("coordGeolocalisationLatitude", "%.6f" % pt["lat"]), ("coordGeolocalisationLongitude", "%.6f" % pt["lng"]),
             ("distanceEnMetre", dist)] + [("horairesOuverture" + d, h) for d, h in days] +
            [("identifiant", pt["identifiant"]), ("indiceDeLocalisation", pt["indice"]), ("localite", pt["localite"]),
             ("nom", pt["nom"]), ("typeDePoint", pt["typeDePoint"])])
    inner += tags([("qualiteReponse", 1 if points else 0)])
    return xml("findRDVPointRetraitAcheminementResponse", "<return>%s</return>" % inner)


# ---- Video API

def tokens(req, new=None):
    path = os.path.join(req.data_dir, "outside", "tokens.json")
    known = json.load(open(path)) if os.path.exists(path) else {}
    known = {t: v for t, v in known.items() if v["expires"] > time.time()}
    if new:
        known[new[0]] = new[1]
        with open(path, "w") as f:
            json.dump(known, f)
    return known


def video_error(status, code, message):
    return xml("error", tags([("code", code), ("message", message)]), status)


def get_token(req):
    f = req.form or dict(urllib.parse.parse_qsl(req.body.decode("utf-8", "replace")))
    if req.method != "POST" or f.get("grant_type") != "client_credentials":
        return video_error(400, "unsupported_grant_type", "grant_type must be client_credentials")
    if {"client_id": f.get("client_id"), "client_secret": f.get("client_secret")} not in load(req, "videos.json")["clients"]:
        return video_error(401, "invalid_client", "Unknown client or wrong secret")
    token = secrets.token_hex(16)
    tokens(req, (token, {"client_id": f["client_id"], "expires": time.time() + TOKEN_LIFE}))
    return xml("token", tags([("access_token", token), ("token_type", "bearer"), ("expires_in", TOKEN_LIFE)]))


def video_search(req):
    q = req.query
    if q.get("access_token") not in tokens(req):
        return video_error(401, "invalid_token", "Unknown or expired access token")
    key = {"playlist": "playlists", "ean": "eans", "sku": "skus"}.get(q.get("search_mode"))
    if not key:
        return video_error(400, "invalid_mode", "search_mode must be playlist, ean or sku")
    wanted = q.get("search_filter", "").strip().lower()
    found = [v for v in load(req, "videos.json")["videos"] if wanted in [s.lower() for s in v[key]]]
    if not found:
        return video_error(404, "not_found", "No video for " + wanted)
    inner = ""
    for v in found:
        get = "http://api.cedemo.com/video/get?" + urllib.parse.urlencode(
            {"video_id": v["id"], "device_id": q.get("device_id", ""), "access_token": q["access_token"]})
        inner += "<Video>%s<Platforms>%s</Platforms></Video>" % (tags(
            [("Title", v["title"]), ("ImageUrl", "https://static.example/images/videos/%s.jpg" % v["id"]),
             ("ImageThumbUrl", "https://static.example/images/videos/%s-thumb.jpg" % v["id"]), ("VideoGet", get)]),
            tags(("Platform", pf) for pf in v["platforms"]))
    return xml("Videos", inner)


def find_video(req):
    return next((v for v in load(req, "videos.json")["videos"] if v["id"] == req.query.get("video_id")), None)


def video_get(req):
    if req.query.get("access_token") not in tokens(req):
        return video_error(401, "invalid_token", "Unknown or expired access token")
    v = find_video(req)
    if not v:
        return video_error(404, "not_found", "Unknown video")
    inner = ""
    # The app plays the first Url on mobile data and the last on Wi-Fi, with the Logging block of the same rank.
    for quality in ("sd", "hd"):
        track = "http://api.cedemo.com/video/track?video_id=%s&quality=%s&device_id=%s&event=" % (
            v["id"], quality, urllib.parse.quote(req.query.get("device_id", "")))
        inner += "<Media>%s<Logging>%s</Logging></Media>" % (
            tags([("Url", "https://static.example/videos/%s.mp4?quality=%s" % (v["id"], quality))]),
            tags((e, track + e.lower()) for e in ("Start", "FirstQuartile", "SecondQuartile", "ThirdQuartile", "Complete")))
    return xml("VideoGet", inner)


def video_track(req):
    event = req.query.get("event", "")
    if not find_video(req) or event not in ("start", "firstquartile", "secondquartile", "thirdquartile", "complete"):
        return 404, "text/plain", b"unknown video or event"
    append(req, "video_tracking.log", "%s %s %s %s" % (req.query["video_id"], req.query.get("quality", ""), event,
                                                        req.query.get("device_id", "")))
    return 200, "text/plain", b"OK"


# ---- static.example

def static_file(req):
    p = req.path
    if p.startswith("/images/fidelite/") and p.endswith(".json"):
        name = os.path.join("fidelite", os.path.basename(p))
        if not os.path.exists(os.path.join(req.data_dir, "outside", name)):
            return None
        return 200, "application/json", json.dumps(load(req, name), ensure_ascii=False).encode("utf-8")
    if p.startswith("/images/") and p.lower().endswith((".png", ".jpg", ".jpeg")):
        return 200, "image/png", png(p)
    if p.startswith("/videos/") and p.endswith(".mp4"):
        return 200, "video/mp4", struct.pack(">I4s4sI8s", 24, b"ftyp", b"mp42", 0, b"mp42isom")
    return None


def png(path, width=96, height=64):
    """A solid-colour PNG; the colour comes from a hash of the path, kept mid-bright so it shows on white and black."""
    rgb = bytes(60 + b % 160 for b in hashlib.md5(path.encode("utf-8")).digest()[:3])
    raw = (b"\x00" + rgb * width) * height

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---- Payment page (billing stand-in: always unpaid)

def read_param(param):
    """The payment JSON: base64(IV + AES-128-CBC) as MCrypt writes it, else plain JSON. None if unreadable."""
    try:
        return json.loads(param)
    except ValueError:
        pass
    try:
        blob = base64.b64decode(param.replace(" ", "+"))
        out = subprocess.run(["openssl", "enc", "-d", "-aes-128-cbc", "-K", CRYPT_KEY, "-iv",
                              binascii.hexlify(blob[:16]).decode()], input=blob[16:], capture_output=True, check=True)
        return json.loads(out.stdout.rstrip(b"\x00 ").decode("utf-8"))
    except (ValueError, subprocess.CalledProcessError, binascii.Error) as e:
        sys.stderr.write("payment param unreadable: %s\n" % e)
        return None


def payment(req):
    payload = read_param(req.query.get("param", ""))
    order = payload.get("order") if isinstance(payload, dict) else None
    if not isinstance(order, dict) or not order.get("id"):
        target = "https://ws.retailer.example/error_loading.php"
    else:
        target = "https://ws.retailer.example/error_payment.php?" + urllib.parse.urlencode(
            {"return_code": "01100", "paylinetoken": "1" + secrets.token_hex(9),
             "message": "Paiement refusé par la banque", "cmdid": order["id"]})
    body = '<html><head><meta http-equiv="refresh" content="0;url=%s"></head><body><a href="%s">Paiement</a></body></html>' % (
        escape(target), escape(target))
    return 302, "text/html; charset=UTF-8", body.encode("utf-8"), {"Location": target}


def page(req, text):
    name = req.path.strip("/ ").rsplit("/", 1)[-1]
    title = PAGES.get(name, name.replace("-", " ").capitalize())
    body = "<html><head><title>%s</title></head><body><h1>%s</h1><p>%s</p></body></html>" % (
        escape(title), escape(title), escape(text))
    return 200, "text/html; charset=UTF-8", body.encode("utf-8")
