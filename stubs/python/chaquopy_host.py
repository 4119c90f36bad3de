"""Host process of the Chaquopy stand-in (stubs/java/com/chaquo/python): stands in for Chaquopy's
embedded interpreter. Run by Python.start() as `python3 -u chaquopy_host.py DIR...`; DIRs go first
on sys.path. Talks JSON lines with Bridge.java over the real stdout/stdin fds (duplicated first);
print() and sys.stdout go to stderr, which the JVM forwards to System.err. Each Java call runs on
its own Python thread; Java objects arrive as JavaProxy: proxy.method(args) calls that Java method
(a Java exception raises JavaException here, with "class: message" as its text)."""
import importlib
import itertools
import json
import os
import sys
import threading
import traceback

_out = os.fdopen(os.dup(1), "wb")
_in = os.fdopen(os.dup(0), "rb")
os.dup2(2, 1)
os.dup2(os.open(os.devnull, os.O_RDONLY), 0)
sys.stdout = sys.stderr
sys.stdin = open(os.devnull)

_here = os.path.dirname(os.path.abspath(__file__))
sys.path[:] = [os.path.abspath(p) for p in sys.argv[1:]] + [p for p in sys.path if os.path.abspath(p or ".") != _here]
sys.argv = [""]

_lock = threading.Lock()
_ids = itertools.count(1)
_objects = {}   # handle -> Python object handed to Java
_waits = {}     # request id -> [Event, reply] of Python -> Java calls
_released = []  # handles of collected JavaProxy objects, told to Java with the next message


class JavaException(Exception):
    """A Java exception thrown by a method called through a JavaProxy."""


def _send(msg):
    data = (json.dumps(msg) + "\n").encode("utf-8")
    with _lock:
        _out.write(data)
        while _released:
            _out.write(b'{"op": "jrel", "h": %d}\n' % _released.pop())
        _out.flush()


class JavaProxy:
    """A Java object: attribute access gives a callable that calls the Java method of that name."""
    __slots__ = ("_h",)

    def __init__(self, h):
        self._h = h

    def __getattr__(self, name):
        if name.startswith("__"):
            raise AttributeError(name)
        return lambda *args: _jcall(self._h, name, args)

    def __str__(self):
        return _jcall(self._h, "toString", ())

    def __repr__(self):
        return "<Java object %d>" % self._h

    def __del__(self):   # no I/O here: it may run inside _send
        _released.append(self._h)


def _jcall(h, name, args):
    i = next(_ids)
    slot = _waits[i] = [threading.Event(), None]
    _send({"op": "jcall", "id": i, "obj": h, "name": name, "args": [_enc(a) for a in args]})
    slot[0].wait()
    if "err" in slot[1]:
        raise JavaException(slot[1]["err"])
    return _dec(slot[1].get("ok"))


def _enc(v):
    if v is None or isinstance(v, (bool, int, float, str)):
        return v
    if isinstance(v, JavaProxy):
        return {"j": v._h}
    h = next(_ids)
    _objects[h] = v
    return {"p": h, "s": str(v)}


def _dec(v):
    if isinstance(v, dict):
        return JavaProxy(v["j"]) if "j" in v else _objects[v["p"]]
    return v


def _result(r):
    if r is None or isinstance(r, (bool, int, float, str)):
        return {"v": r, "s": str(r)}
    h = next(_ids)
    _objects[h] = r
    return {"p": h, "s": str(r)}


def _handle(m):
    try:
        if m["op"] == "import":
            r = importlib.import_module(m["module"])
        else:
            r = getattr(_dec(m["obj"]), m["name"])(*[_dec(a) for a in m["args"]])
        reply = {"re": m["id"], "ok": _result(r)}
    except BaseException as e:
        if os.environ.get("CHAQUOPY_TRACEBACK"):
            traceback.print_exc()
        reply = {"re": m["id"], "err": traceback.format_exception_only(type(e), e)[-1].strip()}
    _send(reply)


def main():
    for line in _in:
        m = json.loads(line)
        if "re" in m:
            slot = _waits.pop(m["re"], None)
            if slot:
                slot[1] = m
                slot[0].set()
        else:
            threading.Thread(target=_handle, args=(m,), daemon=True).start()
    os._exit(0)   # the JVM is gone: don't wait for the engine's own threads


main()
