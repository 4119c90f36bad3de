#!/usr/bin/env python3
"""Stand-in for the premium-link ("debrid") web service that the ProLeech app talks to.

The real service can't be reached from here, so this small standard-library HTTP server on
127.0.0.1 answers the same web API from its own state. It is also the "file host": it serves the
files of a folder at /files/NAME (HTTP Range supported); unlocking such a link gives a direct link
/dl/TOKEN/NAME, and a link to a missing file is dead. Torrents are a plain stand-in (no
BitTorrent): a torrent whose files exist in the folder becomes ready after --torrent-seconds and
its links are /files/ links.

  python3 stubs/service/proleech_service.py --port 0 --files DIR --account demo:demokey:premium
  (first stdout line: the base URL, e.g. http://127.0.0.1:41234; give it to the app through
  PROLEECH_BASE_URL)

API: POST /api/NAME, JSON body with user and key (except languages, translations, feedback and
sentinel) and the call's parameters; reply JSON {"ok": true, ...} or {"ok": false, "error": ...}.
"""
import argparse
import datetime
import hashlib
import http.server
import json
import math
import os
import secrets
import shutil
import sys
import tempfile
import threading
import time
import urllib.parse

GB = 1024 ** 3
LOCK = threading.RLock()
S = {"accounts": {}, "hosts": {}, "links": {}, "feedback": [], "next": 1}
OPT = None
MAX_DEVICES, PREMIUM_GB, FREE_GB = 3, 100, 2
TIME = "%Y-%m-%d %H:%M:%S UTC"
RESET_TZ = datetime.timezone(datetime.timedelta(hours=7))   # traffic resets at midnight GMT+7
LANGS = [{"code": "en", "name": "English"}, {"code": "de", "name": "Deutsch"}, {"code": "fr", "name": "Français"}]
TABLES = {
    "de": {"Downloads": "Downloads", "Account": "Konto", "History": "Verlauf", "Devices": "Geräte",
           "Settings": "Einstellungen", "Connect": "Verbinden", "Refresh": "Aktualisieren", "Log out": "Abmelden",
           "Pause": "Pausieren", "Resume": "Fortsetzen", "Remove": "Entfernen", "Cancel": "Abbrechen",
           "Search": "Suchen", "Language": "Sprache", "Download": "Herunterladen", "Delete": "Löschen",
           "Start all": "Alle starten", "Pause all": "Alle pausieren", "No downloads.": "Keine Downloads."},
    "fr": {"Downloads": "Téléchargements", "Account": "Compte", "History": "Historique", "Devices": "Appareils",
           "Settings": "Paramètres", "Connect": "Connexion", "Refresh": "Actualiser", "Log out": "Déconnexion",
           "Pause": "Pause", "Resume": "Reprendre", "Remove": "Retirer", "Cancel": "Annuler",
           "Search": "Rechercher", "Language": "Langue", "Download": "Télécharger", "Delete": "Supprimer",
           "Start all": "Tout démarrer", "Pause all": "Tout suspendre", "No downloads.": "Aucun téléchargement."},
}


class Fail(Exception):
    pass


def now():
    return datetime.datetime.now(datetime.timezone.utc).strftime(TIME)


def human(n):
    n = float(n)
    for u in ("B", "KB", "MB", "GB"):
        if n < 1024:
            return "%.0f %s" % (n, u) if u == "B" else "%.1f %s" % (n, u)
        n /= 1024
    return "%.1f TB" % n


def new_id():
    S["next"] += 1
    return S["next"] - 1


def add_account(user, key, premium=True, password=""):
    S["accounts"][user] = {
        "username": user, "key": key, "password": password or key, "premium": premium,
        "expires": (datetime.date.today() + datetime.timedelta(days=30)).isoformat() if premium else "",
        "traffic_used": 0, "day": "", "last_login": "", "last_ip": "", "last_ua": "", "bwmode": "daily",
        "hosts_used": {}, "history": [], "devices": [], "torrents": [], "inspects": []}


def reset_day():
    return datetime.datetime.now(RESET_TZ).date()


def today(a):
    """Traffic resets at midnight GMT+7."""
    d = reset_day().isoformat()
    if a["day"] != d:
        a.update(day=d, traffic_used=0, hosts_used={})


