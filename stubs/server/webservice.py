"""Stand-in for the app's web service (host ws.shop.example), on its own data in data/ws/.

Every call is  GET|POST https://ws.shop.example/remote/ws.php?service=<name>&...  (UrlHelper), the URL finished
by AldalioHelper.formatUrl: os_type, os_version, app_version, device_id, device_model, [token_id],
[megacarte=<n> | email=<e>] for a connected user (how calls without credentials know the user). POST values
come form-encoded. Every reply is JSON {"error":{"code":0,"message":"OK"}, ...}; failures carry another code
and a French message (7: bad credentials / unknown user, 11: blocking message, 17: notice).

  bonjour                    GET  [lat, lng]                       fbFans, twitterFollowers, configuration
  getMagasins                GET                                   version, magasins
  getChoixCatalogue          GET                                   version, choix (no error object)
  getInfos                   POST megacarte+nom+dob+cp | email+password | email+fb   account
  getInfosCompte             GET  (identity)                       account
  disconnect                 GET  [megacarte] [email]
  getActualites              GET  [mag, genres, machines]          titleTop, homeTop, module, message
  setUsersPref               GET  mag, genres, machines ("" keeps, "null" clears)
  setInfosCompte             GET  dob (d/M/yyyy), new_email, tel
  setInfosCompteDemat        GET  [megacarte]
  setInfosCompteNewsLetters  GET  newsletters (news,edito,produit,satisfaction)
  setUsersAdresse            GET  action (add|edit|delete), address (JSON), [email]    id
  getProduits                POST refs (comma list), [maglist]     editeurs, plateformes, linksDLC, produits
  getProduct                 GET  ref | cb (EAN), [maglist], [mag, genres, machines]   same, one product
  catalogue                  GET  search, order (alpha|prixdesc|prixasc|date), maglist, [page, nb], filters machine,
                                  genre, categorie, etat, nouveaute, precommande, promotion (v1,v2 = either);
                                  the whole query string travels as q = URL-encoded Base64(IV + AES-CBC(query,
                                  NUL-padded, PKCS5)), key: config.json "aes_key" = AldalioDatas.CRYPT_KEY
  getStocks                  GET  ref, maglist                     magasins [{id, availability yes|limited|no}]
  reserver                   GET  ref, mag, mode (email|phone), value                  resId, acompte
  annulerReservation         GET  qrcode
  getCarteCadeau             GET  code_carte, [cvv]                solde, date_validite (dd/MM/yyyy)
  syncPanier                 GET                                   basket
  ajoutPanier                POST panier (basket JSON); [commander=1] in the URL creates the order (cmdid)
  basketSendConfirmation     POST cmdid, payline (JSON), status (OK|ERROR|"")
  /remote/jsonview/<name>.json  GET  a JSON view page {title, elements:[{type, content, action?}]}

decrypt(text, data_dir) is also what the payment page (?param=) needs.
"""
import datetime
import json
import os
import random
import re
import subprocess
import unicodedata
import urllib.parse
import base64

DIR = "ws"


def _path(req, name):
    return os.path.join(req.data_dir, DIR, name + ".json")


def load(req, name):
    with open(_path(req, name), encoding="utf-8") as f:
        return json.load(f)


def save(req, name, data):
    with open(_path(req, name), "w", encoding="utf-8") as f:
        json.dump(data, f, ensure_ascii=False, indent=1)


def reply(data=None, code=0, message="OK"):
    out = {"error": {"code": code, "message": message}}
    out.update(data or {})
    return 200, "application/json; charset=utf-8", json.dumps(out, ensure_ascii=False).encode("utf-8")


def fail(message, code=1, **extra):
    return reply(extra, code, message)


def decrypt(text, data_dir):
    """MCrypt output (Base64 of IV + ciphertext) back to text."""
    with open(os.path.join(data_dir, DIR, "config.json"), encoding="utf-8") as f:
        key = json.load(f)["aes_key"]
    raw = base64.b64decode(text.replace(" ", "+"))
    algo = "-aes-%d-cbc" % (len(key) * 4)
    out = subprocess.run(["openssl", "enc", "-d", algo, "-K", key, "-iv", raw[:16].hex(), "-nopad"],
                         input=raw[16:], capture_output=True, check=True).stdout
    if out and 0 < out[-1] <= 16 and out.endswith(bytes([out[-1]]) * out[-1]):
        out = out[:-out[-1]]  # PKCS5 block
    return out.rstrip(b"\0").decode("utf-8")


