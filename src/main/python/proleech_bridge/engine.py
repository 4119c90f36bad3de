"""The engine's state: settings, the task queue and its downloads, the log, and the
client of the service's web API (JSON over HTTP POST to BASE/api/NAME)."""
import datetime
import json
import os
import queue
import re
import threading
import time
import urllib.error
import urllib.parse
import urllib.request
import uuid
from http.client import HTTPException

UA = "ProLeech-Android/1.0"
ENV_BASE = "PROLEECH_BASE_URL"
LOG_MAX = 512 * 1024
CHUNK = 64 * 1024
LINK = re.compile(r"^https?://[^\s/?#]+[^\s]*$", re.I)

DEFAULTS = {
    "max_concurrent": 3, "conns": 4, "speed_kbs": 0,
    "check_on_add": False, "auto_start": False, "complete_action": "none",
    "remote_upload": False, "proxy": False, "language": "en",
    "auto_retry": False, "auto_retry_max": 3, "schedule_enabled": False,
    "schedule_time": "02:00", "route_by_host": False,
}
# statuses the UI reads
READY, QUEUED, DOWNLOADING, PAUSED = "Ready", "Queued", "Downloading", "Paused"
COMPLETED, ERROR, DEAD, CHECKING, CANCELLED = "Completed", "Error", "Dead", "Checking\u2026", "Cancelled"
STARTABLE = (READY, PAUSED, ERROR, DEAD, CANCELLED)
SAVED = ("id", "url", "filename", "path", "host", "status", "error", "size", "downloaded",
         "direct_link", "remote", "segs", "ranges", "speed_limit", "retries", "added", "finished")


class EngineError(Exception):
    """A failure whose text becomes the reply's `error` (setting=True: `setting_error`)."""

    def __init__(self, msg, setting=False):
        super().__init__(msg)
        self.setting = setting


class Stopped(Exception):
    pass


class Limiter:
    """Token bucket in bytes/s; rate 0 = unlimited. Shared by the threads it slows."""

    def __init__(self, kbs=0):
        self.rate, self.allow, self.t, self.lock = kbs * 1024, 0.0, time.monotonic(), threading.Lock()

    def set(self, kbs):
        with self.lock:
            self.rate = max(0, int(kbs)) * 1024

    def take(self, n, stop):
        with self.lock:
            if self.rate <= 0:
                return
            now = time.monotonic()
            self.allow = min(self.rate * 0.25, self.allow + (now - self.t) * self.rate) - n
            self.t = now
            wait = -self.allow / self.rate
        if wait > 0:
            stop.wait(wait)


def human(n):
    n = float(n or 0)
    for u in ("B", "KB", "MB", "GB"):
        if n < 1024:
            return ("%d %s" if u == "B" else "%.1f %s") % (n, u)
        n /= 1024
    return "%.2f TB" % n


def safe_name(name):
    name = re.sub(r'[\\/:*?"<>|\x00-\x1f]', "_", (name or "").strip()).strip(". ")
    return name[:200] or "download"


class Run:
    """A running download: its stop flag and its own speed limiter."""

    def __init__(self, kbs):
        self.stop, self.limit, self.thread = threading.Event(), Limiter(kbs), None


