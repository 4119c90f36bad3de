"""proleech_bridge: the app's engine, called by download/PyEngine.kt through Chaquopy.

Every function takes PyEngine's positional arguments and returns ONE string of JSON: an
object with "ok" (and "error", or "setting_error" for a bad setting value, when ok is false),
except task_list, which returns a JSON array of tasks. Task fields: id url filename path host
status (Ready, Queued, Downloading, Paused, Completed, Error, Dead, Cancelled, Checking…) error
size downloaded percent speed (bytes/s) speed_limit (KB/s) direct_link working active.

Account-side work goes to the service's web API at one base URL: start_engine's base_url or,
when blank, the environment variable PROLEECH_BASE_URL. Requests are POST BASE/api/NAME with a
JSON body carrying user, key (and device, this device's token) and the call's parameters; the
reply is JSON with "ok" and "error".
"""
import base64
import functools
import hashlib
import json
import os
import platform
import re
import sys
import threading

from .engine import (CHECKING, COMPLETED, CANCELLED, DEAD, DOWNLOADING, PAUSED, QUEUED, STARTABLE,
                     Engine, EngineError, human, safe_name)
from .local import LocalError, _unlink, b64_bytes, extract_zip, parse_torrent_bytes

E = Engine()
MAX_TORRENT = 32 * 1024 * 1024


def _bridge(fn):
    @functools.wraps(fn)
    def call(*args):
        try:
            r = fn(*args)
        except EngineError as e:
            r = {"ok": False, "error": str(e)}
            if e.setting:
                r["setting_error"] = str(e)
        except LocalError as e:
            r = {"ok": False, "error": str(e)}
        except Exception as e:   # never let a Python exception reach Kotlin as a crash
            E.log("%s failed: %s: %s" % (fn.__name__, e.__class__.__name__, e))
            r = {"ok": False, "error": "internal error: %s" % e}
        return json.dumps(r)
    return call


def _s(v):
    return "" if v is None else str(v).strip()


def _b(v):
    return v.strip().lower() in ("true", "1", "yes") if isinstance(v, str) else bool(v)


def _i(v, default=0):
    try:
        return int(v)
    except (TypeError, ValueError):
        return default


def _ids(csv):
    ids = [int(x) for x in re.findall(r"\d+", _s(csv))]   # "1,2" (or a list's "[1, 2]")
    if not ids:
        raise EngineError("nothing selected")
    return ids


OK = {"ok": True}

# ---- lifecycle ----


@_bridge
def configure(app_dir):
    return E.configure(_s(app_dir) or ".")


@_bridge
def set_secret_backend(obj):
    E.secret, E.token = obj, None
    return OK


@_bridge
def set_android_id(value):
    E.android_id = _s(value)
    return OK


@_bridge
def set_observer(obj):
    E.observer = obj
    E._threads()
    return OK


@_bridge
def start_engine(download_dir, base_url="", username="", api_key=""):
    d = _s(download_dir)
    if d:
        os.makedirs(d, exist_ok=True)
        E.download_dir = os.path.abspath(d)
    if _s(base_url):
        E.base = _s(base_url)
    E.user, E.key = _s(username), _s(api_key)
    E._threads()
    if not (E.user and E.key):
        raise EngineError("username and API key are required")
    a = E.api("login")["account"]
    E.log("logged in as %s (%s)" % (E.user, "premium" if a.get("premium") else "free"))
    if E.android_id and E.secret is not None and not E.device_token():
        try:   # bind this device; it binds again on the next start after being removed
            _register()
        except Exception as e:
            E.log("device bind skipped: %s" % e)
    return dict(OK, **_acct(a))


@_bridge
def status():
    with E.lock:
        ts = list(E.tasks)
    return {"ok": True, "started": bool(E.download_dir), "connected": bool(E.user and E.key),
            "username": E.user, "tasks": len(ts), "running": len(E.runs),
            "working": sum(1 for t in ts if E.view(t)["working"]),
            "speed": int(sum(t.get("speed") or 0 for t in ts if t["status"] == DOWNLOADING))}