def slug(s):
    s = unicodedata.normalize("NFD", str(s or "")).encode("ascii", "ignore").decode().lower()
    return re.sub(r"[^a-z0-9]+", "-", s).strip("-")


def today():
    return datetime.date.today()


def fr_date(iso):
    return "/".join(reversed(iso.split("-")))


# ---------------------------------------------------------------- accounts

def find_user(req, comptes, p):
    mc, email = p.get("megacarte"), (p.get("email") or "").lower()
    for c in comptes:
        if mc and c["login"].get("megacarte") == mc:
            return c
        if not mc and email and (c["login"]["email"].lower() == email or (c["user"].get("email") or "").lower() == email):
            return c
    return None


def account_reply(c):
    return reply({"user": c["user"], "bons": c["bons"], "achats": c["achats"], "reservations": c["reservations"],
                  "commandes": c["commandes"], "dlc": c["dlc"], "reduced": c["reduced"]})


def get_infos(req, p):
    comptes = load(req, "comptes")
    for c in comptes:
        lg = c["login"]
        if p.get("megacarte") and lg.get("megacarte") == p["megacarte"] and slug(lg["nom"]) == slug(p.get("nom")) \
                and lg["dob"] == p.get("dob") and lg["cp"] == (p.get("cp") or "").strip():
            return account_reply(c)
        if p.get("email") and p.get("password") and lg["email"].lower() == p["email"].strip().lower() \
                and lg["password"] == p["password"]:
            return account_reply(c)
    if p.get("fb"):
        return fail("Aucun compte n'est associé à ce compte Facebook.", 7)
    return fail("Erreur d'authentification : vérifiez vos identifiants.", 7)


def with_user(fn):
    def run(req, p):
        comptes = load(req, "comptes")
        c = find_user(req, comptes, p)
        if c is None:
            return fail("Vous n'êtes pas connecté.", 7)
        res = fn(req, p, c)
        save(req, "comptes", comptes)
        return res
    return run


@with_user
def get_infos_compte(req, p, c):
    return account_reply(c)


@with_user
def disconnect(req, p, c):
    return reply()


def set_users_pref(req, p):
    comptes = load(req, "comptes")
    c = find_user(req, comptes, p)
    if c is None:  # a guest keeps his preferences on the device
        return reply()
    prefs = c["user"]["preferences"]
    for key in ("mag", "genres", "machines"):
        v = p.get(key, "")
        if v == "null":
            prefs[key] = None if key == "mag" else ""
        elif v:
            prefs[key] = v
    save(req, "comptes", comptes)
    return reply()


@with_user
def set_infos_compte(req, p, c):
    u = c["user"]
    m = re.match(r"^(\d{1,2})/(\d{1,2})/(\d{4})$", p.get("dob", "").strip())
    email, tel = p.get("new_email", "").strip(), re.sub(r"\s", "", p.get("tel", ""))
    if p.get("dob") and not m:
        return fail("Date de naissance invalide.")
    if email and not re.match(r"^[^@\s]+@[^@\s]+\.[^@\s]+$", email):
        return fail("Adresse e-mail invalide.")
    if tel and not re.match(r"^0\d{9}$", tel):
        return fail("Numéro de téléphone invalide.")
    if m:
        u["datenaissance"] = "%s-%02d-%02d" % (m.group(3), int(m.group(2)), int(m.group(1)))
    if email and email.lower() != (u.get("email") or "").lower():
        u["emailStatus"] = "Un e-mail de validation a été envoyé à %s." % email
    u["phone"] = tel or None
    for a in u["adresses"]:
        if a["id"] == 0:
            a["phone"] = tel
    return reply()


@with_user
def set_demat(req, p, c):
    if c["reduced"]:
        return fail("Ce compte n'a pas de Mégacarte.")
    c["user"]["bons_achats_dematerialises"] = True
    return reply()


