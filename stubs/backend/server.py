#!/usr/bin/env python3
"""Stand-in for the app's backend (APIConfig.BASE_URL), for local runs and tests.

The real backend can't be had; this server was written from the app's own client calls
(src/main/java/de/caltevio/app/api/*.kt and the map format data/LandJSON.kt parses). It does the
work on real in-memory state: accounts, unlocks, map files, votes, images, chats and calls.
Python 3 standard library only, one process.

    python3 stubs/backend/server.py PORT [DATA_DIR]

Listens on 127.0.0.1:PORT (0 = any free port) and prints "PORT <n>" as its first stdout line.
DATA_DIR (optional; without it the state starts empty) seeds: countries.json (array of country
names, the German display names the app uses, incl. the meta packages VIP/Weltweit/Europa),
coupons.json ({"CODE": maps}) and every other *.json as a map file {"places": [...]} named
"<Country>.json". Nothing is written back to disk. BACKEND_LOG=1 logs requests to stderr.

Conventions
- Usernames are case-insensitive; the account key is the lowercased name. Chat/call `from`,
  group members and createdBy of groups are keys; login/create answer the display name.
- freigeschalteteKmz holds country (= map base) names, e.g. ["Deutschland"]; the map file of an
  entry is "<entry>.json". Buying a meta package adds its name plus the countries it covers.
- Codes and security answers are stored as salted PBKDF2-SHA256 hashes.
- Errors are JSON {"error": "...", "message": "..."} (calls/chat add "ok": false).
- Map files hold the fields LandJSON reads: name (German), nameEn, description, descriptionEn, art,
  lat, lon, upvoteCount, downvoteCount, chat [{username, text}], images [base64], globalId,
  createdAt (+ createdBy for created places). Votes, images, chat and deletions change them.

Endpoints (body = JSON for POST; u/c = username/code, checked on every call that sends them)
 GET  /api/account/check?username                -> {available,username}
 GET  /api/account/countries                      -> ["Deutschland", ...]
 POST /api/account/create {username,code,country,securityQuestionKey,securityAnswer,agbAccepted,
      policyAccepted ("yes")} -> {ok,username,country,createdAt,freigeschalteteKmz:[country]};
      400 code_too_short|invalid_username|country_missing|invalid_country (meta package)|
      security_question_missing|security_answer_missing|terms_not_accepted; 409 username_taken
 POST /api/account/login {u,c} -> {ok,username,freigeschalteteKmz,country,avatar
      [,losturbexCouponMapsRemaining once a coupon was redeemed]}; 401 (unknown user or wrong code)
 POST /api/account/export {u,c} -> account JSON; 401 wrong code, 404 unknown user
 POST /api/account/avatar {u,c,avatar}            -> {ok}
 GET  /api/account/avatar/public?username        -> {avatar} ("" if none); 404 unknown
 POST /api/account/addCountry {u,c,country}       -> {ok,freigeschalteteKmz}
 GET  /api/account/security-question?username     -> {questionKey}; 404
 POST /api/account/reset-password {username,securityAnswer,newCode} -> {ok}; 401 wrong answer, 404
 POST /api/account/changePassword {username,oldCode,newCode}        -> {ok}; 401; 400 code_too_short
 POST /api/account/deleteAccount {u,c}            -> {ok}; 401, 404
 POST /api/account/validateLostUrbexCoupon {u,c,couponCode} -> {ok,remaining}; 400 invalid_coupon
 POST /api/account/redeemLostUrbexCoupon {u,c,couponCode,countries[]} ->
      {ok,freigeschalteteKmz,jsonFilesExact,losturbexCouponMapsRemaining}; 400 coupon_exhausted
      (a coupon gives each account up to <maps> countries; meta packages can't be redeemed)
 GET  /api/losturbex/my-places?u&c -> {ok,places:[{name,lat,lon,art,globalId,countryJson,createdAt}]}
 GET  /api/losturbex/find-country?globalId        -> {countryName,file,globalId}; 404
 GET  /api/json/<file>?u&c                        -> the map file {"places":[...]}; 401 / 403 not unlocked
 placeId = base64url (no padding) of MapPlace's vote key "name|lat|lon"; countryJson = map file name
 POST /api/place/vote {placeId,countryJson,u,c,vote:"up"|"down"|"none"} -> {ok,upvoteCount,downvoteCount,myVote}
 GET  /api/place/<placeId>/votes?countryJson&u&c  -> {upvoteCount,downvoteCount,myVote} (myVote null: no vote)
 POST /api/place/images {placeId,countryJson,u,c,base64}            -> {ok,count}
 POST /api/place/images/chunk {...,uploadId,chunkIndex,totalChunks,base64} -> {ok,received,complete}
 GET  /api/place/<placeId>/images?countryJson&u&c -> ["<base64>", ...]
 POST /api/place/chat {placeId,countryJson,u,c,text} -> {ok,chat}
 GET  /api/place/delete-votes?placeId&countryJson  |  /api/place/delete-votes-by-id?globalId&countryJson -> {count}
 POST /api/place/delete-vote {placeId,...}  |  /api/place/delete-vote-by-id {globalId,...} (+countryJson,u,c)
      -> {ok,deleted,count}; 409 already_voted; 429 daily_limit_exceeded (+votesToday, also inside
      "message" as "votesToday":N, which the app parses); at DELETE_THRESHOLD the place leaves its map.
 POST /api/place/create {username,code,name,nameDe,nameEn,description,descriptionDe,descriptionEn,art,
      lat,lon,countryIso,countryName,image} (aliases: countryCode, country, imageBase64)
      -> {ok,globalId,countryJson,countryName}; the place goes into "<Country>.json" with a new
      globalId, createdBy (display name), createdAt and the image. Country: ISO code, else the
      name (German or English), else the creator's own country. 400 name_missing|invalid_coordinates|
      image_missing|invalid_image, 409 place_exists.
 GET  /api/chat/user-exists?username               -> {exists,usernameDisplay}
 POST /api/chat/send {u,c,to,text,msgId[,image][,audio]} -> {ok,id,timestamp}; 404 user_not_found
 GET  /api/chat/inbox?u&c -> {ok,messages:[{id,from,text,image,audio,timestamp,type,groupId,groupName}]}
      each message is delivered once. type: "direct" | "group_invite" (text = group name) |
      "group_message" | "call_incoming" / "call_accepted" / "call_rejected" (text = callId).
 POST /api/chat/group/create {u,c,name,members[]}  -> {ok,groupId,members,invited} (invites go out)
 POST /api/chat/group/join {u,c,groupId}  -> {ok,groupId,name,members,messages,createdBy}; 403 not_invited
 POST /api/chat/group/leave {u,c,groupId} -> {ok} (declines an invite or leaves)
 POST /api/chat/group/delete {u,c,groupId} -> {ok}; 403 not_creator
 POST /api/chat/group/send {u,c,groupId,text,msgId[,image][,audio]} -> {ok,id,timestamp}; 403 not_member
 GET  /api/call/poll?u&c            -> {ok,callId,from,state} for a call ringing at u, else {ok}
 POST /api/call/start {u,c,callee,callId} -> {ok,callId,state}; {ok:false,error:user_not_found|busy|...}
 POST /api/call/respond {u,c,callId,accept} -> {ok,state}  (callee only, while ringing)
 POST /api/call/end {u,c,callId}    -> {ok,state:"ended"}
 GET  /api/call/state?u&c&callId    -> {ok,state,callId,caller,callee}; states ringing|active|
      rejected|ended|missed (ringing longer than RING_TIMEOUT_S)
 POST /api/call/audio {u,c,callId,audio(base64)} -> {ok,seq}  (only while active)
 GET  /api/call/audio?u&c&callId&seq -> {ok,chunks:[base64],seq:<next>,ended,state} (the other side's audio)
"""
import base64, binascii, hashlib, hmac, json, os, re, sys, threading, time, uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