@_bridge
def diag():
    return {"ok": True, "python": sys.version.split()[0], "platform": platform.platform(),
            "app_dir": E.app_dir or "", "download_dir": E.download_dir or "",
            "base_url_set": bool(E.base or os.environ.get("PROLEECH_BASE_URL")),
            "tasks": len(E.tasks), "running": len(E.runs), "threads": threading.active_count(),
            "proxy": E.s["proxy"], "device_bound": bool(E.device_token()), "log_bytes": len(E.log_text())}


def _drop(status):
    """Takes every task in this status off the list; returns how many went."""
    with E.lock:
        gone = [t for t in E.tasks if t["status"] == status]
        E.tasks = [t for t in E.tasks if t["status"] != status]
        E.save()
    for t in gone:
        E.emit("removed", t["id"])
    return {"ok": True, "removed": len(gone)}


@_bridge
def cleanup():
    return _drop(COMPLETED)


@_bridge
def shutdown():
    n = _pause_where((QUEUED, DOWNLOADING))
    for tid in list(E.runs):
        E.stop_run(tid)
    E.save()
    E.log("engine shut down")
    return {"ok": True, "paused": n}


@_bridge
def log_text():
    return {"ok": True, "text": E.log_text()}

# ---- tasks ----


@_bridge
def add_link(url, remote_upload=False):
    return E.add(_s(url), _b(remote_upload), start=False)


@_bridge
def add_and_start(url, remote_upload=False):
    return E.add(_s(url), _b(remote_upload), start=True)


def _start(tid):
    with E.lock:
        t = E.find(_s(tid))
        if t["status"] == COMPLETED:
            raise EngineError("already completed")
        if t["status"] in STARTABLE:
            t["retries"] = 0
            E.set_status(t, QUEUED)
        return {"ok": True, "id": t["id"], "status": t["status"]}


@_bridge
def start(task_id):
    return _start(task_id)


@_bridge
def resume(task_id):
    return _start(task_id)


@_bridge
def pause(task_id):
    with E.lock:
        t = E.find(_s(task_id))
        if t["status"] not in (QUEUED, DOWNLOADING) and not t.get("retry_at"):   # or awaiting auto-retry
            raise EngineError("task is not running")
        E.set_status(t, PAUSED)
        E.stop_run(t["id"], wait=False)
    return {"ok": True, "id": t["id"], "status": PAUSED}


@_bridge
def cancel(task_id):
    with E.lock:
        t = E.find(_s(task_id))
        if t["status"] == COMPLETED:
            raise EngineError("already completed")
        E.set_status(t, CANCELLED)
    E.stop_run(t["id"])
    _unlink(t["path"] + ".part")
    with E.lock:
        t.update(segs=None, downloaded=0)
        E.save()
    return {"ok": True, "id": t["id"], "status": CANCELLED}


@_bridge
def remove(task_id, delete_file=False):
    with E.lock:
        t = E.find(_s(task_id))
        E.tasks.remove(t)
        E.save()
    E.stop_run(t["id"])
    if _b(delete_file):
        _unlink(t["path"])
        _unlink(t["path"] + ".part")
    E.log("removed %s%s" % (t["filename"], " and its file" if _b(delete_file) else ""))
    E.emit("removed", t["id"])
    return {"ok": True, "id": t["id"], "removed": 1}


@_bridge
def rename(task_id, new_name):
    if not _s(new_name):
        raise EngineError("name is empty")
    name = safe_name(new_name)
    with E.lock:
        t = E.find(_s(task_id))
        if t["id"] in E.runs or t["status"] == CHECKING:
            raise EngineError("pause the download first")
        new = os.path.join(os.path.dirname(t["path"]), name)
        if new != t["path"] and (os.path.exists(new) or os.path.exists(new + ".part")
                                 or any(x["path"] == new for x in E.tasks)):
            raise EngineError("a file with that name already exists")
        for a, b in ((t["path"], new), (t["path"] + ".part", new + ".part")):
            if os.path.exists(a):
                os.rename(a, b)
        t["filename"], t["path"] = name, new
        E.save()
    E.emit("updated", t["id"])
    return {"ok": True, "id": t["id"], "filename": name, "path": new}