@with_user
def set_newsletters(req, p, c):
    chosen = [n for n in p.get("newsletters", "").split(",") if n]
    if any(n not in ("news", "edito", "produit", "satisfaction") for n in chosen):
        return fail("Lettre d'information inconnue.")
    c["user"]["newsletters"] = ",".join(chosen)
    return reply()


@with_user
def set_users_adresse(req, p, c):
    try:
        adr = json.loads(p.get("address", ""))
    except ValueError:
        return fail("Adresse illisible.")
    adresses, action = c["user"]["adresses"], p.get("action")
    old = next((a for a in adresses if a["id"] == adr.get("id")), None)
    if action == "delete":
        if old is None:
            return fail("Adresse introuvable.")
        if old["id"] == 0 or old.get("livraison") or old.get("facturation"):
            return fail("Cette adresse ne peut pas être supprimée.")
        adresses.remove(old)
        return reply({"id": str(old["id"])})
    if action not in ("add", "edit") or (action == "edit" and old is None):
        return fail("Action inconnue.")
    for key, label in (("nom", "Nom"), ("prenom", "Prénom"), ("adr1", "Adresse"), ("cp", "Code postal"), ("ville", "Ville")):
        if not str(adr.get(key) or "").strip():
            return fail("%s : champ obligatoire." % label)
    if adr.get("pays", "fr") == "fr" and not re.match(r"^\d{5}$", adr["cp"]):
        return fail("Code postal : 5 chiffres attendus.")
    if action == "add":
        adr["id"] = max([a["id"] for a in adresses] + [0]) + 1
        adresses.append(adr)
    else:
        adresses[adresses.index(old)] = adr
    for flag in ("livraison", "facturation"):
        if adr.get(flag):
            for a in adresses:
                a[flag] = a is adr
    return reply({"id": str(adr["id"])})


# ---------------------------------------------------------------- products

def qty_to_availability(q):
    return "yes" if q >= 3 else "limited" if q > 0 else "no"


def product_json(x, data, stocks, maglist, user=None):
    ref, special = x["ref"], x.get("prix_special")
    kind = x.get("prix_special_type")
    if user and not user["reduced"] and user["user"].get("statut") == "Premium" and x.get("neuf", 1) == 0 and not special:
        special, kind = round(x["prix"] * 0.9, 2), "Promo"  # Premium: -10 % on used games
    st = stocks.get(ref, {})
    shops = [s for s in (maglist or "").split(",") if s]
    date = x["datesortie"]
    bonus = x.get("bonus") or {}
    return {
        "ref": ref, "ean": x["ean"], "plfid": x["plfid"], "titre": x["titre"], "format": x.get("format", "Boîte"),
        "corresp": "", "datesortie": date,
        "datesortie_texte": x.get("datesortie_texte") or fr_date(date),
        "prix_vente": x["prix"], "prix_special": special, "webStock": x.get("web", True),
        "magStock": any(st.get(s, 0) > 0 for s in shops), "nbMagasins": len(shops),
        "magasins": [{"id": s, "availability": qty_to_availability(st.get(s, 0))} for s in shops],
        "prix_special_type": kind, "prix_reprise": round(x["prix"] * 0.3, 2) if x["type"] in ("jeux", "consoles") else 0,
        "prix_reprise_label1": "Reprise jusqu'à", "prix_reprise_label2": "en bon d'achat",
        "bonus": bool(bonus), "bonus_title": bonus.get("title", "null"), "bonus_description": bonus.get("description", ""),
        "bonus_elements": bonus.get("elements", []), "editeur": x["editeur"], "developpeur": "",
        "neuf": x.get("neuf", 1), "msg_alerte": "", "description": x["description"],
        "jaquette_url": "https://static.example/images/produits/%s.jpg" % ref,
        "images_url": ["https://static.example/images/produits/%s-%d.jpg" % (ref, i) for i in range(1, x.get("images", 0) + 1)],
        "age": x["age"], "rating_pegi": x["age"], "reseau_local": "Non", "reseau_internet": x.get("multijoueurs", "Non"),
        "multijoueurs": x.get("multijoueurs", "Non"), "nb_joueurs": x.get("nb_joueurs", "1"), "acc_reco": "", "acc_oblig": "",
        "vpc": "Oui", "corresp_orig": "", "genre": x["genre"], "reservation": x.get("reservation", False),
        "stocks": x["type"] != "dlc", "note": x["note"], "acompte_resa": x.get("acompte_resa", "0"), "compatibilite": "",
        "ptfid_classic": int(x["prix"]), "ptfid_star": int(x["prix"] * 1.5), "ptfid_premium": int(x["prix"] * 2),
        "code_video": x.get("code_video", ""), "details": {"Éditeur": next(e["nom"] for e in data["editeurs"] if e["id"] == x["editeur"]),
                                                             "Sortie": fr_date(date), "PEGI": x["age"]}}