DELETE_THRESHOLD = 2        # delete votes that remove a place from its map file (the app shows "n/2")
DAILY_DELETE_LIMIT = 10     # delete votes per user and UTC day
MIN_CODE_LEN = 6
RING_TIMEOUT_S = 60
AUDIO_CHUNKS_PER_FETCH = 50
MAX_IMAGE_B64 = 8 * 1024 * 1024
SECURITY_KEYS = {"car", "dog", "friend", "school", "game"}
META_PACKAGES = {"vip", "weltweit", "europa"}
EUROPE = {"deutschland", "österreich", "schweiz", "frankreich", "italien", "polen", "tschechien",
          "belgien", "niederlande", "luxemburg", "spanien", "portugal", "england", "dänemark",
          "schweden", "norwegen", "finnland", "ungarn", "kroatien", "slowenien", "slowakei",
          "griechenland", "irland", "rumänien", "bulgarien", "estland", "lettland", "litauen"}
ISO_COUNTRIES = {  # ISO code -> (name in map files, English name)
    "DE": ("Deutschland", "Germany"), "AT": ("Österreich", "Austria"),
    "CH": ("Schweiz", "Switzerland"), "FR": ("Frankreich", "France"), "IT": ("Italien", "Italy"),
    "PL": ("Polen", "Poland"), "CZ": ("Tschechien", "Czechia"), "BE": ("Belgien", "Belgium"),
    "NL": ("Niederlande", "Netherlands"), "LU": ("Luxemburg", "Luxembourg"),
    "ES": ("Spanien", "Spain"), "PT": ("Portugal", "Portugal"), "GB": ("England", "United Kingdom"),
    "DK": ("Dänemark", "Denmark"), "US": ("USA", "United States")}

class HttpError(Exception):
    def __init__(self, status, error, message=None, **extra):
        super().__init__(error)
        self.status = status
        self.body = dict(error=error, message=message or error, **extra)

def need(cond, status, error, message=None, **extra):
    if not cond:
        raise HttpError(status, error, message, **extra)