@_bridge
def task_list():
    with E.lock:
        return [E.view(t) for t in E.tasks]


@_bridge
def task_state(task_id):
    with E.lock:
        return dict(OK, **E.view(E.find(_s(task_id))))


@_bridge
def set_task_speed(task_id, kbs):
    kbs = max(0, _i(kbs))
    with E.lock:
        t = E.find(_s(task_id))
        t["speed_limit"] = kbs
        if t["id"] in E.runs:
            E.runs[t["id"]].limit.set(kbs)
        E.save()
    E.emit("updated", t["id"])
    return {"ok": True, "id": t["id"], "speed_kbs": kbs}


@_bridge
def start_all():
    return {"ok": True, "count": E.start_all()}


def _pause_where(states):
    n = 0
    with E.lock:
        for t in E.tasks:
            if t["status"] in states:
                E.set_status(t, PAUSED)
                E.stop_run(t["id"], wait=False)
                n += 1
    return n


@_bridge
def pause_all():
    return {"ok": True, "count": _pause_where((QUEUED, DOWNLOADING))}


@_bridge
def resume_all():
    n = 0
    with E.lock:
        for t in E.tasks:
            if t["status"] == PAUSED:
                E.set_status(t, QUEUED)
                n += 1
    return {"ok": True, "count": n}


@_bridge
def move(task_id, delta):
    with E.lock:
        t = E.find(_s(task_id))
        i = E.tasks.index(t)
        j = max(0, min(len(E.tasks) - 1, i + _i(delta)))
        E.tasks.insert(j, E.tasks.pop(i))
        E.save()
    E.emit("updated", t["id"])
    return {"ok": True, "id": t["id"], "index": j}


@_bridge
def check_all():
    return {"ok": True, "count": E.check_all()}


@_bridge
def remove_dead():
    return _drop(DEAD)


@_bridge
def check_links(urls_json):
    try:
        urls = json.loads(_s(urls_json) or "[]")
        assert isinstance(urls, list)
    except (ValueError, AssertionError):
        raise EngineError("invalid link list")
    res = E.check(urls[:1000])
    ok = sum(1 for r in res if r["valid"])
    return {"ok": True, "results": res, "valid": ok, "invalid": len(res) - ok}


@_bridge
def extract_task(task_id, password=""):
    with E.lock:
        t = E.find(_s(task_id))
    if t["status"] != COMPLETED:
        raise EngineError("download not finished")
    count, dest = extract_zip(t["path"], "" if password is None else str(password))
    E.log("extracted %d file(s) from %s" % (count, t["filename"]))
    return {"ok": True, "count": count, "dest": dest}

# ---- settings ----


def _get(*keys):
    return dict(OK, **{k: E.s[k] for k in keys})


def _set(**kv):
    with E.lock:
        E.s.update(kv)
        E.save_settings()
    E.wake.set()


SETTINGS = ("max_concurrent", "conns", "speed_kbs")
FLAGS = ("check_on_add", "auto_start", "complete_action")
AUTOMATION = ("auto_retry", "auto_retry_max", "schedule_enabled", "schedule_time", "route_by_host")


@_bridge
def get_settings():
    return _get(*SETTINGS)


@_bridge
def set_settings(max_concurrent, conns, speed_kbs):
    _set(max_concurrent=max(1, min(10, _i(max_concurrent, 3))), conns=max(1, min(16, _i(conns, 4))),
         speed_kbs=max(0, _i(speed_kbs)))
    E.glimit.set(E.s["speed_kbs"])
    return _get(*SETTINGS)


@_bridge
def get_flags():
    return _get(*FLAGS)