def products_reply(req, p, items):
    data, stocks = load(req, "produits"), load(req, "stocks")
    user = find_user(req, load(req, "comptes"), p)
    by_ref = {x["ref"]: x for x in data["produits"]}
    links = [{"ref": r, "dlc": x["ref"], "titre": by_ref[r]["titre"], "datesortie_texte": fr_date(by_ref[r]["datesortie"]),
              "prix_vente": str(by_ref[r]["prix"])} for x in items for r in x.get("dlc", [])]
    return reply({"editeurs": data["editeurs"], "plateformes": data["plateformes"], "linksDLC": links,
                  "produits": [product_json(x, data, stocks, p.get("maglist"), user) for x in items]})


def get_produits(req, p):
    by_ref = {x["ref"]: x for x in load(req, "produits")["produits"]}
    refs = [r for r in p.get("refs", "").split(",") if r]
    missing = [r for r in refs if r not in by_ref]
    if missing:
        return fail("Produit introuvable : %s." % ", ".join(missing), 2, produits=[])
    return products_reply(req, p, [by_ref[r] for r in dict.fromkeys(refs)])


def get_product(req, p):
    for x in load(req, "produits")["produits"]:
        if (p.get("ref") and x["ref"] == p["ref"][:5]) or (p.get("cb") and x["ean"] and x["ean"] == p["cb"].strip()):
            return products_reply(req, p, [x])
    return fail("Ce produit n'est pas référencé.", 2, produits=[])


def catalogue(req, p):
    data = load(req, "produits")
    machines = {x["plfid"]: x["machine"] for x in data["plateformes"]}
    now = str(today())
    fields = {
        "machine": lambda x: slug(machines[x["plfid"]]), "genre": lambda x: slug(x["genre"]),
        "categorie": lambda x: x["type"], "etat": lambda x: "neuf" if x.get("neuf", 1) else "occasion",
        "nouveaute": lambda x: "1" if now >= x["datesortie"] >= str(today() - datetime.timedelta(days=365)) else "0",
        "precommande": lambda x: "1" if x["datesortie"] > now else "0",
        "promotion": lambda x: "1" if x.get("prix_special") else "0"}
    items = data["produits"]
    for key, get in fields.items():
        if p.get(key):
            wanted = {slug(v) for v in p[key].split(",")}
            items = [x for x in items if get(x) in wanted]
    words = slug(p.get("search", "")).split("-")
    items = [x for x in items if all(w in slug(" ".join((x["titre"], x["description"], x["ean"], x["ref"]))) for w in words if w)]
    order = p.get("order")
    price = lambda x: x.get("prix_special") or x["prix"]
    if order == "alpha":
        items = sorted(items, key=lambda x: slug(x["titre"]))
    elif order in ("prixasc", "prixdesc"):
        items = sorted(items, key=price, reverse=order == "prixdesc")
    elif order == "date":
        items = sorted(items, key=lambda x: x["datesortie"], reverse=True)
    if p.get("page"):
        nb = int(p.get("nb") or 20)
        items = items[(int(p["page"]) - 1) * nb:int(p["page"]) * nb]
    res = products_reply(req, p, items)
    if not items:
        return fail("Aucun produit ne correspond à votre recherche.", 2, produits=[])
    return res