def now_iso():
    return datetime.now(timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")

def hash_secret(secret, salt=None):
    salt = salt or os.urandom(16).hex()
    return salt, hashlib.pbkdf2_hmac("sha256", secret.encode(), bytes.fromhex(salt), 5000).hex()

def check_secret(secret, salt, digest):
    return hmac.compare_digest(hash_secret(secret, salt)[1], digest)

def s(d, key, default=""):
    v = d.get(key, default)
    return v.strip() if isinstance(v, str) else ("" if v is None else str(v).strip())

def valid_b64(text):
    try:
        text = re.sub(r"\s", "", re.sub(r"^data:[^,]*;base64,", "", text))
        base64.b64decode(text + "=" * (-len(text) % 4), validate=True)
        return True
    except (binascii.Error, ValueError):
        return False

def place_name(p):
    return str(p.get("name", "")).strip() or "Unbekannt"

def same_pos(p, lat, lon):
    try:
        return float(p.get("lat", 0)) == lat and float(p.get("lon", 0)) == lon
    except (TypeError, ValueError):
        return False

def safe_name(name):
    return bool(name) and "/" not in name and "\\" not in name and ".." not in name

def norm(name):
    return name.strip().replace("_", " ").lower()

class State:
    def __init__(self, data_dir=None):
        self.lock = threading.RLock()
        self.accounts = {}      # key -> account dict
        self.maps = {}          # file name -> {"places": [...]}
        self.countries = []
        self.coupons = {}       # CODE -> maps per account
        self.inbox = {}         # user key -> [message]
        self.groups = {}        # groupId -> group
        self.calls = {}         # callId -> call
        self.votes = {}         # (file, placekey) -> {user: "up"|"down"}
        self.delete_votes = {}  # (file, placekey) -> set(user)
        self.daily = {}         # (user, yyyy-mm-dd) -> delete votes that day
        self.uploads = {}       # uploadId -> {"total", "chunks": {index: base64}, "key": (file, placekey)}
        self.sent_ids = set()   # (sender, msgId) already delivered
        if data_dir:
            self.seed(data_dir)
        gids = [int(p.get("globalId") or 0) for m in self.maps.values() for p in m["places"]
                if str(p.get("globalId", "")).lstrip("-").isdigit()]
        self.next_gid = max(gids + [1000]) + 1

    def seed(self, data_dir):
        for fn in sorted(os.listdir(data_dir)):
            if not fn.lower().endswith(".json"):
                continue
            with open(os.path.join(data_dir, fn), encoding="utf-8") as f:
                data = json.load(f)
            if fn == "countries.json":
                data = data.get("countries", []) if isinstance(data, dict) else data
                self.countries = [str(c).strip() for c in data if str(c).strip()]
            elif fn == "coupons.json":
                self.coupons = {k.strip().upper(): int(v) for k, v in data.items()}
            else:
                data = data if isinstance(data, dict) else {"places": data}
                places = data.pop("places", None) or data.pop("orte", None) or []
                self.maps[fn] = dict(data, places=[p for p in places if isinstance(p, dict)])

    # ── accounts ──
    def account(self, username):
        return self.accounts.get((username or "").strip().lower())

    def auth(self, d, field="code", unknown_status=401):
        acc = self.account(s(d, "username"))
        need(acc is not None, unknown_status, "invalid_credentials" if unknown_status == 401 else "not_found",
             "Unknown user or wrong code", ok=False)
        need(check_secret(s(d, field), acc["salt"], acc["codeHash"]), 401, "invalid_credentials",
             "Unknown user or wrong code", ok=False)
        return acc

    def unlock(self, acc, country):
        names = [country]
        if norm(country) in META_PACKAGES:
            covered = [c for c in self.countries if norm(c) not in META_PACKAGES]
            if norm(country) == "europa":
                covered = [c for c in covered if norm(c) in EUROPE]
            names += covered
        have = {norm(k) for k in acc["kmz"]}
        for n in names:
            if norm(n) not in have:
                acc["kmz"].append(n)
                have.add(norm(n))

    def can_read(self, acc, fname):
        owned = {norm(k) for k in acc["kmz"]}
        base = norm(fname[:-5])
        return base in owned or bool(owned & {"vip", "weltweit"}) or ("europa" in owned and base in EUROPE)

    # ── places ──
    def map_file(self, name, create=False):
        name = (name or "").strip()
        if name in self.maps:
            return name
        for k in self.maps:
            if k.lower() == name.lower():
                return k
        if create:
            self.maps[name] = {"places": []}
            return name
        raise HttpError(404, "map_not_found", "Unknown countryJson")

    def by_place_id(self, fname, pid):
        try:
            key = base64.urlsafe_b64decode(pid + "=" * (-len(pid) % 4)).decode("utf-8")
            name, lat, lon = key.rsplit("|", 2)
            lat, lon = float(lat), float(lon)
        except (ValueError, binascii.Error, UnicodeDecodeError):
            raise HttpError(400, "invalid_place_id")
        for p in self.maps[fname]["places"]:
            if place_name(p) == name.strip() and same_pos(p, lat, lon):
                return p
        raise HttpError(404, "place_not_found", "No such place in this map file")

    def by_global_id(self, fname, gid):
        for p in self.maps[fname]["places"]:
            if str(p.get("globalId", "")) == str(gid) and str(gid) not in ("", "0"):
                return p
        raise HttpError(404, "place_not_found", "No place with this globalId in this map file")

    def resolve(self, d):
        """(file, place, placekey) from placeId or globalId plus countryJson."""
        fname = self.map_file(s(d, "countryJson"))
        if s(d, "placeId"):
            p = self.by_place_id(fname, s(d, "placeId"))
        elif s(d, "globalId"):
            p = self.by_global_id(fname, s(d, "globalId"))
        else:
            raise HttpError(400, "missing_place", "placeId or globalId required")
        gid = str(p.get("globalId") or "")
        pkey = f"gid:{gid}" if gid not in ("", "0") else f"vk:{place_name(p)}|{p.get('lat')}|{p.get('lon')}"
        return fname, p, pkey

    def remove_place(self, fname, p, pkey):
        self.maps[fname]["places"] = [x for x in self.maps[fname]["places"] if x is not p]
        self.votes.pop((fname, pkey), None)
        self.delete_votes.pop((fname, pkey), None)

    # ── chat ──
    def deliver(self, user, msg):
        self.inbox.setdefault(user, []).append(msg)

STATE = None
ROUTES = {}

def route(method, path):
    def deco(fn):
        ROUTES[(method, path)] = fn
        return fn
    return deco

# ───────────────────────────── accounts ─────────────────────────────
@route("GET", "/api/account/check")
def account_check(st, q):
    name = s(q, "username")
    need(name, 400, "username_missing")
    return {"available": st.account(name) is None, "username": name}

@route("GET", "/api/account/countries")
def account_countries(st, q):
    return list(st.countries)

@route("POST", "/api/account/create")
def account_create(st, d):
    u, c, country = s(d, "username"), s(d, "code"), s(d, "country")
    qkey, answer = s(d, "securityQuestionKey").lower(), s(d, "securityAnswer")
    need(0 < len(u) <= 40 and not any(ch in u for ch in "/\\|\n\r\t"), 400, "invalid_username")
    need(len(c) >= MIN_CODE_LEN, 400, "code_too_short", f"Code needs at least {MIN_CODE_LEN} characters")
    need(country, 400, "country_missing")
    need(norm(country) not in META_PACKAGES and safe_name(country), 400, "invalid_country")
    need(qkey in SECURITY_KEYS, 400, "security_question_missing")
    need(answer, 400, "security_answer_missing")
    need(s(d, "agbAccepted") == s(d, "policyAccepted") == "yes", 400, "terms_not_accepted")
    need(st.account(u) is None, 409, "username_taken")
    salt, digest = hash_secret(c)
    asalt, adigest = hash_secret(answer.lower())
    acc = {"username": u, "salt": salt, "codeHash": digest, "country": country, "createdAt": now_iso(),
           "questionKey": qkey, "answerSalt": asalt, "answerHash": adigest, "kmz": [], "avatar": "",
           "couponsUsed": {}, "lastCoupon": None}
    st.unlock(acc, country)
    st.accounts[u.lower()] = acc
    return {"ok": True, "username": u, "country": country, "createdAt": acc["createdAt"],
            "freigeschalteteKmz": acc["kmz"]}

def coupon_remaining(st, acc, coupon):
    return max(0, st.coupons.get(coupon, 0) - acc["couponsUsed"].get(coupon, 0))

@route("POST", "/api/account/login")
def account_login(st, d):
    acc = st.auth(d)
    out = {"ok": True, "username": acc["username"], "freigeschalteteKmz": acc["kmz"],
           "country": acc["country"], "avatar": acc["avatar"]}
    if acc["lastCoupon"]:
        out["losturbexCouponMapsRemaining"] = coupon_remaining(st, acc, acc["lastCoupon"])
    return out

def created_places(st, key):
    return [(fname, p) for fname, m in st.maps.items() for p in m["places"]
            if str(p.get("createdBy", "")).lower() == key]

@route("POST", "/api/account/export")
def account_export(st, d):
    acc = st.auth(d, unknown_status=404)
    return {"username": acc["username"].lower(), "usernameDisplay": acc["username"], "country": acc["country"],
            "createdAt": acc["createdAt"], "securityQuestionKey": acc["questionKey"], "agbAccepted": "yes",
            "policyAccepted": "yes", "freigeschaltet": True, "freigeschalteteKmz": acc["kmz"],
            "avatar": acc["avatar"], "losturbexCoupons": acc["couponsUsed"],
            "createdPlaces": [{"globalId": p.get("globalId"), "name": place_name(p), "countryJson": f}
                              for f, p in created_places(st, acc["username"].lower())]}

@route("POST", "/api/account/avatar")
def account_avatar(st, d):
    acc = st.auth(d)
    avatar = re.sub(r"\s", "", d.get("avatar") or "")
    need(avatar and valid_b64(avatar), 400, "invalid_avatar")
    need(len(avatar) <= MAX_IMAGE_B64, 413, "avatar_too_large")
    acc["avatar"] = avatar
    return {"ok": True}

@route("GET", "/api/account/avatar/public")
def account_avatar_public(st, q):
    acc = st.account(s(q, "username"))
    need(acc is not None, 404, "not_found")
    return {"username": acc["username"], "avatar": acc["avatar"]}

@route("POST", "/api/account/addCountry")
def account_add_country(st, d):
    acc = st.auth(d)
    country = s(d, "country")
    need(safe_name(country), 400, "country_missing")
    st.unlock(acc, country)
    return {"ok": True, "freigeschalteteKmz": acc["kmz"]}

@route("GET", "/api/account/security-question")
def account_security_question(st, q):
    acc = st.account(s(q, "username"))
    need(acc is not None, 404, "not_found")
    return {"questionKey": acc["questionKey"]}

@route("POST", "/api/account/reset-password")
def account_reset_password(st, d):
    acc = st.account(s(d, "username"))
    need(acc is not None, 404, "not_found")
    answer = s(d, "securityAnswer").lower()
    need(check_secret(answer, acc["answerSalt"], acc["answerHash"]), 401, "wrong_answer")
    need(len(s(d, "newCode")) >= MIN_CODE_LEN, 400, "code_too_short")
    acc["salt"], acc["codeHash"] = hash_secret(s(d, "newCode"))
    return {"ok": True}

@route("POST", "/api/account/changePassword")
def account_change_password(st, d):
    acc = st.auth(d, field="oldCode")
    need(len(s(d, "newCode")) >= MIN_CODE_LEN, 400, "code_too_short")
    acc["salt"], acc["codeHash"] = hash_secret(s(d, "newCode"))
    return {"ok": True}

@route("POST", "/api/account/deleteAccount")
def account_delete(st, d):
    acc = st.auth(d, unknown_status=404)
    key = acc["username"].lower()
    del st.accounts[key]
    st.inbox.pop(key, None)
    for g in st.groups.values():
        g["members"] = [m for m in g["members"] if m != key]
        g["invited"].discard(key)
    for call in st.calls.values():
        if key in (call["caller"], call["callee"]) and call["state"] in ("ringing", "active"):
            call["state"] = "ended"
    return {"ok": True}

@route("POST", "/api/account/validateLostUrbexCoupon")
def coupon_validate(st, d):
    acc = st.auth(d)
    coupon = s(d, "couponCode").upper()
    need(coupon in st.coupons, 400, "invalid_coupon")
    return {"ok": True, "remaining": coupon_remaining(st, acc, coupon), "maps": st.coupons[coupon]}

@route("POST", "/api/account/redeemLostUrbexCoupon")
def coupon_redeem(st, d):
    acc = st.auth(d)
    coupon = s(d, "couponCode").upper()
    need(coupon in st.coupons, 400, "invalid_coupon")
    wanted = [str(c).strip() for c in (d.get("countries") or []) if str(c).strip()]
    need(wanted, 400, "missing_fields")
    need(all(norm(c) not in META_PACKAGES and safe_name(c) for c in wanted), 400, "invalid_country",
         "Packages can't be redeemed with a coupon")
    owned = {norm(k) for k in acc["kmz"]}
    new = list(dict.fromkeys(c for c in wanted if norm(c) not in owned))
    remaining = coupon_remaining(st, acc, coupon)
    need(len(new) <= remaining, 400, "coupon_exhausted", f"Coupon has {remaining} maps left", remaining=remaining)
    for c in new:
        st.unlock(acc, c)
    acc["couponsUsed"][coupon] = acc["couponsUsed"].get(coupon, 0) + len(new)
    acc["lastCoupon"] = coupon
    return {"ok": True, "freigeschalteteKmz": acc["kmz"], "jsonFilesExact": [f"{c}.json" for c in new],
            "losturbexCouponMapsRemaining": coupon_remaining(st, acc, coupon)}

@route("GET", "/api/losturbex/my-places")
def my_places(st, q):
    acc = st.auth(q)
    return {"ok": True, "places": [
        {"name": place_name(p), "lat": p.get("lat"), "lon": p.get("lon"), "art": p.get("art", ""),
         "globalId": p.get("globalId", 0), "countryJson": f, "createdAt": p.get("createdAt", "")}
        for f, p in created_places(st, acc["username"].lower())]}

@route("GET", "/api/losturbex/find-country")
def find_country(st, q):
    gid = s(q, "globalId")
    for fname, m in st.maps.items():
        for p in m["places"]:
            if gid not in ("", "0") and str(p.get("globalId", "")) == gid:
                return {"countryName": fname[:-5], "file": fname, "globalId": p["globalId"]}
    raise HttpError(404, "not_found")

def map_json(st, q, fname):
    acc = st.auth(q)
    need(fname.lower().endswith(".json") and safe_name(fname), 400, "invalid_file")
    need(st.can_read(acc, fname), 403, "not_unlocked", "This map is not unlocked for the account")
    try:
        return st.maps[st.map_file(fname)]
    except HttpError:
        return {"places": []}

# ───────────────────────────── places ─────────────────────────────
@route("POST", "/api/place/vote")
def place_vote(st, d):
    acc = st.auth(d)
    vote = s(d, "vote").lower()
    need(vote in ("up", "down", "none", ""), 400, "invalid_vote")
    fname, p, pkey = st.resolve(d)
    votes = st.votes.setdefault((fname, pkey), {})
    user = acc["username"].lower()
    old = votes.pop(user, None)
    if old:
        p[old + "voteCount"] = max(0, int(p.get(old + "voteCount", 0)) - 1)
    if vote in ("up", "down"):
        votes[user] = vote
        p[vote + "voteCount"] = int(p.get(vote + "voteCount", 0)) + 1
    return {"ok": True, "upvoteCount": int(p.get("upvoteCount", 0)),
            "downvoteCount": int(p.get("downvoteCount", 0)), "myVote": votes.get(user, "")}

def place_votes(st, q, pid):
    acc = st.auth(q)
    fname, p, pkey = st.resolve(dict(q, placeId=pid))
    return {"upvoteCount": int(p.get("upvoteCount", 0)), "downvoteCount": int(p.get("downvoteCount", 0)),
            "myVote": st.votes.get((fname, pkey), {}).get(acc["username"].lower())}

def add_image(p, b64):
    b64 = re.sub(r"\s", "", b64 or "")
    need(b64, 400, "image_missing")
    need(len(b64) <= MAX_IMAGE_B64, 413, "image_too_large")
    need(valid_b64(b64), 400, "invalid_image")
    p.setdefault("images", []).append(b64)

@route("POST", "/api/place/images")
def place_images(st, d):
    st.auth(d)
    _, p, _ = st.resolve(d)
    add_image(p, d.get("base64"))
    return {"ok": True, "count": len(p["images"])}

@route("POST", "/api/place/images/chunk")
def place_image_chunk(st, d):
    st.auth(d)
    fname, p, pkey = st.resolve(d)
    uid, idx, total = s(d, "uploadId"), d.get("chunkIndex"), d.get("totalChunks")
    ints = isinstance(idx, int) and isinstance(total, int)
    need(uid and ints and 0 <= idx < total <= 1000, 400, "invalid_chunk")
    up = st.uploads.setdefault(uid, {"total": total, "chunks": {}, "key": (fname, pkey)})
    need(up["total"] == total and up["key"] == (fname, pkey), 400, "invalid_chunk",
         "uploadId belongs to another upload")
    up["chunks"][idx] = re.sub(r"\s", "", d.get("base64") or "")
    if sum(len(c) for c in up["chunks"].values()) > MAX_IMAGE_B64:
        del st.uploads[uid]
        raise HttpError(413, "image_too_large")
    complete = len(up["chunks"]) == total
    if complete:
        del st.uploads[uid]
        add_image(p, "".join(up["chunks"][i] for i in range(total)))
    return {"ok": True, "received": len(up["chunks"]), "complete": complete}

def place_images_get(st, q, pid):
    st.auth(q)
    _, p, _ = st.resolve(dict(q, placeId=pid))
    return [i for i in p.get("images", []) if isinstance(i, str) and i.strip()]

@route("POST", "/api/place/chat")
def place_chat(st, d):
    acc = st.auth(d)
    text = s(d, "text")
    need(text, 400, "text_missing")
    _, p, _ = st.resolve(d)
    p.setdefault("chat", []).append({"username": acc["username"], "text": text, "timestamp": now_iso()})
    return {"ok": True, "chat": p["chat"]}

def delete_vote_count(st, q):
    try:
        fname, _, pkey = st.resolve(q)
    except HttpError as e:
        if e.body["error"] == "place_not_found":
            return {"count": 0, "exists": False}
        raise
    return {"count": len(st.delete_votes.get((fname, pkey), ())), "threshold": DELETE_THRESHOLD}

def delete_vote(st, d):
    acc = st.auth(d)
    fname, p, pkey = st.resolve(d)
    user = acc["username"].lower()
    voters = st.delete_votes.setdefault((fname, pkey), set())
    if user in voters:
        raise HttpError(409, "already_voted", "already_voted: you already voted to delete this place",
                        count=len(voters))
    day = (user, datetime.now(timezone.utc).strftime("%Y-%m-%d"))
    today = st.daily.get(day, 0)
    if today >= DAILY_DELETE_LIMIT:
        raise HttpError(429, "daily_limit_exceeded",
                        'daily_limit_exceeded {"votesToday":%d,"limit":%d}' % (today, DAILY_DELETE_LIMIT),
                        votesToday=today, limit=DAILY_DELETE_LIMIT)
    st.daily[day] = today + 1
    voters.add(user)
    count = len(voters)
    if count >= DELETE_THRESHOLD:
        st.remove_place(fname, p, pkey)
        return {"ok": True, "deleted": True, "count": count}
    return {"ok": True, "deleted": False, "count": count, "threshold": DELETE_THRESHOLD}

for _path in ("/api/place/delete-votes", "/api/place/delete-vote", "/api/place/delete-votes-by-id",
              "/api/place/delete-vote-by-id"):
    ROUTES[("GET", _path)] = delete_vote_count
    ROUTES[("POST", _path)] = delete_vote

def resolve_country(st, d, acc):
    iso, name = s(d, "countryIso") or s(d, "countryCode"), s(d, "countryName") or s(d, "country")
    if iso.upper() in ISO_COUNTRIES:
        return ISO_COUNTRIES[iso.upper()][0]
    for c in st.countries:
        if name and norm(c) == norm(name) and norm(c) not in META_PACKAGES:
            return c
    for de, en in ISO_COUNTRIES.values():
        if name and norm(name) in (norm(de), norm(en)):
            return de
    if safe_name(name):
        return name
    return acc["country"]

@route("POST", "/api/place/create")
def place_create(st, d):
    acc = st.auth(d)
    name = s(d, "nameDe") or s(d, "name")
    need(name, 400, "name_missing")
    try:
        lat, lon = float(d.get("lat")), float(d.get("lon"))
    except (TypeError, ValueError):
        raise HttpError(400, "invalid_coordinates")
    need(-90 <= lat <= 90 and -180 <= lon <= 180, 400, "invalid_coordinates")
    country = resolve_country(st, d, acc)
    fname = st.map_file(f"{country}.json", create=True)
    need(not any(place_name(p) == name and same_pos(p, lat, lon) for p in st.maps[fname]["places"]),
         409, "place_exists", "A place with this name and position exists")
    place = {"globalId": st.next_gid, "name": name, "nameEn": s(d, "nameEn"),
             "description": s(d, "descriptionDe") or s(d, "description"), "descriptionEn": s(d, "descriptionEn"),
             "art": s(d, "art") or "Sonstiges", "lat": lat, "lon": lon, "upvoteCount": 0, "downvoteCount": 0,
             "chat": [], "images": [], "createdBy": acc["username"], "createdAt": now_iso(),
             "countryIso": (s(d, "countryIso") or s(d, "countryCode")).upper()}
    add_image(place, d.get("image") or d.get("imageBase64"))
    st.next_gid += 1
    st.maps[fname]["places"].append(place)
    return {"ok": True, "globalId": place["globalId"], "countryJson": fname, "countryName": country}

# ───────────────────────────── chat ─────────────────────────────
@route("GET", "/api/chat/user-exists")
def chat_user_exists(st, q):
    acc = st.account(s(q, "username"))
    return {"exists": acc is not None, "usernameDisplay": acc["username"] if acc else ""}

def new_message(sender, d, **extra):
    text, image, audio = s(d, "text"), s(d, "image"), s(d, "audio")
    need(text or image or audio, 400, "empty_message", ok=False)
    need(all(valid_b64(a) for a in (image, audio) if a), 400, "invalid_attachment", ok=False)
    mid = s(d, "msgId") or str(uuid.uuid4())
    return {"id": mid, "from": sender, "text": text, "image": image, "audio": audio,
            "timestamp": now_iso(), **extra}

@route("POST", "/api/chat/send")
def chat_send(st, d):
    acc = st.auth(d)
    to = st.account(s(d, "to"))
    need(to is not None, 404, "user_not_found", ok=False)
    sender = acc["username"].lower()
    msg = new_message(sender, d, type="direct", groupId="", groupName="")
    if (sender, msg["id"]) not in st.sent_ids:
        st.sent_ids.add((sender, msg["id"]))
        st.deliver(to["username"].lower(), msg)
    return {"ok": True, "id": msg["id"], "timestamp": msg["timestamp"]}

@route("GET", "/api/chat/inbox")
def chat_inbox(st, q):
    acc = st.auth(q)
    return {"ok": True, "messages": st.inbox.pop(acc["username"].lower(), [])}

def group_for(st, d):
    g = st.groups.get(s(d, "groupId"))
    need(g is not None, 404, "group_not_found", ok=False)
    return g

@route("POST", "/api/chat/group/create")
def group_create(st, d):
    acc = st.auth(d)
    me, name = acc["username"].lower(), s(d, "name")
    need(name, 400, "name_missing", ok=False)
    wanted = [str(m).strip().lower() for m in (d.get("members") or []) if str(m).strip()]
    unknown = [m for m in wanted if m not in st.accounts]
    need(not unknown, 404, "user_not_found", ok=False, users=unknown)
    gid = str(uuid.uuid4())
    invited = set(wanted) - {me}
    st.groups[gid] = {"id": gid, "name": name, "createdBy": me, "members": [me], "invited": invited,
                      "messages": [], "createdAt": now_iso()}
    for m in sorted(invited):
        st.deliver(m, {"id": str(uuid.uuid4()), "from": me, "text": name, "image": "", "audio": "",
                       "timestamp": now_iso(), "type": "group_invite", "groupId": gid, "groupName": name})
    return {"ok": True, "groupId": gid, "members": [me], "invited": sorted(invited)}

@route("POST", "/api/chat/group/join")
def group_join(st, d):
    acc = st.auth(d)
    g, me = group_for(st, d), acc["username"].lower()
    if me not in g["members"]:
        need(me in g["invited"], 403, "not_invited", ok=False)
        g["invited"].discard(me)
        g["members"].append(me)
    return {"ok": True, "groupId": g["id"], "name": g["name"], "members": g["members"],
            "messages": g["messages"], "createdBy": g["createdBy"]}

@route("POST", "/api/chat/group/leave")
def group_leave(st, d):
    acc = st.auth(d)
    g, me = group_for(st, d), acc["username"].lower()
    need(me in g["members"] or me in g["invited"], 403, "not_member", ok=False)
    g["invited"].discard(me)
    g["members"] = [m for m in g["members"] if m != me]
    if not g["members"]:
        del st.groups[g["id"]]
    return {"ok": True, "groupId": g["id"]}

@route("POST", "/api/chat/group/delete")
def group_delete(st, d):
    acc = st.auth(d)
    g = group_for(st, d)
    need(g["createdBy"] == acc["username"].lower(), 403, "not_creator", ok=False)
    del st.groups[g["id"]]
    return {"ok": True, "groupId": g["id"]}

@route("POST", "/api/chat/group/send")
def group_send(st, d):
    acc = st.auth(d)
    g, me = group_for(st, d), acc["username"].lower()
    need(me in g["members"], 403, "not_member", ok=False)
    msg = new_message(me, d, type="group_message", groupId=g["id"], groupName=g["name"])
    if (me, msg["id"]) not in st.sent_ids:
        st.sent_ids.add((me, msg["id"]))
        g["messages"].append(msg)
        for m in g["members"]:
            if m != me:
                st.deliver(m, msg)
    return {"ok": True, "id": msg["id"], "timestamp": msg["timestamp"]}

# ───────────────────────────── calls ─────────────────────────────
def call_state(call):
    if call["state"] == "ringing" and time.time() - call["started"] > RING_TIMEOUT_S:
        call["state"] = "missed"
    return call["state"]

def call_for(st, d, me):
    call = st.calls.get(s(d, "callId"))
    need(call and me in (call["caller"], call["callee"]), 404, "call_not_found", ok=False)
    return call

def signal(st, to, frm, kind, call_id):
    st.deliver(to, {"id": str(uuid.uuid4()), "from": frm, "text": call_id, "image": "", "audio": "",
                    "timestamp": now_iso(), "type": kind, "groupId": "", "groupName": ""})

@route("GET", "/api/call/poll")
def call_poll(st, q):
    me = st.auth(q)["username"].lower()
    ringing = [c for c in st.calls.values() if c["callee"] == me and call_state(c) == "ringing"]
    if not ringing:
        return {"ok": True}
    c = max(ringing, key=lambda c: c["started"])
    return {"ok": True, "callId": c["id"], "from": c["caller"], "state": "ringing"}

@route("POST", "/api/call/start")
def call_start(st, d):
    me = st.auth(d)["username"].lower()
    callee, cid = s(d, "callee").lower(), s(d, "callId")
    need(cid, 400, "callId_missing", ok=False)
    need(cid not in st.calls, 409, "call_exists", ok=False)
    need(callee in st.accounts, 404, "user_not_found", ok=False)
    need(callee != me, 400, "cannot_call_self", ok=False)
    if any(call_state(c) in ("ringing", "active") and {me, callee} & {c["caller"], c["callee"]}
           for c in st.calls.values()):
        raise HttpError(409, "busy", ok=False)
    st.calls[cid] = {"id": cid, "caller": me, "callee": callee, "state": "ringing", "started": time.time(),
                     "audio": {me: [], callee: []}}
    signal(st, callee, me, "call_incoming", cid)
    return {"ok": True, "callId": cid, "state": "ringing"}

@route("POST", "/api/call/respond")
def call_respond(st, d):
    me = st.auth(d)["username"].lower()
    call = call_for(st, d, me)
    need(call["callee"] == me and call_state(call) == "ringing", 409, "not_ringing", ok=False, state=call["state"])
    accept = d.get("accept") in (True, "true", "yes", 1)
    call["state"] = "active" if accept else "rejected"
    signal(st, call["caller"], me, "call_accepted" if accept else "call_rejected", call["id"])
    return {"ok": True, "callId": call["id"], "state": call["state"]}

@route("POST", "/api/call/end")
def call_end(st, d):
    me = st.auth(d)["username"].lower()
    call = call_for(st, d, me)
    if call_state(call) in ("ringing", "active"):
        call["state"] = "ended"
        call["endedBy"] = me
    return {"ok": True, "callId": call["id"], "state": call["state"]}

@route("GET", "/api/call/state")
def call_state_get(st, q):
    me = st.auth(q)["username"].lower()
    call = call_for(st, q, me)
    return {"ok": True, "callId": call["id"], "state": call_state(call), "caller": call["caller"],
            "callee": call["callee"]}

@route("POST", "/api/call/audio")
def call_audio_post(st, d):
    me = st.auth(d)["username"].lower()
    call = call_for(st, d, me)
    need(call_state(call) == "active", 409, "not_active", ok=False, state=call["state"])
    audio = re.sub(r"\s", "", d.get("audio") or "")
    need(audio and valid_b64(audio), 400, "invalid_audio", ok=False)
    call["audio"][me].append(audio)
    return {"ok": True, "seq": len(call["audio"][me])}

@route("GET", "/api/call/audio")
def call_audio_get(st, q):
    me = st.auth(q)["username"].lower()
    call = call_for(st, q, me)
    other = call["callee"] if me == call["caller"] else call["caller"]
    try:
        seq = max(0, int(s(q, "seq") or 0))
    except ValueError:
        raise HttpError(400, "invalid_seq", ok=False)
    chunks = call["audio"][other][seq:seq + AUDIO_CHUNKS_PER_FETCH]
    state = call_state(call)
    return {"ok": True, "chunks": chunks, "seq": seq + len(chunks),
            "ended": state in ("rejected", "ended", "missed"), "state": state}

# ───────────────────────────── HTTP ─────────────────────────────
PATTERNS = [(re.compile(r"^/api/json/([^/]+)$"), "GET", map_json),
            (re.compile(r"^/api/place/([^/]+)/votes$"), "GET", place_votes),
            (re.compile(r"^/api/place/([^/]+)/images$"), "GET", place_images_get)]

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "BackendStandIn/1.0"

    def log_message(self, fmt, *args):
        if os.environ.get("BACKEND_LOG"):
            sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    def reply(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self, method):
        parts = urlsplit(self.path)
        q = {k: v[-1] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        body = {}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        try:
            if method == "POST":
                try:
                    body = json.loads(raw.decode("utf-8") or "{}")
                except (ValueError, UnicodeDecodeError):
                    raise HttpError(400, "invalid_json")
                need(isinstance(body, dict), 400, "invalid_json")
            fn, args = ROUTES.get((method, parts.path)), ()
            if fn is None:
                for rx, m, f in PATTERNS:
                    match = rx.match(parts.path)
                    if match and m == method:
                        fn, args = f, (unquote_plus(match.group(1)),)
                        break
            if fn is None:
                known = any(p == parts.path for _, p in ROUTES) or any(r.match(parts.path) for r, _, _ in PATTERNS)
                raise HttpError(405 if known else 404, "method_not_allowed" if known else "not_found")
            with STATE.lock:
                result = fn(STATE, body if method == "POST" else q, *args)
            self.reply(200, result)
        except HttpError as e:
            self.reply(e.status, e.body)
        except Exception as e:  # a bug here must not take the server down
            sys.stderr.write(f"error on {method} {parts.path}: {e!r}\n")
            self.reply(500, {"error": "internal_error", "message": str(e)})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

def main():
    global STATE
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    STATE = State(sys.argv[2] if len(sys.argv) > 2 else None)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print(f"PORT {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