@_bridge
def set_flags(check_on_add, auto_start, complete_action):
    _set(check_on_add=_b(check_on_add), auto_start=_b(auto_start), complete_action=_s(complete_action) or "none")
    return _get(*FLAGS)


@_bridge
def get_remote_upload():
    return {"ok": True, "enabled": E.s["remote_upload"]}


@_bridge
def set_remote_upload(enabled):
    _set(remote_upload=_b(enabled))
    return get_remote_upload.__wrapped__()


@_bridge
def get_automation():
    return _get(*AUTOMATION)


@_bridge
def set_automation(auto_retry, auto_retry_max, schedule_enabled, schedule_time, route_by_host):
    hm = _s(schedule_time).split(":")
    if len(hm) != 2 or not all(x.isdigit() for x in hm) or int(hm[0]) > 23 or int(hm[1]) > 59:
        raise EngineError("start time must be HH:MM", setting=True)
    _set(auto_retry=_b(auto_retry), auto_retry_max=max(0, min(20, _i(auto_retry_max, 3))),
         schedule_enabled=_b(schedule_enabled), schedule_time="%02d:%02d" % (int(hm[0]), int(hm[1])),
         route_by_host=_b(route_by_host))
    return _get(*AUTOMATION)


@_bridge
def get_proxy():
    return {"ok": True, "enabled": E.s["proxy"], "mode": "system" if E.s["proxy"] else "off"}


@_bridge
def set_proxy(enabled):
    _set(proxy=_b(enabled))
    return get_proxy.__wrapped__()

# ---- account (service web API) ----


def _acct(a):
    used, total = int(a.get("traffic_used") or 0), int(a.get("traffic_total") or 0)
    left = max(0, total - used)
    gb = 1024 ** 3
    out = {k: a.get(k, "") for k in ("username", "expires", "last_login", "last_ip", "last_ua",
                                     "bwmode", "bw_locked_until")}
    out.update(premium=bool(a.get("premium")), max_devices=int(a.get("max_devices") or 0),
               used_bytes=used, left_bytes=left, total_bytes=total, used=human(used), left=human(left),
               total=human(total), used_gb=round(used / gb, 2), left_gb=round(left / gb, 2),
               total_gb=round(total / gb, 2))
    return out


@_bridge
def account():
    return dict(OK, **_acct(E.api("account")["account"]))


@_bridge
def account_full():
    a = E.api("account")["account"]
    base = E.base_url()
    used = sorted((a.get("hosts_used") or {}).items(), key=lambda kv: -kv[1])
    return dict(OK, **_acct(a), hosts_used=[
        {"host": h, "used_bytes": n, "used": human(n), "favicon": "%s/favicon/%s" % (base, h)} for h, n in used])


@_bridge
def hosts():
    hs = E.api("hosts")["hosts"]
    return {"ok": True, "hosts": hs, "count": len(hs),
            "supported": [h["host"] for h in hs if h["status"] == "up"],
            "down": [h["host"] for h in hs if h["status"] != "up"]}


@_bridge
def limits():
    out = []
    for x in E.api("limits")["limits"]:
        lim, used = int(x["limit"]), int(x["used"])
        out.append({"host": x["host"], "limit_bytes": lim, "used_bytes": used, "left_bytes": max(0, lim - used),
                    "limit": human(lim), "used": human(used), "left": human(max(0, lim - used))})
    return {"ok": True, "items": out}


@_bridge
def mydownloads(page):
    r = E.api("history", page=max(1, _i(page, 1)))
    # keyed as the History tab reads them: Copy/Download take filedrive_link, Open local_path
    items = [dict(x, filedrive_link=x.get("original_link", ""), local_path=x.get("direct_link", ""))
             for x in r["items"]]
    return {"ok": True, "items": items, "page": r["page"], "total_pages": r["total_pages"]}


@_bridge
def mydownloads_delete(ids_csv):
    return {"ok": True, "removed": E.api("history_delete", ids=_ids(ids_csv))["removed"]}