def get_stocks(req, p):
    st = load(req, "stocks").get(p.get("ref", ""))
    if st is None:
        return fail("Pas de stock en magasin pour ce produit.", 2, magasins=[])
    shops = [s for s in p.get("maglist", "").split(",") if s]
    return reply({"magasins": [{"id": s, "availability": qty_to_availability(st.get(s, 0))} for s in shops]})


def reserver(req, p):
    x = next((x for x in load(req, "produits")["produits"] if x["ref"] == p.get("ref")), None)
    shops = {m["id"] for m in load(req, "magasins")["magasins"]}
    value = p.get("value", "").strip()
    if x is None or not x.get("reservation"):
        return fail("Ce produit ne peut pas être réservé.")
    if p.get("mag") not in shops:
        return fail("Magasin inconnu.")
    if p.get("mode") == "email" and not re.match(r"^[^@\s]+@[^@\s]+\.[^@\s]+$", value) or \
            p.get("mode") == "phone" and not re.match(r"^0\d{9}$", re.sub(r"\s", "", value)):
        return fail("Coordonnées de contact invalides.")
    comptes = load(req, "comptes")
    c = find_user(req, comptes, p)
    res_id = "RES%06d" % random.randint(0, 999999)
    acompte = float(x.get("acompte_resa") or 0)
    if c is not None:
        if any(r["ref"] == x["ref"] and not r["etat"].startswith("Acheté le") for r in c["reservations"]):
            return fail("Vous avez déjà réservé ce produit.")
        c["reservations"].insert(0, {"ref": x["ref"], "QRCode": res_id, "acompte": acompte,
                                     "etat": "Réservé le " + today().strftime("%d/%m/%Y"), "mag": p["mag"],
                                     "dateresa": str(today())})
        save(req, "comptes", comptes)
    return reply({"resId": res_id, "acompte": acompte})


@with_user
def annuler_reservation(req, p, c):
    r = next((r for r in c["reservations"] if r["QRCode"] == p.get("qrcode")), None)
    if r is None:
        return fail("Réservation introuvable.")
    if r["acompte"] > 0 or r["etat"].startswith("Acheté le"):
        return fail("Cette réservation ne peut être annulée qu'en magasin.")
    c["reservations"].remove(r)
    return reply()


def get_carte_cadeau(req, p):
    code = re.sub(r"\s", "", p.get("code_carte", "")).upper()
    carte = next((k for k in load(req, "cartes") if k["code"] == code), None)
    if carte is None:
        return fail("Carte cadeau inconnue.", 3)
    if "cvv" in p and p["cvv"].strip() != carte["cvv"]:
        return fail("Cryptogramme incorrect.", 3)
    if carte["date_validite"] < str(today()):
        return fail("Cette carte cadeau a expiré le %s." % fr_date(carte["date_validite"]), 3)
    return reply({"solde": carte["solde"], "date_validite": fr_date(carte["date_validite"])})


# ---------------------------------------------------------------- basket

