"""Local work of the engine: .torrent (bencode) parsing and zip extraction."""
import base64
import binascii
import hashlib
import os
import zipfile
import zlib


class LocalError(Exception):
    """A failure whose text is the reply's `error`."""


# ---- bencode ----
def _bdecode(data, i=0, spans=None):
    """Decodes the value at data[i:]; returns (value, end). spans collects the raw
    (start, end) of every dict value under the key b"info" (for the info hash)."""
    c = data[i:i + 1]
    if c == b"i":
        j = data.index(b"e", i)
        return int(data[i + 1:j]), j + 1
    if c == b"l":
        out, i = [], i + 1
        while data[i:i + 1] != b"e":
            v, i = _bdecode(data, i, spans)
            out.append(v)
        return out, i + 1
    if c == b"d":
        out, i = {}, i + 1
        while data[i:i + 1] != b"e":
            k, i = _bdecode(data, i, spans)
            if not isinstance(k, bytes):
                raise ValueError("bad key")
            start = i
            out[k], i = _bdecode(data, i, spans)
            if k == b"info" and spans is not None:
                spans.append((start, i))
        return out, i + 1
    if c.isdigit():
        j = data.index(b":", i)
        n = int(data[i:j])
        if j + 1 + n > len(data):
            raise ValueError("short string")
        return data[j + 1:j + 1 + n], j + 1 + n
    raise ValueError("bad bencode")


def _text(b):
    return b.decode("utf-8", "replace") if isinstance(b, bytes) else str(b)


def parse_torrent_bytes(data):
    """Returns {name, files: [{path, size}], total_size, info_hash} or raises LocalError."""
    try:
        spans = []
        top, end = _bdecode(data, 0, spans)
        if end != len(data) or not isinstance(top, dict):
            raise ValueError("trailing data")
        info = top[b"info"]
        name = _text(info[b"name"])
        if b"files" in info:
            files = [{"path": "/".join(_text(p) for p in f[b"path"]), "size": int(f[b"length"])}
                     for f in info[b"files"]]
        else:
            files = [{"path": name, "size": int(info[b"length"])}]
        s, e = spans[-1]
        ih = hashlib.sha1(data[s:e]).hexdigest()
    except (ValueError, KeyError, TypeError, IndexError, AttributeError):
        raise LocalError("invalid torrent")
    if not name or not files:
        raise LocalError("invalid torrent")
    return {"name": name, "files": files, "total_size": sum(f["size"] for f in files), "info_hash": ih}


def b64_bytes(b64):
    try:
        return base64.b64decode("".join((b64 or "").split()), validate=True)
    except (binascii.Error, ValueError):
        raise LocalError("invalid torrent")


# ---- zip ----
def extract_zip(path, password=""):
    """Extracts the archive at path into a folder named after it (next to it).
    Returns (count, dest). A missing or wrong password raises LocalError("password")."""
    if not os.path.isfile(path):
        raise LocalError("file not found")
    if not zipfile.is_zipfile(path):
        raise LocalError("not a zip archive")
    pwd = password.encode("utf-8") if password else None
    dest = os.path.splitext(path)[0]
    n = 1
    while os.path.exists(dest) and not os.path.isdir(dest):
        dest, n = "%s_%d" % (os.path.splitext(path)[0], n), n + 1
    root = os.path.realpath(dest)
    written = []
    try:
        with zipfile.ZipFile(path) as z:
            members = z.infolist()
            for m in members:   # check every encrypted member's password before writing
                if m.flag_bits & 1:
                    if pwd is None:
                        raise LocalError("password")
                    with z.open(m, pwd=pwd):
                        pass
            count = 0
            for m in members:
                target = os.path.realpath(os.path.join(root, m.filename))
                if not target.startswith(root + os.sep):
                    continue   # an entry that points outside dest
                if m.is_dir():
                    os.makedirs(target, exist_ok=True)
                    continue
                os.makedirs(os.path.dirname(target), exist_ok=True)
                with z.open(m, pwd=pwd) as src, open(target, "wb") as out:
                    written.append(target)
                    while True:
                        b = src.read(1 << 16)
                        if not b:
                            break
                        out.write(b)
                count += 1
    except LocalError:
        raise
    except RuntimeError as e:   # zipfile: "password required" / "Bad password"
        _unlink(*written)
        raise LocalError("password" if "password" in str(e).lower() else str(e))
    except (zipfile.BadZipFile, zlib.error) as e:
        _unlink(*written)
        # a wrong password passes the one-byte check 1 time in 256, then fails the CRC
        raise LocalError("password" if pwd else "corrupt archive: %s" % e)
    except NotImplementedError:
        _unlink(*written)
        raise LocalError("unsupported zip compression or encryption")
    return count, dest


def _unlink(*paths):
    for p in paths:
        try:
            os.remove(p)
        except OSError:
            pass