def _uid():
    if not E.android_id:
        raise EngineError("device id unavailable", setting=True)
    return hashlib.sha256(("proleech:" + E.android_id).encode()).hexdigest()[:16]


def _register():
    uid = _uid()
    if E.secret is None:
        raise EngineError("secure storage unavailable", setting=True)
    r = E.api("device_register", uid=uid, label="Android " + uid[:6])
    try:
        enc = str(E.secret.encrypt(r["token"]))
    except Exception as e:
        raise EngineError("secure storage failed: %s" % e, setting=True)
    E._write("device.json", {"id": r["id"], "uid": uid, "token": enc})
    E.token = r["token"]
    E.log("device registered (#%s)" % r["id"])
    return {"ok": True, "id": r["id"], "uid": uid}


@_bridge
def register_device():
    return _register()


@_bridge
def devices_list():
    r = E.api("devices")
    uid = _uid() if E.android_id else ""
    items = [dict(d, this=bool(uid) and d.get("uid") == uid) for d in r["devices"]]
    return {"ok": True, "items": items, "max_devices": r["max_devices"], "uid": uid}


def _forget_device(dev_id):
    if dev_id and E._read("device.json", {}).get("id") == dev_id:
        _unlink(E._p("device.json"))
        E.token = None
        return True
    return False


@_bridge
def device_rename(dev_id, label):
    if not _s(label):
        raise EngineError("name is empty")
    E.api("device_rename", id=_i(dev_id), label=_s(label)[:60])
    return OK


@_bridge
def device_remove(dev_id):
    E.api("device_remove", id=_i(dev_id))
    return {"ok": True, "this": _forget_device(_i(dev_id))}


@_bridge
def sentinel_login(username, password, remove_device_id=0):
    if not (_s(username) and _s(password)):
        raise EngineError("username and password are required")
    rid = _i(remove_device_id)
    r = E.api("sentinel", auth=False, user=_s(username), password=str(password), remove_device_id=rid)
    _forget_device(rid)
    E.user, E.key = _s(username), r["api_key"]
    E.log("sentinel login as %s" % E.user)
    return {"ok": True, "username": E.user, "api_key": E.key}


@_bridge
def get_bwmode():
    r = E.api("bwmode")
    return {"ok": True, "mode": r["mode"], "locked_until": r.get("locked_until", ""), "premium": r["premium"]}


@_bridge
def set_bwmode(mode):
    if _s(mode) not in ("daily", "two_days_75"):
        raise EngineError("unknown bandwidth mode", setting=True)
    r = E.api("bwmode", mode=_s(mode))
    return {"ok": True, "mode": r["mode"], "locked_until": r.get("locked_until", "")}


@_bridge
def feedback(category, message, contact, attach_log=True):
    if not _s(message):
        raise EngineError("message is empty")
    log = E.log_text()[-64 * 1024:] if _b(attach_log) else ""
    r = E.api("feedback", auth=False, user=E.user, category=_s(category) or "general",
              message=_s(message), contact=_s(contact), log=log)
    E.log("feedback sent (%s)" % (_s(category) or "general"))
    return {"ok": True, "id": r.get("id", 0)}


@_bridge
def languages():
    return {"ok": True, "items": E.api("languages", auth=False)["languages"], "current": E.s["language"]}


def _table(code):
    if code == "en":
        return {}
    cached = E._read("lang.json", {})
    if cached.get("lang") == code:
        return cached.get("table") or {}
    table = E.api("translations", auth=False, lang=code)["table"]
    E._write("lang.json", {"lang": code, "table": table})
    return table


@_bridge
def set_language(code):
    code = _s(code) or "en"
    table = _table(code)
    _set(language=code)
    return {"ok": True, "lang": code, "count": len(table)}


@_bridge
def tr_many(strings_json):
    try:
        strings = json.loads(_s(strings_json) or "[]")
        assert isinstance(strings, list)
    except (ValueError, AssertionError):
        raise EngineError("invalid string list")
    table = _table(E.s["language"])
    return {"ok": True, "lang": E.s["language"], "table": {s: table[s] for s in strings if s in table}}