def price_basket(req, basket, c):
    """The basket reply (see BasketManager.parseBasket) for a basket body as the app sends it."""
    conf, stocks = load(req, "config"), load(req, "stocks")
    data = load(req, "produits")
    by_ref = {x["ref"]: x for x in data["produits"]}
    machines = {x["plfid"]: x["machine"] for x in data["plateformes"]}
    ctx = basket.get("context") or {}
    lines, total, demat = [], 0.0, True
    for ln in ctx.get("panier") or []:
        x = by_ref.get(str(ln.get("ref")))
        if x is None:
            continue
        pj = product_json(x, data, stocks, "", c)
        q = max(1, min(int(ln.get("quantite") or 1), conf["quantite_max"]))
        unit = pj["prix_special"] or x["prix"]
        line = {"titre": x["titre"], "jaquette_url": pj["jaquette_url"], "ref": x["ref"], "quantite": q,
                "format": pj["format"], "prix_vente": x["prix"], "prix_special": pj["prix_special"] or -1,
                "corresp_machine": machines[x["plfid"]], "quantite_max": conf["quantite_max"],
                "additionnalMessage": "" if x["datesortie"] <= str(today()) else pj["datesortie_texte"],
                "pastilles": [{"text": t, "backgroundColor": col} for t, col in
                              ((pj["prix_special_type"], "D32F2F"), ("Occasion" if not pj["neuf"] else None, "6D4C41"),
                               ("Bonus" if pj["bonus"] else None, "1565C0")) if t]}
        gkey, gprice = ("garantieConsole", x["garantie"]) if x.get("garantie") else \
            ("garantieJeuIndestructible", 2.99) if x["type"] == "jeux" else (None, 0)
        if gkey:
            chosen = (ln.get(gkey) or {}).get("quantite") == ln.get("quantite")
            line[gkey] = {"ref": "9" + x["ref"][1:], "prix": gprice, "quantite": q if chosen else 0}
            total += gprice * q if chosen else 0
        lines.append(line)
        total += unit * q
        demat = demat and x["type"] == "dlc"
    transports = []
    for t in conf["livraison"]:
        if demat != bool(t.get("dematerialise")) or not lines:
            continue
        price = 0 if total >= conf["franco_port"] and t["type"].startswith("socolissimo") else t["price"]
        relais = ""
        if t["type"] == "stock magasin":
            relais = ",".join(m["id"] for m in load(req, "magasins")["magasins"] if m["latitude"] > 0
                              and all(stocks.get(l["ref"], {}).get(m["id"], 0) >= l["quantite"] for l in lines))
            if not relais:
                continue
        transports.append({"type": t["type"], "titre": t["titre"], "price": price, "relaisid": relais})
    sel = ((basket.get("livraison") or {}).get("selectedTransport") or {}).get("type")
    transports.sort(key=lambda t: t["type"] != sel)
    wrap = basket.get("emballageCadeau") or {}
    header = []
    if lines and not demat:
        left = conf["franco_port"] - total
        header.append({"text": "Livraison à domicile offerte !" if left <= 0 else
                       "Plus que %.2f € pour la livraison à domicile offerte" % left, "textColor": "2E7D32"})
    texts = []
    if c is not None and not c["reduced"]:
        texts.append("Vous cumulerez %d points avec ce panier." % int(total))
        if c["user"].get("statut") == "Premium":
            texts.append("Avantage Premium : -10 % sur les jeux d'occasion.")
    coord = basket.get("coordonnees") or {}
    return {"header": header, "livraison": {"libTransport": "Choisissez votre mode de livraison", "availableTransports": transports},
            "emballageCadeau": {"prixEmballageCadeau": conf["emballage_cadeau"], "emballageCadeauSelected": bool(wrap.get("emballageCadeauSelected"))},
            "context": {"panier": lines},
            "avantages": {"qrCode": c["user"].get("QRCode", "") if c else "", "texts": [urllib.parse.quote(t) for t in texts]},
            "horaires": "Retrait en magasin aux heures d'ouverture, sous 1 heure après confirmation.",
            "cmdid": max(basket.get("cmdid"), 0) if isinstance(basket.get("cmdid"), int) else 0,
            "coordonnees": {"dateNaissance": coord.get("dateNaissance", "") if coord.get("creationMegacarte") else ""},
            "_total": round(total, 2)}


def basket_owner(req, p):
    comptes = load(req, "comptes")
    return comptes, find_user(req, comptes, p)


def sync_panier(req, p):
    comptes, c = basket_owner(req, p)
    priced = price_basket(req, (c or {}).get("panier") or {}, c)
    priced.pop("_total")
    return reply(priced)


