"""The engine (src/main/python/proleech_bridge) against the service stand-in on 127.0.0.1."""
import base64
import json
import os
import struct
import subprocess
import sys
import tempfile
import time
import unittest
import zlib

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), "..", ".."))
sys.path.insert(0, os.path.join(ROOT, "src", "main", "python"))
import proleech_bridge as B  # noqa: E402


def call(name, *args):
    return json.loads(getattr(B, name)(*args))


def wait(pred, timeout=20):
    end = time.time() + timeout
    while time.time() < end:
        if pred():
            return True
        time.sleep(0.1)
    raise AssertionError("timed out")


def task(tid):
    return call("task_state", tid)


def zipcrypto(path, name, data, pwd):
    """Writes a one-entry stored zip encrypted with ZipCrypto (zipfile can only read those)."""
    step = lambda k, b: zlib.crc32(bytes([b]), k ^ 0xFFFFFFFF) ^ 0xFFFFFFFF  # noqa: E731
    k = [0x12345678, 0x23456789, 0x34567890]

    def upd(c):
        k[0] = step(k[0], c)
        k[1] = ((k[1] + (k[0] & 0xFF)) * 134775813 + 1) & 0xFFFFFFFF
        k[2] = step(k[2], k[1] >> 24)
    for c in pwd:
        upd(c)
    crc, enc = zlib.crc32(data), bytearray()
    for c in os.urandom(11) + bytes([zlib.crc32(data) >> 24]) + data:
        t = (k[2] | 2) & 0xFFFF
        enc.append(c ^ ((t * (t ^ 1)) >> 8) & 0xFF)
        upd(c)
    n = name.encode()
    hdr = struct.pack("<HHHHHIIIHH", 20, 1, 0, 0, 0x21, crc, len(enc), len(data), len(n), 0)
    local = b"PK\3\4" + hdr + n + enc
    cd = b"PK\1\2" + struct.pack("<H", 20) + hdr + struct.pack("<HHHII", 0, 0, 0, 0, 0) + n
    with open(path, "wb") as f:
        f.write(local + cd + b"PK\5\6" + struct.pack("<HHHHIIH", 0, 0, 1, 1, len(cd), len(local), 0))


class Secret:
    """Stands in for KeystoreSecretBackend (encrypt/decrypt)."""
    def encrypt(self, s):
        return base64.b64encode(s[::-1].encode()).decode()

    def decrypt(self, s):
        return base64.b64decode(s).decode()[::-1]