# ---- torrents ----


def _fetch_torrent(url):
    try:
        with E._open(url, {}) as r:
            data = r.read(MAX_TORRENT + 1)
    except Exception as e:
        raise EngineError("could not fetch the .torrent: %s" % getattr(e, "reason", e))
    if len(data) > MAX_TORRENT:
        raise EngineError("the .torrent is too large")
    return data


def _wanted(files_json):
    if not _s(files_json):
        return None
    try:
        w = json.loads(_s(files_json))
        assert isinstance(w, list) and w
        return [str(x) for x in w]
    except (ValueError, AssertionError):
        raise EngineError("invalid file selection")


@_bridge
def torrent_parse(torrent_b64):
    return dict(OK, **parse_torrent_bytes(b64_bytes(_s(torrent_b64))))


@_bridge
def torrent_add(magnet="", torrent_b64="", files_wanted_json="", split=1):
    magnet, b64, wanted = _s(magnet), _s(torrent_b64), _wanted(files_wanted_json)
    if not b64 and magnet.lower().startswith("http"):
        b64 = base64.b64encode(_fetch_torrent(magnet)).decode()
    if b64:
        parse_torrent_bytes(b64_bytes(b64))
        magnet = ""
    elif not magnet.lower().startswith("magnet:"):
        raise EngineError("enter a magnet link or .torrent URL")
    r = E.api("torrent_add", magnet=magnet, torrent_b64=b64, files_wanted=wanted, split=_i(split, 1))
    E.log("torrent added: %s" % r.get("name", ""))
    return {"ok": True, "id": r["id"], "torrent_id": r["torrent_id"]}


@_bridge
def torrent_inspect(magnet):
    m = _s(magnet)
    if m.lower().startswith("http"):
        p = parse_torrent_bytes(_fetch_torrent(m))
        return {"ok": True, "pending": False, "name": p["name"], "files": p["files"]}
    if not m.lower().startswith("magnet:"):
        raise EngineError("enter a magnet link or .torrent URL")
    r = E.api("torrent_inspect", magnet=m)
    return {"ok": True, "pending": r["pending"], "name": r.get("name", ""), "files": r.get("files", [])}


@_bridge
def torrent_inspect_cancel(magnet):
    if _s(magnet).lower().startswith("magnet:"):
        E.api("torrent_inspect_cancel", magnet=_s(magnet))
    return OK


@_bridge
def torrent_list(page):
    r = E.api("torrent_list", page=max(1, _i(page, 1)))
    return {"ok": True, "items": r["items"], "page": r["page"], "total_pages": r["total_pages"]}


@_bridge
def torrent_status(torrent_id):
    return dict(OK, **E.api("torrent_status", torrent_id=_s(torrent_id))["torrent"])


@_bridge
def torrent_links(torrent_id):
    r = E.api("torrent_links", torrent_id=_s(torrent_id))
    return {"ok": True, "ready": r["ready"], "links": r["links"]}


@_bridge
def torrent_set_wanted(torrent_id, ids_csv, wanted):
    E.api("torrent_set_wanted", torrent_id=_s(torrent_id), ids=_ids(ids_csv), wanted=_b(wanted))
    return OK


@_bridge
def torrent_remove(ids_csv):
    return {"ok": True, "removed": E.api("torrent_remove", ids=_ids(ids_csv))["removed"]}


@_bridge
def torrent_download(torrent_id):
    r = E.api("torrent_links", torrent_id=_s(torrent_id))
    if not r["ready"]:
        return {"ok": True, "ready": False, "added": 0, "ids": []}
    ids, errors = [], []
    for link in r["links"]:
        try:
            ids.append(E.add(link["link"], False, start=True)["id"])
        except EngineError as e:
            errors.append("%s: %s" % (link.get("filename", ""), e))
    if errors and not ids:
        raise EngineError("; ".join(errors))
    return {"ok": True, "ready": True, "added": len(ids), "ids": ids, "errors": errors}