def total(a):
    t = (PREMIUM_GB if a["premium"] else FREE_GB) * GB
    return int(t * 1.5) if a["bwmode"] == "two_days_75" else t


def file_for(path):
    """The served file for a /files/REL path, or None."""
    if not path.startswith("/files/"):
        return None
    root = os.path.realpath(OPT.files)
    p = os.path.realpath(os.path.join(root, urllib.parse.unquote(path[7:])))
    return p if p.startswith(root + os.sep) and os.path.isfile(p) else None


def link_state(link):
    u = urllib.parse.urlsplit(link)
    host = (u.hostname or "").lower()
    h = S["hosts"].get(host)
    if not h:
        return host, None, "unsupported", "host not supported: %s" % (host or "?")
    if h["status"] != "up":
        return host, None, "down", "host is down: %s" % host
    f = file_for(u.path)
    return (host, f, "alive", "") if f else (host, None, "dead", "dead link: file not found")


# ---- API ----
def api_login(h, a, p):
    a.update(last_login=now(), last_ip=h.client_address[0], last_ua=h.headers.get("User-Agent", ""))
    return api_account(h, a, p)


def api_account(h, a, p):
    today(a)
    keys = ("username", "premium", "expires", "traffic_used", "last_login", "last_ip", "last_ua", "bwmode",
            "hosts_used")
    return {"account": dict({k: a[k] for k in keys}, traffic_total=total(a), bw_locked_until=locked_until(a),
                            max_devices=MAX_DEVICES)}


def api_hosts(h, a, p):
    return {"hosts": [{"host": k, "status": v["status"]} for k, v in sorted(S["hosts"].items())]}


def api_limits(h, a, p):
    today(a)
    return {"limits": [{"host": k, "limit": v["limit"], "used": a["hosts_used"].get(k, 0)}
                       for k, v in sorted(S["hosts"].items())]}


def api_unlock(h, a, p):
    link = str(p.get("link") or "").strip()
    host, f, st, err = link_state(link)
    if err:
        raise Fail(err)
    today(a)
    size, name = os.path.getsize(f), os.path.basename(f)
    if a["traffic_used"] + size > total(a):
        raise Fail("traffic limit reached")
    if a["hosts_used"].get(host, 0) + size > S["hosts"][host]["limit"]:
        raise Fail("daily limit for %s reached" % host)
    if p.get("remote"):   # re-host on the "cloud" first
        d = os.path.join(OPT.cloud, secrets.token_hex(6))
        os.makedirs(d)
        f = shutil.copy(f, os.path.join(d, name))
    tok = secrets.token_urlsafe(12)
    S["links"][tok] = f
    a["traffic_used"] += size
    a["hosts_used"][host] = a["hosts_used"].get(host, 0) + size
    direct = "http://%s/dl/%s/%s" % (h.headers.get("Host"), tok, urllib.parse.quote(name))
    item = {"id": new_id(), "filename": name, "filesize": human(size), "size": size, "date": now(), "host": host,
            "original_link": link, "direct_link": direct, "remote": bool(p.get("remote"))}
    a["history"].insert(0, item)
    return {"link": direct, "filename": name, "size": size, "host": host, "history_id": item["id"]}


def api_check(h, a, p):
    out = []
    for link in p.get("links") or []:
        host, f, st, err = link_state(str(link))
        out.append({"link": link, "status": st, "host": host, "error": err,
                    "filename": os.path.basename(f) if f else "", "size": os.path.getsize(f) if f else 0})
    return {"results": out}


def page_of(items, p, per):
    pages = max(1, math.ceil(len(items) / per))
    n = max(1, min(pages, int(p.get("page") or 1)))
    return {"items": items[(n - 1) * per:n * per], "page": n, "total_pages": pages}


def api_history(h, a, p):
    return page_of(a["history"], p, 20)


def api_history_delete(h, a, p):
    ids = set(p.get("ids") or [])
    before = len(a["history"])
    a["history"] = [x for x in a["history"] if x["id"] not in ids]
    return {"removed": before - len(a["history"])}


def api_devices(h, a, p):
    return {"devices": [{k: v for k, v in d.items() if k != "token"} for d in a["devices"]],
            "max_devices": MAX_DEVICES}