class EngineTest(unittest.TestCase):
    @classmethod
    def setUpClass(cls):
        cls.tmp = tempfile.TemporaryDirectory()
        cls.files = os.path.join(cls.tmp.name, "files")
        os.makedirs(os.path.join(cls.files, "pack"))
        for n, size in (("big.bin", 3_000_000), ("a.bin", 200_000), ("b.bin", 1000), ("c.bin", 1000),
                        ("pack/one.txt", 500), ("pack/two.txt", 700)):
            with open(os.path.join(cls.files, n), "wb") as f:
                f.write(os.urandom(size))
        cls.srv = subprocess.Popen(
            [sys.executable, os.path.join(ROOT, "stubs", "service", "proleech_service.py"), "--port", "0",
             "--files", cls.files, "--account", "demo:key1:premium", "--torrent-seconds", "0.3"],
            stdout=subprocess.PIPE, stderr=subprocess.DEVNULL, text=True)
        cls.base = cls.srv.stdout.readline().strip()
        os.environ["PROLEECH_BASE_URL"] = cls.base

    @classmethod
    def tearDownClass(cls):
        B.shutdown()
        cls.srv.kill()
        cls.srv.wait()
        cls.tmp.cleanup()

    def setUp(self):
        self.app = tempfile.mkdtemp(dir=self.tmp.name)
        self.dl = os.path.join(self.app, "dl")
        call("configure", self.app)
        self.assertTrue(call("start_engine", self.dl, "", "demo", "key1")["ok"])

    def url(self, name):
        return self.base + "/files/" + name

    def same(self, tid, name):
        with open(task(tid)["path"], "rb") as a, open(os.path.join(self.files, name), "rb") as b:
            self.assertEqual(a.read(), b.read())

    def test_download_with_several_connections_lands_complete(self):
        call("set_settings", 2, 4, 0)
        ids = [call("add_and_start", self.url(n))["id"] for n in ("big.bin", "a.bin")]
        for tid, n in zip(ids, ("big.bin", "a.bin")):
            wait(lambda: task(tid)["status"] == "Completed")
            self.same(tid, n)
            self.assertEqual(task(tid)["percent"], 100)

    def test_pause_then_resume_continues(self):
        call("set_settings", 1, 3, 0)
        tid = call("add_link", self.url("big.bin"))["id"]
        call("set_task_speed", tid, 600)
        call("start", tid)
        wait(lambda: task(tid)["downloaded"] > 300_000)
        self.assertTrue(task(tid)["active"])
        self.assertEqual(call("pause", tid)["status"], "Paused")
        wait(lambda: tid not in B.E.runs)
        done = task(tid)["downloaded"]
        self.assertEqual(len(B.E.find(tid)["segs"]), 3)
        call("set_task_speed", tid, 0)
        call("resume", tid)
        seen = []
        wait(lambda: seen.append(task(tid)["downloaded"]) or task(tid)["status"] == "Completed")
        self.assertLess(done, 3_000_000)
        self.assertGreaterEqual(min(seen), done)   # went on from where it stopped
        self.same(tid, "big.bin")

    def test_same_link_is_not_queued_twice(self):
        first = call("add_link", self.url("b.bin"))
        again = call("add_link", self.url("b.bin"))
        self.assertEqual((again["id"], again["dedup"], first["dedup"]), (first["id"], True, False))
        self.assertEqual(len(json.loads(B.task_list())), 1)

    def test_move_changes_queue_order(self):
        a, b, c = (call("add_link", self.url(n))["id"] for n in ("a.bin", "b.bin", "c.bin"))
        call("move", c, -2)
        call("move", a, 5)
        self.assertEqual([t["id"] for t in json.loads(B.task_list())], [c, b, a])

    def test_global_speed_limit_holds(self):
        call("set_settings", 1, 2, 100)
        t0 = time.time()
        tid = call("add_and_start", self.url("a.bin"))["id"]
        wait(lambda: task(tid)["status"] == "Completed")
        self.assertGreater(time.time() - t0, 1.4)   # 200 KB at 100 KB/s, less a 25 KB burst
        self.same(tid, "a.bin")

    def test_password_zip_extract(self):
        zipcrypto(os.path.join(self.files, "secret.zip"), "inner.txt", b"hello " * 100, b"pw1")
        tid = call("add_and_start", self.url("secret.zip"))["id"]
        wait(lambda: task(tid)["status"] == "Completed")
        self.assertEqual(call("extract_task", tid, "")["error"], "password")
        self.assertEqual(call("extract_task", tid, "wrong")["error"], "password")
        r = call("extract_task", tid, "pw1")
        self.assertEqual(r["count"], 1)
        with open(os.path.join(r["dest"], "inner.txt"), "rb") as f:
            self.assertEqual(f.read(), b"hello " * 100)

    def test_torrent_parse(self):
        info = b"d5:filesld6:lengthi5e4:pathl1:a1:beed6:lengthi7e4:pathl1:ceee4:name4:packe"
        r = call("torrent_parse", base64.b64encode(b"d4:info" + info + b"e").decode())
        self.assertEqual((r["name"], r["files"]), ("pack", [{"path": "a/b", "size": 5}, {"path": "c", "size": 7}]))
        self.assertEqual(call("torrent_parse", base64.b64encode(b"d4:infoi3e").decode())["error"], "invalid torrent")
        self.assertEqual(call("torrent_parse", "not base64!")["error"], "invalid torrent")

    def test_ready_torrent_links_become_tasks(self):
        r = call("torrent_add", "magnet:?xt=urn:btih:abc123&dn=pack", "", '["two.txt"]', 1)
        wait(lambda: call("torrent_status", r["torrent_id"])["ready"])
        d = call("torrent_download", r["torrent_id"])
        self.assertEqual((d["ready"], d["added"]), (True, 1))
        wait(lambda: task(d["ids"][0])["status"] == "Completed")
        self.same(d["ids"][0], "pack/two.txt")

    def test_dead_link_checker_marks_and_removes(self):
        with open(os.path.join(self.files, "gone.bin"), "wb") as f:
            f.write(b"x" * 10)
        tid = call("add_link", self.url("gone.bin"))["id"]
        os.remove(os.path.join(self.files, "gone.bin"))
        call("check_all")
        wait(lambda: task(tid)["status"] == "Dead")
        self.assertEqual(call("remove_dead")["removed"], 1)

    def test_auto_retry_takes_a_dead_link_back_when_it_returns(self):
        path = os.path.join(self.files, "back.bin")
        with open(path, "wb") as f:
            f.write(b"y" * 1000)
        call("set_automation", True, 2, False, "02:00", False)
        tid = call("add_link", self.url("back.bin"))["id"]
        os.remove(path)
        call("start", tid)
        wait(lambda: task(tid)["status"] == "Dead")
        with open(path, "wb") as f:
            f.write(b"y" * 1000)
        wait(lambda: task(tid)["status"] == "Completed")
        self.same(tid, "back.bin")

    def test_tasks_settings_and_log_survive_restart(self):
        call("set_settings", 5, 6, 70)
        tid = call("add_link", self.url("c.bin"))["id"]
        call("configure", tempfile.mkdtemp(dir=self.tmp.name))
        call("configure", self.app)
        self.assertEqual(task(tid)["status"], "Ready")
        self.assertEqual(call("get_settings")["conns"], 6)
        self.assertIn("added c.bin", call("log_text")["text"])

    def test_device_token_kept_encrypted(self):
        call("set_secret_backend", Secret())
        call("set_android_id", "android-1")
        reg = call("register_device")
        with open(os.path.join(self.app, "device.json")) as f:
            stored = json.load(f)["token"]
        self.assertEqual(B.E.token, Secret().decrypt(stored))
        self.assertNotIn(B.E.token, stored)
        self.assertTrue([d for d in call("devices_list")["items"] if d["this"]])
        self.assertTrue(call("device_remove", reg["id"])["this"])
        B.E.secret = None

    def test_observer_gets_events_and_its_failure_is_contained(self):
        seen = []

        class Obs:
            def onEvent(self, ev, tid):
                seen.append(ev)
                raise RuntimeError("observer broke")
        call("set_observer", Obs())
        tid = call("add_and_start", self.url("b.bin"))["id"]
        wait(lambda: task(tid)["status"] == "Completed")
        call("remove", tid, True)
        wait(lambda: "removed" in seen)
        self.assertEqual(seen[0], "added")
        self.assertIn("updated", seen)
        B.E.observer = None

    def test_error_replies(self):
        self.assertEqual(call("start_engine", self.dl, "", "demo", "nope")["error"], "invalid username or API key")
        self.assertEqual(call("account")["ok"], False)
        call("start_engine", self.dl, "", "demo", "key1")
        self.assertIn("dead link", call("add_link", self.url("missing.bin"))["error"])
        self.assertEqual(call("add_link", "not a link")["error"], "invalid link")
        self.assertIn("setting_error", call("set_automation", True, 3, True, "25:00", False))
        self.assertEqual(call("start", "nope")["error"], "no such task")
        self.assertFalse(call("torrent_add", "", "", "", 1)["ok"])


if __name__ == "__main__":
    unittest.main()