def ajout_panier(req, p):
    try:
        basket = json.loads(p.get("panier", ""))
    except ValueError:
        return fail("Panier illisible.")
    comptes, c = basket_owner(req, p)
    priced = price_basket(req, basket, c)
    total = priced.pop("_total")
    if p.get("commander") == "1":
        if not priced["context"]["panier"]:
            priced.update(cmdid=-1, cmd_message="Votre panier est vide.")
            return reply(priced)
        conf = load(req, "config")
        tr = ((basket.get("livraison") or {}).get("selectedTransport") or {})
        ship = next((t["price"] for t in priced["livraison"]["availableTransports"] if t["type"] == tr.get("type")), None)
        if ship is None:
            priced.update(cmdid=-1, cmd_message="Choisissez un mode de livraison disponible.")
            return reply(priced)
        pay = basket.get("paiement") or {}
        wrap = conf["emballage_cadeau"] if priced["emballageCadeau"]["emballageCadeauSelected"] else 0
        total = round(total + ship + wrap, 2)
        bon, kdo = pay.get("bonAchat") or {}, pay.get("carteCadeau") or {}
        bon_ok = [b for b in (c or {}).get("bons", []) if b["QRCode"] == bon.get("numero") and b["date_utilisation"] == "0000-00-00"]
        if bon and not bon_ok:
            priced.update(cmdid=-1, cmd_message="Ce bon d'achat n'est pas utilisable.")
            return reply(priced)
        carte = next((k for k in load(req, "cartes") if k["code"] == kdo.get("numero")), None)
        if kdo and carte is None:
            priced.update(cmdid=-1, cmd_message="Cette carte cadeau n'est pas utilisable.")
            return reply(priced)
        kdo_montant = min(float(kdo.get("montant") or 0), carte["solde"]) if carte else 0
        reste = max(0.0, round(total - (bon_ok[0]["valeur"] if bon_ok else 0) - kdo_montant, 2))
        cmdid = conf["next_cmdid"]
        conf["next_cmdid"] += 1
        save(req, "config", conf)
        orders = load(req, "commandes") if os.path.exists(_path(req, "commandes")) else {}
        orders[str(cmdid)] = {"owner": (c or {}).get("login", {}).get("email"), "basket": basket, "lines": priced["context"]["panier"],
                              "fraisPort": ship + wrap, "total": total, "reste": reste,
                              "bon": bon.get("numero"), "kdo": kdo.get("numero"), "kdo_montant": kdo_montant,
                              "transport": tr.get("type"), "etat": "à payer"}
        save(req, "commandes", orders)
        priced["cmdid"] = basket["cmdid"] = cmdid
    if c is not None:
        c["panier"] = basket
        save(req, "comptes", comptes)
    return reply(priced)


def basket_send_confirmation(req, p):
    orders = load(req, "commandes") if os.path.exists(_path(req, "commandes")) else {}
    o = orders.get(p.get("cmdid", ""))
    if o is None:
        return fail("Commande inconnue.", 4)
    payline = json.loads(p["payline"]) if p.get("payline") else {}
    if p.get("status") != "OK" or (not payline.get("payline_token") and o["reste"] > 0):
        o["etat"] = "paiement refusé"
        save(req, "commandes", orders)
        return fail("Le paiement n'a pas abouti (code %s)." % payline.get("payline_error_return_code", "inconnu"), 5)
    if o["etat"] == "payée":
        return reply()
    o["etat"] = "payée"
    comptes = load(req, "comptes")
    c = next((c for c in comptes if o["owner"] and c["login"]["email"] == o["owner"]), None)
    if c is not None:
        c["panier"] = None
        d = today()
        c["commandes"].insert(0, {"cmdid": p["cmdid"], "datecmd": d.strftime("%d/%m/%Y"), "fraisPort": o["fraisPort"], "total": o["total"],
                                  "etat": "en préparation", "QRCode": "CMD" + p["cmdid"] if o["transport"] in ("aldalio", "stock magasin") else "",
                                  "detail": [{"ref": l["ref"], "quantite": l["quantite"], "prix": l["prix_special"] if l["prix_special"] > 0 else l["prix_vente"],
                                              "etat": "en préparation", "URLSuivi": ""} for l in o["lines"]]})
        dlcs = {x["ref"] for x in load(req, "produits")["produits"] if x["type"] == "dlc"}
        for l in o["lines"]:
            if l["ref"] in dlcs:  # downloadable content: a code per unit
                c["dlc"][:0] = [{"ref": l["ref"], "codeDLC": "DLC-%04X-%04X" % (random.getrandbits(16), random.getrandbits(16)),
                                 "jaquette_url": l["jaquette_url"], "titre": l["titre"], "datevente": str(d)} for _ in range(l["quantite"])]
        for b in c["bons"]:
            if b["QRCode"] == o["bon"]:
                b["date_utilisation"], b["etat"] = str(d), "utilisé"
        if not c["reduced"]:
            c["user"]["points_fidelite"] += int(o["total"])
        save(req, "comptes", comptes)
    if o["kdo"]:
        cartes = load(req, "cartes")
        for k in cartes:
            if k["code"] == o["kdo"]:
                k["solde"] = round(max(0, k["solde"] - o["kdo_montant"]), 2)
        save(req, "cartes", cartes)
    save(req, "commandes", orders)
    return reply()