def api_device_register(h, a, p):
    uid = str(p.get("uid") or "")
    if not uid:
        raise Fail("device uid missing")
    d = next((d for d in a["devices"] if d["uid"] == uid), None)
    if not d:
        if len(a["devices"]) >= MAX_DEVICES:
            raise Fail("device limit reached (%d)" % MAX_DEVICES)
        d = {"id": new_id(), "uid": uid, "label": str(p.get("label") or ""), "created": now(), "last_seen": now()}
        a["devices"].append(d)
    d["token"] = secrets.token_hex(16)
    return {"id": d["id"], "token": d["token"]}


def device(a, p):
    d = next((d for d in a["devices"] if d["id"] == p.get("id")), None)
    if not d:
        raise Fail("no such device")
    return d


def api_device_rename(h, a, p):
    device(a, p)["label"] = str(p.get("label") or "")[:60]
    return {}


def api_device_remove(h, a, p):
    a["devices"].remove(device(a, p))
    return {}


def locked_until(a):
    """While a switch to two_days_75 holds, the end of its two-day window; else ""."""
    end = a.get("bw_lock_end", 0)
    return datetime.datetime.fromtimestamp(end, datetime.timezone.utc).strftime(TIME) if end > time.time() else ""


def api_bwmode(h, a, p):
    if p.get("mode"):
        if not a["premium"]:
            raise Fail("Premium only")
        if p["mode"] not in ("daily", "two_days_75"):
            raise Fail("unknown mode")
        if p["mode"] != a["bwmode"]:
            until = locked_until(a)
            if until:
                raise Fail("bandwidth mode locked until %s" % until)
            if p["mode"] == "two_days_75":   # holds until the second traffic reset
                d = reset_day()
                a["bw_lock_end"] = datetime.datetime(d.year, d.month, d.day, tzinfo=RESET_TZ).timestamp() + 2 * 86400
            a["bwmode"] = p["mode"]
    return {"mode": a["bwmode"], "locked_until": locked_until(a), "premium": a["premium"]}


def api_feedback(h, a, p):
    if not str(p.get("message") or "").strip():
        raise Fail("message is empty")
    item = {k: str(p.get(k) or "") for k in ("user", "category", "message", "contact", "log")}
    item.update(id=new_id(), time=now())
    S["feedback"].append(item)
    return {"id": item["id"]}


def api_sentinel(h, a, p):
    a = S["accounts"].get(str(p.get("user") or ""))
    if not a or a["password"] != p.get("password"):
        raise Fail("wrong username or password")
    if p.get("remove_device_id"):
        a["devices"] = [d for d in a["devices"] if d["id"] != p["remove_device_id"]]
    return {"api_key": a["key"]}


def api_languages(h, a, p):
    return {"languages": LANGS}


def api_translations(h, a, p):
    if p.get("lang") not in TABLES:
        raise Fail("unknown language")
    return {"table": TABLES[p["lang"]]}


# ---- torrents (plain stand-in) ----
def bdecode(d, i=0):
    c = d[i:i + 1]
    if c == b"i":
        j = d.index(b"e", i)
        return int(d[i + 1:j]), j + 1
    if c in (b"l", b"d"):
        out, i = [], i + 1
        while d[i:i + 1] != b"e":
            v, i = bdecode(d, i)
            out.append(v)
        return (dict(zip(out[::2], out[1::2])) if c == b"d" else out), i + 1
    j = d.index(b":", i)
    n = int(d[i:j])
    return d[j + 1:j + 1 + n], j + 1 + n


def bencode(v):
    if isinstance(v, int):
        return b"i%de" % v
    if isinstance(v, bytes):
        return b"%d:%s" % (len(v), v)
    if isinstance(v, list):
        return b"l" + b"".join(map(bencode, v)) + b"e"
    return b"d" + b"".join(bencode(k) + bencode(v[k]) for k in sorted(v)) + b"e"


def from_magnet(m):
    q = urllib.parse.parse_qs(urllib.parse.urlsplit(m).query)
    xt = next((x for x in q.get("xt", []) if x.lower().startswith("urn:btih:")), "")
    if not xt:
        raise Fail("invalid magnet link")
    name = (q.get("dn") or [""])[0]
    base = os.path.realpath(os.path.join(OPT.files, name)) if name else ""
    files = []
    if base and os.path.isfile(base):
        files = [{"path": name, "rel": name, "size": os.path.getsize(base)}]
    elif base and os.path.isdir(base) and base.startswith(os.path.realpath(OPT.files)):
        for dp, _, fs in os.walk(base):
            for f in sorted(fs):
                rp = os.path.relpath(os.path.join(dp, f), base).replace(os.sep, "/")
                files.append({"path": rp, "rel": name + "/" + rp, "size": os.path.getsize(os.path.join(dp, f))})
    return xt[9:].lower(), name or xt[9:], files