class Engine:
    def __init__(self):
        self.lock = threading.RLock()
        self.app_dir = self.download_dir = None
        self.s = dict(DEFAULTS)
        self.tasks = []
        self.runs = {}
        self.base = ""
        self.user = self.key = ""
        self.android_id = ""
        self.secret = self.observer = self.token = None
        self.glimit = Limiter()
        self.wake = threading.Event()
        self.events = queue.Queue()
        self.fired = ""
        self.last_save = 0.0
        self.threads_up = False
        self.memlog = []

    # ---- files ----
    def _p(self, name):
        return os.path.join(self.app_dir, name) if self.app_dir else None

    def _read(self, name, default):
        try:
            with open(self._p(name), encoding="utf-8") as f:
                return json.load(f)
        except (OSError, ValueError, TypeError):
            return default

    def _write(self, name, obj):
        if not self.app_dir:
            return
        tmp = self._p(name) + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(obj, f)
        os.replace(tmp, self._p(name))

    def configure(self, app_dir):
        with self.lock:
            app_dir = os.path.abspath(app_dir)
            if app_dir != self.app_dir:
                for tid in list(self.runs):
                    self.runs[tid].stop.set()
                os.makedirs(app_dir, exist_ok=True)
                self.app_dir = app_dir
                self.token = None
                self.s = dict(DEFAULTS, **self._read("settings.json", {}))
                self.glimit.set(self.s["speed_kbs"])
                self.tasks = []
                for t in self._read("tasks.json", []):
                    if isinstance(t, dict) and all(t.get(k) for k in ("id", "url", "path", "status")):
                        if t.get("status") in (DOWNLOADING, QUEUED):
                            t["status"] = PAUSED   # interrupted by the restart: resumable
                        elif t.get("status") == CHECKING:
                            t["status"] = READY
                        self.tasks.append(t)
                self.log("engine configured, %d task(s)" % len(self.tasks))
            self._threads()
        return {"ok": True, "app_dir": app_dir}

    def save_settings(self):
        self._write("settings.json", self.s)

    def save(self):
        with self.lock:
            self.last_save = time.monotonic()
            self._write("tasks.json", [{k: t.get(k) for k in SAVED} for t in self.tasks])

    # ---- log ----
    def log(self, msg):
        line = "%s %s\n" % (datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S"), msg)
        p = self._p("engine.log")
        with self.lock:
            if not p:
                self.memlog.append(line)
                return
            try:
                with open(p, "a", encoding="utf-8") as f:
                    f.writelines(self.memlog + [line])
                self.memlog = []
                if os.path.getsize(p) > LOG_MAX:
                    with open(p, "rb") as f:
                        f.seek(-LOG_MAX // 2, 2)
                        tail = f.read()
                    with open(p, "wb") as f:
                        f.write(tail[tail.find(b"\n") + 1:])
            except OSError:
                pass

    def log_text(self):
        p = self._p("engine.log")
        try:
            with open(p, encoding="utf-8", errors="replace") as f:
                return f.read()
        except (OSError, TypeError):
            return "".join(self.memlog)

    # ---- observer ----
    def emit(self, ev, tid):
        self.events.put((ev, tid))

    def _dispatch(self):
        while True:
            ev, tid = self.events.get()
            obs = self.observer
            if obs is not None:
                try:
                    obs.onEvent(ev, tid)
                except Exception as e:   # an observer failure never breaks the engine
                    self.log("observer failed: %s" % e)

    def _threads(self):
        if not self.threads_up:
            self.threads_up = True
            threading.Thread(target=self._dispatch, daemon=True, name="pl-events").start()
            threading.Thread(target=self._scheduler, daemon=True, name="pl-sched").start()

    # ---- web API ----
    def opener(self):
        return urllib.request.build_opener(
            urllib.request.ProxyHandler() if self.s["proxy"] else urllib.request.ProxyHandler({}))

    def base_url(self):
        b = (self.base or os.environ.get(ENV_BASE, "")).strip().rstrip("/")
        if not b:
            raise EngineError("service address not set (%s)" % ENV_BASE)
        return b

    def api(self, name, auth=True, timeout=30, **params):
        if auth:
            if not (self.user and self.key):
                raise EngineError("not connected: enter username and API key")
            params.update(user=self.user, key=self.key)
            tok = self.device_token()
            if tok:
                params["device"] = tok
        req = urllib.request.Request(self.base_url() + "/api/" + name, data=json.dumps(params).encode(),
                                     headers={"Content-Type": "application/json", "User-Agent": UA})
        try:
            with self.opener().open(req, timeout=timeout) as r:
                data = json.loads(r.read().decode("utf-8"))
        except urllib.error.HTTPError as e:
            try:
                data = json.loads(e.read().decode("utf-8"))
            except ValueError:
                raise EngineError("service error: HTTP %d" % e.code)
        except (urllib.error.URLError, OSError, HTTPException) as e:
            raise EngineError("cannot reach the service: %s" % getattr(e, "reason", e))
        except ValueError:
            raise EngineError("bad reply from the service")
        if not data.get("ok"):
            raise EngineError(data.get("error") or "service error")
        return data

    def device_token(self):
        """This device's token, kept encrypted by the secret backend in device.json."""
        if self.token is None:
            d = self._read("device.json", {})
            self.token = ""
            if d.get("token") and self.secret is not None:
                try:
                    self.token = str(self.secret.decrypt(d["token"]))
                except Exception as e:
                    self.log("device token unreadable: %s" % e)
        return self.token

    # ---- tasks ----
    def find(self, tid):
        for t in self.tasks:
            if t["id"] == tid:
                return t
        raise EngineError("no such task")

    def view(self, t):
        size, done = t.get("size") or 0, t.get("downloaded") or 0
        st = t["status"]
        return {"id": t["id"], "url": t["url"], "filename": t["filename"], "path": t["path"],
                "status": st, "error": t.get("error") or "", "host": t.get("host") or "",
                "direct_link": t.get("direct_link") or "", "size": size, "downloaded": done,
                "percent": 100 if st == COMPLETED else int(done * 100 / size) if size else 0,
                "speed": int(t.get("speed") or 0) if st == DOWNLOADING else 0,
                "speed_limit": t.get("speed_limit") or 0,
                "active": st == DOWNLOADING,
                "working": st in (QUEUED, DOWNLOADING, CHECKING) or bool(t.get("retry_at"))}

    def set_status(self, t, st, err=""):
        with self.lock:
            t["status"], t["error"] = st, err
            t["retry_at"] = 0
            self.save()
        self.emit("updated", t["id"])
        self.wake.set()

    def unique_path(self, folder, name):
        stem, ext = os.path.splitext(name)
        taken = {t["path"] for t in self.tasks}
        p, n = os.path.join(folder, name), 1
        while p in taken or os.path.exists(p) or os.path.exists(p + ".part"):
            p, n = os.path.join(folder, "%s (%d)%s" % (stem, n, ext)), n + 1
        return p

    def add(self, url, remote=False, start=False):
        url = (url or "").strip()
        if not LINK.match(url):
            raise EngineError("invalid link")
        if not self.download_dir:
            raise EngineError("engine not started: connect first")
        with self.lock:
            old = next((t for t in self.tasks if t["url"] == url), None)
            if old:
                if start and old["status"] in STARTABLE:
                    self.set_status(old, QUEUED)
                return {"ok": True, "id": old["id"], "dedup": True, "status": old["status"]}
        remote = bool(remote or self.s["remote_upload"])
        host = (urllib.parse.urlsplit(url).hostname or "").lower()
        info, status, err = {}, QUEUED if start or self.s["auto_start"] else READY, ""
        if self.s["check_on_add"] and self.check([url])[0]["status"] == "dead":
            status, err = DEAD, "dead link"
        else:
            info = self.api("unlock", link=url, remote=remote)
        name = safe_name(info.get("filename") or urllib.parse.unquote(
            urllib.parse.urlsplit(url).path.rstrip("/").rsplit("/", 1)[-1]))
        folder = os.path.join(self.download_dir, safe_name(host)) if self.s["route_by_host"] else self.download_dir
        os.makedirs(folder, exist_ok=True)
        with self.lock:
            old = next((t for t in self.tasks if t["url"] == url), None)
            if old:   # the same link added meanwhile
                return {"ok": True, "id": old["id"], "dedup": True, "status": old["status"]}
            t = {"id": uuid.uuid4().hex[:12], "url": url, "filename": name, "path": self.unique_path(folder, name),
                 "host": host, "status": status, "error": err, "size": int(info.get("size") or 0),
                 "downloaded": 0, "direct_link": info.get("link") or "", "remote": remote, "segs": None,
                 "ranges": False, "speed_limit": 0, "retries": 0, "added": time.time(), "finished": 0}
            self.tasks.append(t)
            self.save()
        self.log("added %s (%s)" % (t["filename"], status))
        self.emit("added", t["id"])
        self.wake.set()
        return {"ok": True, "id": t["id"], "dedup": False, "status": status}

    def check(self, urls):
        """[{url, valid, status: alive|dead|invalid|unsupported|down, filename, size, host, error}]"""
        out, ask = [], []
        for u in urls:
            u = str(u or "").strip()
            r = {"url": u, "valid": False, "status": "invalid", "filename": "", "size": 0,
                 "host": (urllib.parse.urlsplit(u).hostname or "") if u else "", "error": "invalid link"}
            if LINK.match(u):
                ask.append(r)
            out.append(r)
        if ask:
            res = self.api("check", links=[r["url"] for r in ask])["results"]
            for r, x in zip(ask, res):
                st = x.get("status") or "dead"
                r.update(valid=st == "alive", status=st, filename=x.get("filename") or "",
                         size=int(x.get("size") or 0), error=x.get("error") or "")
        return out

    def check_all(self):
        with self.lock:
            targets = [t for t in self.tasks if t["status"] in STARTABLE + (QUEUED,)]
            for t in targets:
                t["prev"], t["status"] = t["status"], CHECKING
                self.emit("updated", t["id"])

        def work():
            try:
                res = self.check([t["url"] for t in targets])
            except EngineError as e:
                self.log("dead link check failed: %s" % e)
                res = [None] * len(targets)
            dead = 0
            for t, r in zip(targets, res):
                if t["status"] != CHECKING:
                    continue
                if r and r["status"] == "dead":
                    dead += 1
                    self.set_status(t, DEAD, r["error"] or "dead link")
                else:
                    prev = t.get("prev") or READY
                    self.set_status(t, READY if (prev == DEAD and r) else prev, t.get("error", ""))
            self.log("dead link check: %d checked, %d dead" % (len(targets), dead))
        threading.Thread(target=work, daemon=True).start()
        return len(targets)

    def stop_run(self, tid, wait=True):
        r = self.runs.get(tid)
        if r:
            r.stop.set()
            if wait and r.thread and r.thread is not threading.current_thread():
                r.thread.join(5)

    # ---- scheduler ----
    def _scheduler(self):
        while True:
            self.wake.wait(0.3)
            self.wake.clear()
            try:
                self._tick()
            except Exception as e:
                self.log("scheduler: %s" % e)

    def _tick(self):
        now = time.time()
        with self.lock:
            for t in self.tasks:
                if t.get("retry_at") and now >= t["retry_at"]:
                    self.log("auto-retry %d of %s" % (t.get("retries", 0), t["filename"]))
                    self.set_status(t, QUEUED)
            s = self.s
            hm = datetime.datetime.now().strftime("%H:%M")
            today = datetime.date.today().isoformat()
            if s["schedule_enabled"] and hm == s["schedule_time"] and self.fired != today:
                self.fired = today
                self.log("scheduled start at %s" % hm)
                self.start_all()
            free = max(1, int(s["max_concurrent"])) - len(self.runs)
            for t in self.tasks:
                if free <= 0:
                    break
                if t["status"] == QUEUED and t["id"] not in self.runs:
                    free -= 1
                    r = self.runs[t["id"]] = Run(t.get("speed_limit") or 0)
                    t["status"], t["error"], t["speed"] = DOWNLOADING, "", 0
                    r.thread = threading.Thread(target=self._worker, args=(t, r), daemon=True)
                    r.thread.start()
                    self.emit("updated", t["id"])
            if self.runs and time.monotonic() - self.last_save > 2:
                self.save()

    # ---- downloading ----
    def _worker(self, t, run):
        try:
            self._download(t, run)
            with self.lock:
                t.update(status=COMPLETED, error="", finished=time.time(), segs=None, downloaded=t["size"])
            self.log("completed %s (%s)" % (t["filename"], human(t["size"])))
        except Stopped:
            pass
        except Exception as e:
            msg = str(e) or e.__class__.__name__
            with self.lock:
                if not run.stop.is_set():
                    dead = isinstance(e, EngineError) and "dead" in msg.lower()
                    t["status"], t["error"] = (DEAD if dead else ERROR), msg
                    t["retries"] = t.get("retries", 0) + 1
                    if self.s["auto_retry"] and t["retries"] <= int(self.s["auto_retry_max"]):
                        t["retry_at"] = time.time() + min(60, 5 * t["retries"])
            self.log("failed %s: %s" % (t["filename"], msg))
        finally:
            with self.lock:
                if self.runs.get(t["id"]) is run:
                    del self.runs[t["id"]]
                t["speed"] = 0
                if t in self.tasks:
                    self.save()
            self.emit("updated", t["id"])
            self.wake.set()

    def _open(self, url, headers, timeout=30):
        req = urllib.request.Request(url, headers=dict(headers, **{"User-Agent": UA}))
        return self.opener().open(req, timeout=timeout)

    def _probe(self, t):
        """(size or 0, ranges supported) of the direct link; unlocks again once if it expired."""
        for attempt in (0, 1):
            if not t.get("direct_link") or attempt:
                info = self.api("unlock", link=t["url"], remote=bool(t.get("remote")))
                with self.lock:
                    t["direct_link"] = info["link"]
            try:
                with self._open(t["direct_link"], {"Range": "bytes=0-0"}) as r:
                    cr = r.headers.get("Content-Range", "")
                    if r.status == 206 and "/" in cr and cr.rsplit("/", 1)[1].isdigit():
                        return int(cr.rsplit("/", 1)[1]), True
                    return int(r.headers.get("Content-Length") or 0), False
            except urllib.error.HTTPError as e:
                if attempt or e.code not in (403, 404, 410):
                    raise EngineError("download failed: HTTP %d" % e.code)
            except (urllib.error.URLError, OSError, HTTPException) as e:
                raise EngineError("download failed: %s" % getattr(e, "reason", e))

    def _download(self, t, run):
        size, ranges = self._probe(t)
        part = t["path"] + ".part"
        os.makedirs(os.path.dirname(part), exist_ok=True)
        segs = t.get("segs")
        if not (segs and ranges and t.get("ranges") and t.get("size") == size and os.path.exists(part)):
            n = max(1, min(int(self.s["conns"]), size // (128 * 1024) or 1)) if ranges and size else 1
            step = size // n if size else 0
            segs = [[i * step, (size - 1 if i == n - 1 else (i + 1) * step - 1) if size else -1, 0]
                    for i in range(n)]
            with open(part, "wb") as f:
                if size:
                    f.truncate(size)
        with self.lock:
            t.update(size=size, ranges=ranges, segs=segs)
        errs, halt = [], threading.Event()
        threads = [threading.Thread(target=self._segment, args=(t, s, part, run, halt, errs), daemon=True)
                   for s in segs if s[1] < 0 or s[2] < s[1] - s[0] + 1]
        for th in threads:
            th.start()
        last_b, last_t, last_ev = sum(s[2] for s in segs), time.monotonic(), 0.0
        while any(th.is_alive() for th in threads):
            run.stop.wait(0.5)
            if errs or run.stop.is_set():
                halt.set()
            now, done = time.monotonic(), sum(s[2] for s in segs)
            with self.lock:
                t["downloaded"] = done
                t["speed"] = 0.5 * (t.get("speed") or 0) + 0.5 * (done - last_b) / max(1e-3, now - last_t)
            last_b, last_t = done, now
            if now - last_ev >= 1:
                last_ev = now
                self.emit("updated", t["id"])
            if halt.is_set():
                for th in threads:
                    th.join()
                break
        with self.lock:
            t["downloaded"] = sum(s[2] for s in segs)
        if run.stop.is_set():
            raise Stopped()
        if errs:
            raise errs[0]
        got = os.path.getsize(part)
        if size and got != size:
            raise EngineError("incomplete download: %d of %d bytes" % (got, size))
        with self.lock:
            t["size"] = size or got
        os.replace(part, t["path"])

    def _segment(self, t, seg, part, run, halt, errs):
        tries = 0
        while True:
            start = seg[0] + seg[2]
            if seg[1] >= 0 and start > seg[1]:
                return
            hdr = {"Range": "bytes=%d-%d" % (start, seg[1])} if t["ranges"] else {}
            if not t["ranges"]:
                seg[2], start = 0, 0
            try:
                with self._open(t["direct_link"], hdr) as r, open(part, "r+b") as f:
                    if t["ranges"] and r.status != 206:
                        raise EngineError("server ignored the byte range")
                    f.seek(start)
                    while not halt.is_set():
                        rate = min(x for x in (self.glimit.rate, run.limit.rate) if x) if \
                            (self.glimit.rate or run.limit.rate) else 0
                        b = r.read(max(1024, min(CHUNK, rate // 8)) if rate else CHUNK)
                        if not b:
                            break
                        self.glimit.take(len(b), halt)
                        run.limit.take(len(b), halt)
                        if seg[1] >= 0:
                            b = b[:seg[1] - seg[0] + 1 - seg[2]]
                        f.write(b)
                        seg[2] += len(b)
                    if halt.is_set() or seg[1] < 0 or seg[2] >= seg[1] - seg[0] + 1:
                        return
                    raise EngineError("connection closed early")
            except (EngineError, urllib.error.URLError, OSError, HTTPException) as e:
                tries += 1
                if halt.is_set():
                    return
                if tries > 3:
                    errs.append(e if isinstance(e, EngineError) else
                                EngineError("download failed: %s" % getattr(e, "reason", e)))
                    return
                halt.wait(tries)

    # ---- bulk ----
    def start_all(self):
        n = 0
        with self.lock:
            for t in self.tasks:
                if t["status"] in (READY, PAUSED, ERROR, CANCELLED):
                    self.set_status(t, QUEUED)
                    n += 1
        return n