# ---------------------------------------------------------------- start-up and home

def bonjour(req, p):
    conf = load(req, "config")["bonjour"]
    versions = lambda v: tuple(int(n) for n in re.findall(r"\d+", v or "0"))
    social = {"fbFans": conf["fbFans"], "twitterFollowers": conf["twitterFollowers"]}
    if conf["error"] == 11 or p.get("app_version") and versions(p["app_version"]) < versions(conf["min_app_version"]):
        e = conf["error11"] if conf["error"] == 11 else dict(conf["error11"], message="Mise à jour nécessaire",
                                                              texte="Cette version de l'application n'est plus prise en charge.")
        return fail(e["message"], 11, texte=e["texte"], buttonTitle=e["buttonTitle"], onClickURL=e["onClickURL"], **social)
    if conf["error"] == 17:
        e = conf["error17"]
        return fail(e["message"], 17, texte=e["texte"], buttonTitle=e["buttonTitle"], **social)
    return reply(dict(social, openLinkingActive=conf["openLinkingActive"], adjustActive=conf["adjustActive"],
                      configuration={"catalogue": {"version": load(req, "choix_catalogue")["version"]},
                                     "magasins": {"version": load(req, "magasins")["version"]},
                                     "inAppSales": conf["inAppSales"], "stocks": conf["stocks"]}))


def get_actualites(req, p):
    a = load(req, "actualites")
    c = find_user(req, load(req, "comptes"), p)
    wanted = {slug(m) for m in p.get("machines", "").split(",") if m}
    for module in a["module"]:  # tiles for the user's consoles first
        module["content"].sort(key=lambda t: not any(w in slug(t["action"]["target"]) for w in wanted))
    message = a.pop("message_guest")
    if c is not None:
        message = json.loads(json.dumps(a["message"]).replace("@prenom", c["user"].get("prenom") or ""))
    a["message"] = message
    return reply(a)


def json_view(req, name):
    page = load(req, "jsonviews").get(name)
    return None if page is None else reply(page)


SERVICES = {
    "bonjour": bonjour, "getMagasins": lambda req, p: reply(load(req, "magasins")),
    "getChoixCatalogue": lambda req, p: (200, "application/json; charset=utf-8", open(_path(req, "choix_catalogue"), "rb").read()),
    "getInfos": get_infos, "getInfosCompte": get_infos_compte, "disconnect": disconnect,
    "getActualites": get_actualites, "setUsersPref": set_users_pref, "setInfosCompte": set_infos_compte,
    "setInfosCompteDemat": set_demat, "setInfosCompteNewsLetters": set_newsletters, "setUsersAdresse": set_users_adresse,
    "getProduits": get_produits, "getProduct": get_product, "catalogue": catalogue, "getStocks": get_stocks,
    "reserver": reserver, "annulerReservation": annuler_reservation, "getCarteCadeau": get_carte_cadeau,
    "syncPanier": sync_panier, "ajoutPanier": ajout_panier, "basketSendConfirmation": basket_send_confirmation,
}


def handle(req):
    m = re.match(r"^/remote/jsonview/([\w-]+)\.json$", req.path)
    if m:
        return json_view(req, m.group(1))
    if req.path != "/remote/ws.php":
        return None
    p = dict(req.query)
    p.update(req.form)
    if "q" in p:  # an encrypted query string (UrlHelper.encryptCatalogue)
        try:
            p.update(urllib.parse.parse_qsl(decrypt(p.pop("q"), req.data_dir), keep_blank_values=True))
        except Exception:
            return fail("Requête illisible.")
    fn = SERVICES.get(p.get("service"))
    return fn(req, p) if fn else fail("Service inconnu.", 404)