def from_torrent(b64):
    import base64
    try:
        top, _ = bdecode(base64.b64decode(b64))
        info = top[b"info"]
        name = info[b"name"].decode()
        if b"files" in info:
            fs = [("/".join(x.decode() for x in f[b"path"]), f[b"length"]) for f in info[b"files"]]
            files = [{"path": p, "rel": name + "/" + p, "size": n} for p, n in fs]
        else:
            files = [{"path": name, "rel": name, "size": info[b"length"]}]
        return hashlib.sha1(bencode(info)).hexdigest(), name, files
    except Exception:
        raise Fail("invalid torrent")


def api_torrent_add(h, a, p):
    if p.get("torrent_b64"):
        tid, name, files = from_torrent(p["torrent_b64"])
    else:
        tid, name, files = from_magnet(str(p.get("magnet") or ""))
    old = next((t for t in a["torrents"] if t["torrent_id"] == tid), None)
    if old:
        return {"id": old["id"], "torrent_id": tid, "name": old["name"]}
    wanted = p.get("files_wanted")
    for i, f in enumerate(files):
        f.update(id=i + 1, wanted=wanted is None or f["path"] in wanted)
    t = {"id": new_id(), "torrent_id": tid, "name": name, "files": files, "split": int(p.get("split") or 0),
         "added": time.time()}
    a["torrents"].insert(0, t)
    return {"id": t["id"], "torrent_id": tid, "name": name}


def tview(t, files=False):
    want = [f for f in t["files"] if f["wanted"]]
    size = sum(f["size"] for f in want)
    have = want and all(os.path.isfile(os.path.join(OPT.files, f["rel"])) for f in want)
    el = time.time() - t["added"]
    prog = (min(100, int(el * 100 / OPT.torrent_seconds)) if OPT.torrent_seconds > 0 else 100) if have else 0
    state = ("downloaded" if prog >= 100 else "downloading") if have else (
        "metadata" if not t["files"] else "no files selected" if not want else "stalled")
    v = {"id": t["id"], "torrent_id": t["torrent_id"], "name": t["name"], "state": state, "progress": prog,
         "ready": prog >= 100, "size": human(size), "bytes": size, "seeders": 5 if have else 0,
         "speed_bps": int(size / OPT.torrent_seconds) if have and prog < 100 else 0,
         "eta_sec": int(OPT.torrent_seconds - el) + 1 if have and prog < 100 else 0, "split": t["split"]}
    if files:
        v["files"] = [{k: f[k] for k in ("id", "path", "size", "wanted")} for f in t["files"]]
    return v


def torrent(a, p):
    t = next((t for t in a["torrents"] if t["torrent_id"] == p.get("torrent_id")), None)
    if not t:
        raise Fail("no such torrent")
    return t


def api_torrent_list(h, a, p):
    return page_of([tview(t) for t in a["torrents"]], p, 10)


def api_torrent_status(h, a, p):
    return {"torrent": tview(torrent(a, p), True)}


def api_torrent_links(h, a, p):
    t = torrent(a, p)
    ready = tview(t)["ready"]
    host = h.headers.get("Host")
    return {"ready": ready, "links": [
        {"filename": os.path.basename(f["path"]), "size": f["size"],
         "link": "http://%s/files/%s" % (host, urllib.parse.quote(f["rel"]))}
        for f in t["files"] if f["wanted"]] if ready else []}


def api_torrent_set_wanted(h, a, p):
    t = torrent(a, p)
    for f in t["files"]:
        if f["id"] in (p.get("ids") or []):
            f["wanted"] = bool(p.get("wanted"))
    return {}


def api_torrent_remove(h, a, p):
    before = len(a["torrents"])
    a["torrents"] = [t for t in a["torrents"] if t["id"] not in (p.get("ids") or [])]
    return {"removed": before - len(a["torrents"])}


def api_torrent_inspect(h, a, p):
    m = str(p.get("magnet") or "")
    _, name, files = from_magnet(m)
    if files:
        if m in a["inspects"]:
            a["inspects"].remove(m)
        return {"pending": False, "name": name, "files": [{"path": f["path"], "size": f["size"]} for f in files]}
    if m not in a["inspects"]:
        a["inspects"].append(m)   # metadata still being fetched (no peer has it)
    return {"pending": True}


def api_torrent_inspect_cancel(h, a, p):
    if p.get("magnet") in a["inspects"]:
        a["inspects"].remove(p["magnet"])
    return {}


PUBLIC = ("languages", "translations", "feedback", "sentinel")
API = {k[4:]: v for k, v in globals().items() if k.startswith("api_")}


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def reply(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        name = self.path.split("?")[0][5:] if self.path.startswith("/api/") else ""
        try:
            p = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            return self.reply(400, {"ok": False, "error": "bad request"})
        if name not in API:
            return self.reply(404, {"ok": False, "error": "unknown call"})
        with LOCK:
            a = S["accounts"].get(str(p.get("user") or ""))
            if name not in PUBLIC:
                if not a or not secrets.compare_digest(a["key"], str(p.get("key") or "")):
                    return self.reply(401, {"ok": False, "error": "invalid username or API key"})
                d = next((d for d in a["devices"] if d.get("token") == p.get("device")), None)
                if d:
                    d["last_seen"] = now()
            try:
                code, res = 200, dict(API[name](self, a, p), ok=True)
            except Fail as e:
                code, res = 400, {"ok": False, "error": str(e)}
        self.reply(code, res)

    def do_GET(self):
        path = self.path.split("?")[0]
        f = file_for(path)
        if path.startswith("/dl/"):
            with LOCK:
                f = S["links"].get(path.split("/")[2])
            f = f if f and os.path.isfile(f) else None
        if not f:
            return self.reply(404, {"ok": False, "error": "not found"})
        size = os.path.getsize(f)
        start, end, code = 0, size - 1, 200
        rng = self.headers.get("Range", "")
        if rng.startswith("bytes="):
            a, _, b = rng[6:].split(",")[0].partition("-")
            try:
                start, end = (int(a), min(int(b) if b else size - 1, size - 1)) if a else (max(0, size - int(b)), size - 1)
            except ValueError:
                start = size
            if start > end or start >= size:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % size)
                self.send_header("Content-Length", "0")
                return self.end_headers()
            code = 206
        self.send_response(code)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(end - start + 1))
        if code == 206:
            self.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, size))
        self.end_headers()
        try:
            with open(f, "rb") as fh:
                fh.seek(start)
                left = end - start + 1
                while left > 0:
                    b = fh.read(min(65536, left))
                    if not b:
                        break
                    self.wfile.write(b)
                    left -= len(b)
        except (BrokenPipeError, ConnectionResetError):
            pass


def main(argv=None):
    global OPT
    ap = argparse.ArgumentParser(description="Stand-in for the premium-link web service.")
    ap.add_argument("--port", type=int, default=0, help="0 = any free port")
    ap.add_argument("--files", default=None, help="folder served as the file host at /files/")
    ap.add_argument("--account", action="append", default=[], help="user:key[:premium|free[:password]]")
    ap.add_argument("--torrent-seconds", type=float, default=3)
    OPT = ap.parse_args(argv)
    OPT.files = OPT.files or tempfile.mkdtemp(prefix="proleech-files-")
    OPT.cloud = tempfile.mkdtemp(prefix="proleech-cloud-")
    for h in ("127.0.0.1", "localhost"):
        S["hosts"].setdefault(h, {"status": "up", "limit": 50 * GB})
    S["hosts"].setdefault("down.example", {"status": "down", "limit": 10 * GB})
    for x in (s.split(":") for s in OPT.account):
        if x[0] not in S["accounts"]:
            add_account(x[0], x[1], (x[2] if len(x) > 2 else "premium") != "free", x[3] if len(x) > 3 else "")
    srv = http.server.ThreadingHTTPServer(("127.0.0.1", OPT.port), Handler)
    srv.daemon_threads = True
    print("http://127.0.0.1:%d" % srv.server_address[1], flush=True)
    print("serving %s; accounts: %s" % (OPT.files, ", ".join(S["accounts"]) or "none"), file=sys.stderr, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
