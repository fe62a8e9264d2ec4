#!/usr/bin/env python3
# Test stand-in for what Debian's redis-server 7.0.15 and its RediSearch module lack: the Bloom,
# Cuckoo, Count-min, T-digest, TimeSeries and JSON modules, the search dictionary and alias
# commands, vector sets, and the core commands newer than 7.0 (hash-field expiry, MSETEX,
# ZREVRANK WITHSCORE, XACKDEL, XDELEX, XCFGSET, CLIENT NO-TOUCH/SETINFO, CLUSTER MYSHARDID and
# SLOT-STATS). CLUSTER MIGRATION and CLUSTER SYNCSLOTS command other machines: here they are a plain
# stand-in that accepts their forms and answers from this process's own state.
# Data lives in memory and every reply is computed from it. RESP2, and RESP3 after HELLO 3.
# Usage: python3 stubs/server.py PORT   (listens on 127.0.0.1:PORT)
import asyncio, binascii, bisect, json, math, os, random, re, struct, sys, time, zlib

VERSION = "8.6.0"
NAN, INF = float("nan"), float("inf")
WRONGTYPE = "WRONGTYPE Operation against a key holding the wrong kind of value"


class RErr(Exception): pass
class Simple(str): pass        # +simple string
class Err(str): pass           # -error inside an array
class TsVal(float): pass       # time-series value: RESP2 simple string, RESP3 double
NULLARR = object()             # RESP2 *-1, RESP3 _


def fmtd(v):
    if v != v: return "nan"
    if v in (INF, -INF): return "inf" if v > 0 else "-inf"
    return "%d" % v if v == int(v) and abs(v) < 1e17 else repr(v)


def enc(v, p3, o):
    if v is None: o += b"_\r\n" if p3 else b"$-1\r\n"
    elif v is NULLARR: o += b"_\r\n" if p3 else b"*-1\r\n"
    elif isinstance(v, bool): o += (b"#t\r\n" if v else b"#f\r\n") if p3 else (b":1\r\n" if v else b":0\r\n")
    elif isinstance(v, int): o += b":%d\r\n" % v
    elif isinstance(v, TsVal): o += (b"," + fmtd(v).encode() if p3 else b"+" + (b"%.15g" % v)) + b"\r\n"
    elif isinstance(v, float):
        s = fmtd(v).encode()
        o += b"," + s + b"\r\n" if p3 else b"$%d\r\n%s\r\n" % (len(s), s)
    elif isinstance(v, Err): o += b"-" + v.encode("utf-8", "surrogateescape") + b"\r\n"
    elif isinstance(v, Simple): o += b"+" + v.encode("utf-8", "surrogateescape") + b"\r\n"
    elif isinstance(v, str):
        b = v.encode("utf-8", "surrogateescape")
        o += b"$%d\r\n%s\r\n" % (len(b), b)
    elif isinstance(v, dict):
        o += b"%%%d\r\n" % len(v) if p3 else b"*%d\r\n" % (2 * len(v))
        for k, x in v.items(): enc(k, p3, o); enc(x, p3, o)
    else:
        o += b"*%d\r\n" % len(v)
        for x in v: enc(x, p3, o)


# ---- keyspace -------------------------------------------------------------------------------
DBS = [dict() for _ in range(16)]
EXPS = [dict() for _ in range(16)]
FT = {"idx": set(), "alias": {}, "dict": {}}
IDS = {"client": 0}
MYID, SHARDID = os.urandom(20).hex(), os.urandom(20).hex()
MIGRATIONS, SYNCSLOTS = {}, {}


def now(): return int(time.time() * 1000)
def E(msg): raise RErr("ERR " + msg)


def lookup(c, key, typ=None):
    db, ex, t = DBS[c.db], EXPS[c.db], now()
    if ex.get(key, t + 1) <= t: db.pop(key, None); ex.pop(key, None)
    o = db.get(key)
    if o and o[0] == "hash":
        for f in [f for f, x in o[1]["x"].items() if x <= t]: del o[1]["f"][f], o[1]["x"][f]
        if not o[1]["f"]: delete(c, key); o = None
    if o is None: return None
    if typ and o[0] != typ: raise RErr(WRONGTYPE)
    return o[1]


def store(c, key, typ, val, keepttl=True):
    DBS[c.db][key] = (typ, val)
    if not keepttl: EXPS[c.db].pop(key, None)
    return val


def delete(c, key):
    EXPS[c.db].pop(key, None)
    return DBS[c.db].pop(key, None) is not None


def toint(s, msg="value is not an integer or out of range"):
    try: return int(s)
    except ValueError: E(msg)


def tofloat(s, msg="value is not a valid float"):
    try: return float(s)
    except ValueError: E(msg)


def pairs(c, d): return d if c.p3 else [[k, v] for k, v in d.items()]


def keyslot(k):
    b = k.encode("utf-8", "surrogateescape")
    s = b.find(b"{")
    if s >= 0:
        e = b.find(b"}", s + 1)
        if e > s + 1: b = b[s + 1:e]
    return binascii.crc_hqx(b, 0) & 16383


# ---- dispatch -------------------------------------------------------------------------------
CMDS, SUBS = {}, {}


def cmd(name, arity, sub=None):
    def d(f):
        (SUBS.setdefault(sub, {}) if sub else CMDS)[name.lower()] = (f, arity, name)
        return f
    return d


def arity_ok(ar, n): return n == ar if ar > 0 else n >= -ar


def container(c, a, group):
    ent = SUBS[group].get(a[1].lower())
    if not ent: E("unknown subcommand '%s'. Try %s HELP." % (a[1][:128], group.upper()))
    f, ar, nm = ent
    if not arity_ok(ar, len(a)): E("wrong number of arguments for '%s|%s' command" % (group, nm))
    return f(c, a)


class Client:
    def __init__(self):
        IDS["client"] += 1
        self.id, self.p3, self.db, self.name = IDS["client"], False, 0, None
        self.multi, self.dirty, self.closing = None, False, False
        self.lib, self.notouch = {}, False

    def check(self, a):
        ent = CMDS.get(a[0].lower())
        if not ent:
            args = "".join("'%s' " % x[:128] for x in a[1:])[:256]
            return "ERR unknown command '%s', with args beginning with: %s" % (a[0][:128], args)
        if not arity_ok(ent[1], len(a)): return "ERR wrong number of arguments for '%s' command" % ent[2]
        return None

    def run(self, a):
        if self.multi is not None and a[0].lower() not in ("exec", "discard", "multi", "watch", "quit", "reset"):
            err = self.check(a)
            if err:
                self.dirty = True
                return Err(err)
            self.multi.append(a)
            return Simple("QUEUED")
        return self.call(a)

    def call(self, a):
        try:
            err = self.check(a)
            if err: raise RErr(err)
            return CMDS[a[0].lower()][0](self, a)
        except RErr as e:
            return Err(str(e))
        except IndexError:
            return Err("ERR syntax error")


# ---- connection and generic -----------------------------------------------------------------
@cmd("ping", -1)
def c_ping(c, a):
    if len(a) > 2: E("wrong number of arguments for 'ping' command")
    return a[1] if len(a) == 2 else Simple("PONG")


@cmd("echo", 2)
def c_echo(c, a): return a[1]


@cmd("hello", -1)
def c_hello(c, a):
    if len(a) > 1:
        v = toint(a[1], "Protocol version is not an integer or out of range")
        if v not in (2, 3): raise RErr("NOPROTO unsupported protocol version")
        i = 2
        while i < len(a):
            o = a[i].upper()
            if o == "AUTH" and i + 2 < len(a):
                if a[i + 1] != "default":
                    raise RErr("WRONGPASS invalid username-password pair or user is disabled.")
                i += 3
            elif o == "SETNAME" and i + 1 < len(a):
                c_client_setname(c, ["client", "setname", a[i + 1]]); i += 2
            else: E("Syntax error in HELLO option '%s'" % a[i])
        c.p3 = v == 3
    return {"server": "redis", "version": VERSION, "proto": 3 if c.p3 else 2, "id": c.id,
            "mode": "standalone", "role": "master", "modules": []}


@cmd("auth", -2)
def c_auth(c, a):
    if len(a) == 2: E("AUTH <password> called without any password configured for the default user. "
                      "Are you sure your configuration is correct?")
    if len(a) != 3: E("syntax error")
    if a[1] != "default": raise RErr("WRONGPASS invalid username-password pair or user is disabled.")
    return Simple("OK")


@cmd("select", 2)
def c_select(c, a):
    n = toint(a[1])
    if not 0 <= n < 16: E("DB index is out of range")
    c.db = n
    return Simple("OK")


@cmd("quit", -1)
def c_quit(c, a):
    c.closing = True
    return Simple("OK")


@cmd("reset", 1)
def c_reset(c, a):
    c.p3, c.db, c.name, c.multi, c.dirty, c.notouch = False, 0, None, None, False, False
    return Simple("RESET")


@cmd("flushall", -1)
def c_flushall(c, a):
    for d in DBS + EXPS: d.clear()
    FT["idx"].clear(); FT["alias"].clear(); FT["dict"].clear()
    return Simple("OK")


@cmd("flushdb", -1)
def c_flushdb(c, a):
    DBS[c.db].clear(); EXPS[c.db].clear()
    return Simple("OK")


@cmd("del", -2)
def c_del(c, a): return sum(1 for k in a[1:] if lookup(c, k) is not None and delete(c, k))


@cmd("exists", -2)
def c_exists(c, a): return sum(1 for k in a[1:] if lookup(c, k) is not None)


@cmd("type", 2)
def c_type(c, a):
    return Simple(DBS[c.db][a[1]][0] if lookup(c, a[1]) is not None else "none")


@cmd("ttl", 2)
def c_ttl(c, a): return ttl(c, a[1], 1000)


@cmd("pttl", 2)
def c_pttl(c, a): return ttl(c, a[1], 1)


def ttl(c, key, unit):
    if lookup(c, key) is None: return -2
    t = EXPS[c.db].get(key)
    return -1 if t is None else (t - now() + unit // 2) // unit


@cmd("multi", 1)
def c_multi(c, a):
    if c.multi is not None: E("MULTI calls can not be nested")
    c.multi, c.dirty = [], False
    return Simple("OK")


@cmd("exec", 1)
def c_exec(c, a):
    if c.multi is None: E("EXEC without MULTI")
    q, dirty = c.multi, c.dirty
    c.multi, c.dirty = None, False
    if dirty: raise RErr("EXECABORT Transaction discarded because of previous errors.")
    return [c.call(x) for x in q]


@cmd("discard", 1)
def c_discard(c, a):
    if c.multi is None: E("DISCARD without MULTI")
    c.multi, c.dirty = None, False
    return Simple("OK")


@cmd("client", -2)
def c_client(c, a): return container(c, a, "client")


def check_name(v, what):
    if any(ch <= " " or ch > "~" for ch in v): E("%s cannot contain spaces, newlines or special characters." % what)


@cmd("setname", 3, "client")
def c_client_setname(c, a):
    check_name(a[2], "Client names")
    c.name = a[2] or None
    return Simple("OK")


@cmd("getname", 2, "client")
def c_client_getname(c, a): return c.name


@cmd("id", 2, "client")
def c_client_id(c, a): return c.id


@cmd("info", 2, "client")
def c_client_info(c, a):
    return "id=%d name=%s db=%d resp=%d lib-name=%s lib-ver=%s flags=%s\n" % (
        c.id, c.name or "", c.db, 3 if c.p3 else 2, c.lib.get("lib-name", ""), c.lib.get("lib-ver", ""),
        "T" if c.notouch else "N")


@cmd("no-touch", 3, "client")
def c_client_notouch(c, a):
    m = a[2].upper()
    if m not in ("ON", "OFF"): E("syntax error")
    c.notouch = m == "ON"
    return Simple("OK")


@cmd("setinfo", 4, "client")
def c_client_setinfo(c, a):
    attr = a[2].lower()
    if attr not in ("lib-name", "lib-ver"): E("Unrecognized option '%s'" % a[2])
    check_name(a[3], attr)
    c.lib[attr] = a[3]
    return Simple("OK")


# ---- strings, hashes, sorted sets -----------------------------------------------------------
@cmd("get", 2)
def c_get(c, a): return lookup(c, a[1], "string")


@cmd("msetex", -4)
def c_msetex(c, a):
    n = toint(a[1], "invalid numkeys value")
    if n <= 0: E("invalid numkeys value")
    if len(a) < 2 + 2 * n: E("wrong number of arguments for 'msetex' command")
    kv, i, cond, exp = a[2:2 + 2 * n], 2 + 2 * n, None, None
    while i < len(a):
        o = a[i].upper()
        if o in ("NX", "XX") and cond is None: cond = o; i += 1
        elif o == "KEEPTTL" and exp is None: exp = (o, 0); i += 1
        elif o in ("EX", "PX", "EXAT", "PXAT") and exp is None and i + 1 < len(a):
            exp = (o, toint(a[i + 1])); i += 2
            if exp[1] <= 0: E("invalid expire time in 'msetex' command")
        else: E("syntax error")
    keys = kv[0::2]
    there = [lookup(c, k) is not None for k in keys]
    if (cond == "NX" and any(there)) or (cond == "XX" and not all(there)): return 0
    at = None
    if exp and exp[0] != "KEEPTTL":
        t = exp[1]
        at = {"EX": now() + t * 1000, "PX": now() + t, "EXAT": t * 1000, "PXAT": t}[exp[0]]
    for k, v in zip(keys, kv[1::2]):
        store(c, k, "string", v, keepttl=bool(exp and exp[0] == "KEEPTTL"))
        if at is not None: EXPS[c.db][k] = at
    return 1


@cmd("hset", -4)
def c_hset(c, a):
    if len(a) % 2: E("wrong number of arguments for 'hset' command")
    h = lookup(c, a[1], "hash") or store(c, a[1], "hash", {"f": {}, "x": {}})
    n = 0
    for f, v in zip(a[2::2], a[3::2]):
        n += f not in h["f"]
        h["f"][f] = v
        h["x"].pop(f, None)
    return n


@cmd("hget", 3)
def c_hget(c, a):
    h = lookup(c, a[1], "hash")
    return h["f"].get(a[2]) if h else None


@cmd("hgetall", 2)
def c_hgetall(c, a):
    h = lookup(c, a[1], "hash")
    return dict(h["f"]) if h else {}


def hfields(a, i):
    if i >= len(a) or a[i].upper() != "FIELDS": E("Mandatory argument FIELDS is missing or not at the right position")
    n = toint(a[i + 1], "Parameter `numFields` should be greater than 0") if i + 1 < len(a) else 0
    if n <= 0: E("Parameter `numFields` should be greater than 0")
    if len(a) - i - 2 != n: E("The `numfields` parameter must match the number of arguments")
    return a[i + 2:]


def hexpire(unit, absolute):
    def f(c, a):
        t = toint(a[2])
        if t < 0: E("invalid expire time, must be >= 0")
        at = t * unit if absolute else now() + t * unit
        i, cond = 3, None
        if a[3].upper() in ("NX", "XX", "GT", "LT"): cond, i = a[3].upper(), 4
        fields, h, out = hfields(a, i), lookup(c, a[1], "hash"), []
        for fl in fields:
            if not h or fl not in h["f"]: out.append(-2); continue
            cur = h["x"].get(fl)
            if (cond == "NX" and cur is not None) or (cond == "XX" and cur is None) or \
               (cond == "GT" and (cur is None or at <= cur)) or (cond == "LT" and cur is not None and at >= cur):
                out.append(0)
            elif at <= now():
                del h["f"][fl]; h["x"].pop(fl, None); out.append(2)
            else:
                h["x"][fl] = at; out.append(1)
        if h and not h["f"]: delete(c, a[1])
        return out
    return f


def hread(conv):
    def f(c, a):
        h, out = lookup(c, a[1], "hash"), []
        for fl in hfields(a, 2):
            if not h or fl not in h["f"]: out.append(-2)
            elif fl not in h["x"]: out.append(-1)
            else: out.append(conv(h, fl))
        return out
    return f


def persist1(h, fl):
    del h["x"][fl]
    return 1


for _n, _u, _abs in (("hexpire", 1000, False), ("hpexpire", 1, False), ("hexpireat", 1000, True), ("hpexpireat", 1, True)):
    cmd(_n, -6)(hexpire(_u, _abs))
cmd("httl", -5)(hread(lambda h, f: (h["x"][f] - now() + 500) // 1000))
cmd("hpttl", -5)(hread(lambda h, f: h["x"][f] - now()))
cmd("hexpiretime", -5)(hread(lambda h, f: h["x"][f] // 1000))
cmd("hpexpiretime", -5)(hread(lambda h, f: h["x"][f]))
cmd("hpersist", -5)(hread(persist1))


@cmd("zadd", -4)
def c_zadd(c, a):
    if len(a) % 2: E("syntax error")
    sc = [tofloat(s) for s in a[2::2]]
    z = lookup(c, a[1], "zset") or store(c, a[1], "zset", {})
    n = sum(1 for m in a[3::2] if m not in z)
    z.update(zip(a[3::2], sc))
    return n


@cmd("zrevrank", -3)
def c_zrevrank(c, a):
    ws = len(a) == 4 and a[3].upper() == "WITHSCORE"
    if len(a) > 3 and not ws: E("syntax error")
    z = lookup(c, a[1], "zset")
    if not z or a[2] not in z: return NULLARR if ws else None
    s = z[a[2]]
    r = sum(1 for m, x in z.items() if (x, m) > (s, a[2]))
    return [r, s] if ws else r


# ---- streams --------------------------------------------------------------------------------
def sid(s, seq_default=0):
    m = re.fullmatch(r"(\d+)(?:-(\d+))?", s)
    if not m: E("Invalid stream ID specified as stream command argument")
    return (int(m.group(1)), int(m.group(2)) if m.group(2) else seq_default)


def ids(t): return "%d-%d" % t


def stream(c, key, create=False):
    s = lookup(c, key, "stream")
    if s is None and create: s = store(c, key, "stream", {"e": {}, "last": (0, 0), "g": {}, "cfg": {}})
    return s


@cmd("xadd", -5)
def c_xadd(c, a):
    i = 2
    if a[2].upper() == "NOMKSTREAM": i = 3
    if (len(a) - i - 1) % 2 or len(a) - i - 1 < 2: E("wrong number of arguments for 'xadd' command")
    s = stream(c, a[1], i == 2)
    if s is None: return None
    last = s["last"]
    if a[i] == "*":
        ms = max(now(), last[0])
        new = (ms, last[1] + 1 if ms == last[0] else 0)
    else:
        new = sid(a[i])
        if new == (0, 0): E("The ID specified in XADD must be greater than 0-0")
        if new <= last: E("The ID specified in XADD is equal or smaller than the target stream top item")
    s["e"][new], s["last"] = a[i + 1:], new
    return ids(new)


@cmd("xlen", 2)
def c_xlen(c, a):
    s = stream(c, a[1])
    return len(s["e"]) if s else 0


@cmd("xgroup", -2)
def c_xgroup(c, a): return container(c, a, "xgroup")


@cmd("create", -5, "xgroup")
def c_xgroup_create(c, a):
    opts = [x.upper() for x in a[5:]]
    s = stream(c, a[2], "MKSTREAM" in opts)
    if s is None:
        E("The XGROUP subcommand requires the key to exist. Note that for CREATE you may want to use "
          "the MKSTREAM option to create an empty stream automatically.")
    if a[3] in s["g"]: raise RErr("BUSYGROUP Consumer Group name already exists")
    s["g"][a[3]] = {"last": s["last"] if a[4] == "$" else sid(a[4]), "pel": {}, "cons": {}}
    return Simple("OK")


def group(s, key, g, cmdname):
    if s is None or g not in s["g"]:
        raise RErr("NOGROUP No such key '%s' or consumer group '%s'%s" % (key, g, cmdname))
    return s["g"][g]


@cmd("xreadgroup", -7)
def c_xreadgroup(c, a):
    if a[1].upper() != "GROUP": E("syntax error")
    g, cons, i, count, noack = a[2], a[3], 4, None, False
    while i < len(a) and a[i].upper() != "STREAMS":
        o = a[i].upper()
        if o == "COUNT": count = toint(a[i + 1]); i += 2
        elif o == "BLOCK": toint(a[i + 1]); i += 2
        elif o == "NOACK": noack = True; i += 1
        else: E("syntax error")
    rest = a[i + 1:]
    if not rest or len(rest) % 2:
        E("Unbalanced 'xreadgroup' list of streams: for each stream key an ID or '>' must be specified.")
    n, out, t = len(rest) // 2, {}, now()
    for key, id_ in zip(rest[:n], rest[n:]):
        s = stream(c, key)
        gr = group(s, key, g, " in XREADGROUP with GROUP option")
        gr["cons"].setdefault(cons, t)
        if id_ == ">":
            got = [e for e in s["e"] if e > gr["last"]][:count]
            if got: gr["last"] = got[-1]
            for e in got:
                if not noack: gr["pel"][e] = [cons, t, 1]
            if got: out[key] = [[ids(e), s["e"][e]] for e in got]
        else:
            st = sid(id_)
            mine = sorted(e for e, p in gr["pel"].items() if p[0] == cons and e > st)[:count]
            out[key] = [[ids(e), s["e"].get(e)] for e in mine]
    if not out: return NULLARR
    return out if c.p3 else [[k, v] for k, v in out.items()]


@cmd("xpending", -3)
def c_xpending(c, a):
    gr = group(stream(c, a[1]), a[1], a[2], "")
    pel = sorted(gr["pel"].items())
    if len(a) == 3:
        if not pel: return [0, None, None, NULLARR]
        per = {}
        for _, p in pel: per[p[0]] = per.get(p[0], 0) + 1
        return [len(pel), ids(pel[0][0]), ids(pel[-1][0]), [[k, str(v)] for k, v in sorted(per.items())]]
    i, idle = 3, 0
    if a[3].upper() == "IDLE": idle, i = toint(a[4]), 5
    if len(a) < i + 3: E("syntax error")
    lo = (0, 0) if a[i] == "-" else sid(a[i])
    hi = (1 << 64, 0) if a[i + 1] == "+" else sid(a[i + 1], 1 << 64)
    cnt, who, t = toint(a[i + 2]), a[i + 3] if len(a) > i + 3 else None, now()
    sel = [(e, p) for e, p in pel if lo <= e <= hi and (who is None or p[0] == who) and t - p[1] >= idle]
    return [[ids(e), p[0], t - p[1], p[2]] for e, p in sel[:cnt]]


def xids(a, i):
    mode = "KEEPREF"
    if i < len(a) and a[i].upper() in ("KEEPREF", "DELREF", "ACKED"): mode, i = a[i].upper(), i + 1
    if i >= len(a) or a[i].upper() != "IDS": E("syntax error")
    n = toint(a[i + 1], "Number of IDs must be a positive integer") if i + 1 < len(a) else 0
    if n <= 0: E("Number of IDs must be a positive integer")
    if len(a) - i - 2 != n: E("The `numids` parameter must match the number of arguments")
    return mode, [sid(x) for x in a[i + 2:]]


def xdel1(s, e, mode):
    if e not in s["e"]: return -1
    if mode == "ACKED" and any(e in g["pel"] or e > g["last"] for g in s["g"].values()): return 2
    if mode == "DELREF":
        for g in s["g"].values(): g["pel"].pop(e, None)
    del s["e"][e]
    return 1


@cmd("xdelex", -5)
def c_xdelex(c, a):
    mode, lst = xids(a, 2)
    s = stream(c, a[1])
    return [xdel1(s, e, mode) if s else -1 for e in lst]


@cmd("xackdel", -6)
def c_xackdel(c, a):
    mode, lst = xids(a, 3)
    s = stream(c, a[1])
    if s is None: return [-1] * len(lst)
    gr = group(s, a[1], a[2], "")
    for e in lst: gr["pel"].pop(e, None)
    return [xdel1(s, e, mode) for e in lst]


@cmd("xcfgset", -4)
def c_xcfgset(c, a):
    s = stream(c, a[1])
    if s is None: E("no such key")
    if (len(a) - 2) % 2: E("syntax error")
    new = {}
    for o, v in zip(a[2::2], a[3::2]):
        o = o.upper()
        if o not in ("IDMP-DURATION", "IDMP-MAXSIZE"): E("syntax error")
        n = toint(v)
        if n <= 0: E("%s must be a positive integer" % o)
        new[o] = n
    s["cfg"].update(new)
    return Simple("OK")


# ---- cluster (stand-in) ---------------------------------------------------------------------
@cmd("cluster", -2)
def c_cluster(c, a): return container(c, a, "cluster")


@cmd("myid", 2, "cluster")
def c_myid(c, a): return MYID


@cmd("myshardid", 2, "cluster")
def c_myshardid(c, a): return SHARDID


@cmd("keyslot", 3, "cluster")
def c_keyslot(c, a): return keyslot(a[2])


@cmd("slot-stats", -4, "cluster")
def c_slot_stats(c, a):
    counts = [0] * 16384
    for k in list(DBS[c.db]):
        if lookup(c, k) is not None: counts[keyslot(k)] += 1
    o = a[2].upper()
    if o == "SLOTSRANGE" and len(a) == 5:
        lo, hi = toint(a[3]), toint(a[4])
        if not (0 <= lo <= 16383 and 0 <= hi <= 16383): E("Invalid or out of range slot.")
        if lo > hi: E("Start slot number %d is greater than end slot number %d." % (lo, hi))
        sel = range(lo, hi + 1)
    elif o == "ORDERBY":
        if a[3].lower() != "key-count": E("Unrecognized sort metric for ORDERBY.")
        i, lim, desc = 4, 16, True
        while i < len(a):
            x = a[i].upper()
            if x == "LIMIT" and i + 1 < len(a):
                lim, i = toint(a[i + 1]), i + 2
                if not 1 <= lim <= 16384: E("Limit has to lie in between 1 and 16384 (maximum number of slots).")
            elif x in ("ASC", "DESC"): desc, i = x == "DESC", i + 1
            else: E("syntax error")
        sel = sorted(range(16384), key=lambda s: (-counts[s] if desc else counts[s], s))[:lim]
    else: E("syntax error")
    return [[s, {"key-count": counts[s]}] for s in sel]


def slot_ranges(args):
    if not args or len(args) % 2: E("syntax error")
    out = []
    for lo, hi in zip(args[0::2], args[1::2]):
        lo, hi = toint(lo), toint(hi)
        if not (0 <= lo <= hi <= 16383): E("Invalid or out of range slot.")
        out.append("%d-%d" % (lo, hi))
    return out


@cmd("migration", -3, "cluster")
def c_migration(c, a):
    op = a[2].upper()
    if op == "IMPORT":
        tid = os.urandom(20).hex()
        MIGRATIONS[tid] = {"id": tid, "slots": " ".join(slot_ranges(a[3:])), "source": MYID, "dest": MYID,
                           "operation": "import", "state": "completed", "last_error": "", "retries": 0,
                           "create_time": now(), "start_time": now(), "end_time": now()}
        return tid
    if op in ("CANCEL", "STATUS") and len(a) in (4, 5):
        if a[3].upper() == "ALL" and len(a) == 4: sel = list(MIGRATIONS.values())
        elif a[3].upper() == "ID" and len(a) == 5: sel = [MIGRATIONS[a[4]]] if a[4] in MIGRATIONS else []
        else: E("syntax error")
        if op == "STATUS": return sel
        live = [t for t in sel if t["state"] not in ("completed", "failed", "canceled")]
        for t in live: t["state"] = "canceled"
        return len(live)
    if op == "STATUS" and len(a) == 3: return list(MIGRATIONS.values())
    E("unknown subcommand '%s'. Try CLUSTER HELP." % a[2])


@cmd("syncslots", -3, "cluster")
def c_syncslots(c, a):
    op = a[2].upper()
    if op == "ESTABLISH":
        o = {a[i].upper(): a[i + 1] for i in range(3, len(a) - 1, 2) if a[i].upper() in ("SOURCE", "NAME")}
        if "SLOTRANGES" not in [x.upper() for x in a] or len(o) < 2: E("syntax error")
        j = [x.upper() for x in a].index("SLOTRANGES")
        SYNCSLOTS.clear()
        SYNCSLOTS.update(source=o["SOURCE"], name=o["NAME"], slots=slot_ranges(a[j + 1:]), state="established", offset=0)
        return Simple("OK")
    if op in ("SNAPSHOT-EOF", "REQUEST-PAUSE", "PAUSED", "REQUEST-FAILOVER", "FAILOVER-GRANTED", "ACK", "FAIL", "CONF"):
        if not SYNCSLOTS: E("No slot synchronization in progress")
        SYNCSLOTS["state"] = op.lower()
        if op in ("PAUSED", "ACK") and len(a) > 3: SYNCSLOTS["offset"] = toint(a[3])
        return Simple("OK")
    E("unknown subcommand '%s'. Try CLUSTER HELP." % a[2])


# ---- Bloom filter ---------------------------------------------------------------------------
def bf_new(cap=100, err=0.01, exp=2, ns=False): return {"cap": cap, "err": err, "exp": exp, "ns": ns, "items": set()}


def bf_layers(f):
    n, tot = 0, 0
    while True:
        tot += f["cap"] * f["exp"] ** n
        n += 1
        if tot >= len(f["items"]) or f["ns"]: return n, tot


def bf_add(f, item):
    if item in f["items"]: return False
    if f["ns"] and len(f["items"]) >= f["cap"]: return Err("ERR non scaling filter is full")
    f["items"].add(item)
    return True


def raise_err(v):
    if isinstance(v, Err): raise RErr(str(v))
    return v


def bf(c, key, create=False):
    f = lookup(c, key, "MBbloom--")
    return f if f is not None or not create else store(c, key, "MBbloom--", bf_new())


@cmd("BF.ADD", 3)
def c_bf_add(c, a): return raise_err(bf_add(bf(c, a[1], True), a[2]))


@cmd("BF.MADD", -3)
def c_bf_madd(c, a):
    f = bf(c, a[1], True)
    return [bf_add(f, x) for x in a[2:]]


@cmd("BF.EXISTS", 3)
def c_bf_exists(c, a):
    f = bf(c, a[1])
    return bool(f) and a[2] in f["items"]


@cmd("BF.MEXISTS", -3)
def c_bf_mexists(c, a):
    f = bf(c, a[1])
    return [bool(f) and x in f["items"] for x in a[2:]]


@cmd("BF.CARD", 2)
def c_bf_card(c, a):
    f = bf(c, a[1])
    return len(f["items"]) if f else 0


def bf_check(err, cap, exp, ns):
    if not 0 < err < 1: E("(0 < error rate range < 1)")
    if cap <= 0: E("(capacity should be larger than 0)")
    if exp is not None and exp < 1: E("expansion should be greater or equal to 1")
    if ns and exp is not None: E("Nonscaling filters cannot expand")


@cmd("BF.RESERVE", -4)
def c_bf_reserve(c, a):
    err, cap, exp, ns, i = tofloat(a[2], "bad error rate"), toint(a[3], "bad capacity"), None, False, 4
    while i < len(a):
        o = a[i].upper()
        if o == "EXPANSION" and i + 1 < len(a): exp, i = toint(a[i + 1], "bad expansion"), i + 2
        elif o == "NONSCALING": ns, i = True, i + 1
        else: E("syntax error")
    bf_check(err, cap, exp, ns)
    if bf(c, a[1]) is not None: E("item exists")
    store(c, a[1], "MBbloom--", bf_new(cap, err, exp or 2, ns))
    return Simple("OK")


@cmd("BF.INSERT", -4)
def c_bf_insert(c, a):
    i, o = 2, {"cap": 100, "err": 0.01}
    exp, ns, nocreate, given = None, False, False, set()
    while i < len(a):
        x = a[i].upper()
        if x == "ITEMS": break
        if x in ("CAPACITY", "ERROR", "EXPANSION") and i + 1 < len(a):
            given.add(x)
            if x == "CAPACITY": o["cap"] = toint(a[i + 1], "bad capacity")
            elif x == "ERROR": o["err"] = tofloat(a[i + 1], "bad error rate")
            else: exp = toint(a[i + 1], "bad expansion")
            i += 2
        elif x == "NOCREATE": nocreate, i = True, i + 1
        elif x == "NONSCALING": ns, i = True, i + 1
        else: E("syntax error")
    if i >= len(a) - 1: E("wrong number of arguments for 'BF.INSERT' command")
    if nocreate and given & {"CAPACITY", "ERROR"}: E("NOCREATE cannot be used together with CAPACITY or ERROR")
    f = bf(c, a[1])
    if f is None:
        if nocreate: E("not found")
        bf_check(o["err"], o["cap"], exp, ns)
        f = store(c, a[1], "MBbloom--", bf_new(o["cap"], o["err"], exp or 2, ns))
    return [bf_add(f, x) for x in a[i + 1:]]


@cmd("BF.INFO", -2)
def c_bf_info(c, a):
    if len(a) > 3: E("wrong number of arguments for 'BF.INFO' command")
    f = bf(c, a[1])
    if f is None: E("not found")
    n, tot = bf_layers(f)
    size = sum(math.ceil(f["cap"] * f["exp"] ** i * -math.log(f["err"] * 0.5 ** i) / math.log(2) ** 2 / 8)
               for i in range(n))
    info = {"Capacity": tot, "Size": size, "Number of filters": n, "Number of items inserted": len(f["items"]),
            "Expansion rate": None if f["ns"] else f["exp"]}
    if len(a) == 2: return info
    keys = {"CAPACITY": "Capacity", "SIZE": "Size", "FILTERS": "Number of filters", "ITEMS": "Number of items inserted",
            "EXPANSION": "Expansion rate"}
    if a[2].upper() not in keys: E("Invalid information value")
    return [info[keys[a[2].upper()]]]


def dump(c, a, typ, enc_, end):
    f = lookup(c, a[1], typ)
    if f is None: E("not found")
    return [1, enc_(f)] if toint(a[2]) == 0 else [0, end]


def load(c, a, typ, dec):
    it = toint(a[2])
    if it != 1: E("invalid offset - no link found")
    try: f = dec(json.loads(a[3]))
    except (ValueError, KeyError, TypeError): E("received bad data")
    store(c, a[1], typ, f)
    return Simple("OK")


@cmd("BF.SCANDUMP", 3)
def c_bf_scandump(c, a): return dump(c, a, "MBbloom--", lambda f: json.dumps(dict(f, items=sorted(f["items"]))), "")


@cmd("BF.LOADCHUNK", 4)
def c_bf_loadchunk(c, a): return load(c, a, "MBbloom--", lambda d: dict(d, items=set(d["items"])))


# ---- Cuckoo filter --------------------------------------------------------------------------
def cf_new(cap=1024, bs=2, mi=20, exp=1): return {"cap": cap, "bs": bs, "mi": mi, "exp": exp, "items": {}, "dels": 0}


def cf_layers(f):
    n, tot, cnt = 0, 0, sum(f["items"].values())
    while True:
        tot += f["cap"] * f["exp"] ** n
        n += 1
        if tot >= cnt or f["exp"] == 0: return n, tot


def cf(c, key, create=False, cap=1024):
    f = lookup(c, key, "MBbloomCF")
    return f if f is not None or not create else store(c, key, "MBbloomCF", cf_new(cap))


def cf_add(f, item, nx):
    if nx and item in f["items"]: return 0
    n, tot = cf_layers(f)
    if f["exp"] == 0 and sum(f["items"].values()) >= tot: return -1
    f["items"][item] = f["items"].get(item, 0) + 1
    return 1


@cmd("CF.ADD", 3)
def c_cf_add(c, a):
    if cf_add(cf(c, a[1], True), a[2], False) < 0: E("Filter is full")
    return True


@cmd("CF.ADDNX", 3)
def c_cf_addnx(c, a):
    r = cf_add(cf(c, a[1], True), a[2], True)
    if r < 0: E("Filter is full")
    return r == 1


def cf_insert(c, a, nx):
    i, cap, nocreate = 2, 1024, False
    while i < len(a) and a[i].upper() != "ITEMS":
        x = a[i].upper()
        if x == "CAPACITY" and i + 1 < len(a): cap, i = toint(a[i + 1], "Bad capacity"), i + 2
        elif x == "NOCREATE": nocreate, i = True, i + 1
        else: E("syntax error")
    if i >= len(a) - 1: E("wrong number of arguments for '%s' command" % a[0].upper())
    f = cf(c, a[1])
    if f is None:
        if nocreate: E("not found")
        f = cf(c, a[1], True, cap)
    return [cf_add(f, x, nx) for x in a[i + 1:]]


@cmd("CF.INSERT", -4)
def c_cf_insert(c, a): return cf_insert(c, a, False)


@cmd("CF.INSERTNX", -4)
def c_cf_insertnx(c, a): return cf_insert(c, a, True)


@cmd("CF.COUNT", 3)
def c_cf_count(c, a):
    f = cf(c, a[1])
    return f["items"].get(a[2], 0) if f else 0


@cmd("CF.DEL", 3)
def c_cf_del(c, a):
    f = cf(c, a[1])
    if f is None: E("Not found")
    if a[2] not in f["items"]: return False
    f["items"][a[2]] -= 1
    if not f["items"][a[2]]: del f["items"][a[2]]
    f["dels"] += 1
    return True


@cmd("CF.EXISTS", 3)
def c_cf_exists(c, a):
    f = cf(c, a[1])
    return bool(f) and a[2] in f["items"]


@cmd("CF.MEXISTS", -3)
def c_cf_mexists(c, a):
    f = cf(c, a[1])
    return [bool(f) and x in f["items"] for x in a[2:]]


@cmd("CF.RESERVE", -3)
def c_cf_reserve(c, a):
    cap, o, i = toint(a[2], "Bad capacity"), {"BUCKETSIZE": 2, "MAXITERATIONS": 20, "EXPANSION": 1}, 3
    while i < len(a):
        x = a[i].upper()
        if x not in o or i + 1 >= len(a): E("syntax error")
        o[x], i = toint(a[i + 1], "Bad %s" % x.lower()), i + 2
    if cap <= 0: E("Capacity must be positive")
    if not 1 <= o["BUCKETSIZE"] <= 255: E("Bucket size must be in range [1, 255]")
    if o["MAXITERATIONS"] < 1: E("Max iterations must be positive")
    if not 0 <= o["EXPANSION"] <= 32768: E("Expansion must be in range [0, 32768]")
    if cf(c, a[1]) is not None: E("item exists")
    store(c, a[1], "MBbloomCF", cf_new(cap, o["BUCKETSIZE"], o["MAXITERATIONS"], o["EXPANSION"]))
    return Simple("OK")


@cmd("CF.INFO", 2)
def c_cf_info(c, a):
    f = cf(c, a[1])
    if f is None: E("not found")
    n, _ = cf_layers(f)
    nb = [1 << max(0, math.ceil(math.log2(max(1, math.ceil(f["cap"] * f["exp"] ** i / f["bs"]))))) for i in range(n)]
    return {"Size": sum(nb) * f["bs"], "Number of buckets": sum(nb), "Number of filters": n,
            "Number of items inserted": sum(f["items"].values()), "Number of items deleted": f["dels"],
            "Bucket size": f["bs"], "Expansion rate": f["exp"], "Max iterations": f["mi"]}


@cmd("CF.SCANDUMP", 3)
def c_cf_scandump(c, a): return dump(c, a, "MBbloomCF", lambda f: json.dumps(dict(f, items=sorted(f["items"].items()))), None)


@cmd("CF.LOADCHUNK", 4)
def c_cf_loadchunk(c, a): return load(c, a, "MBbloomCF", lambda d: dict(d, items=dict(d["items"])))


# ---- Count-min sketch -----------------------------------------------------------------------
def cms(c, key):
    s = lookup(c, key, "CMSk-TYPE")
    if s is None: E("CMS: key does not exist")
    return s


def cms_new(c, key, w, d):
    if w <= 0 or d <= 0: E("CMS: invalid width/depth")
    if lookup(c, key, "CMSk-TYPE") is not None: E("CMS: key already exists")
    store(c, key, "CMSk-TYPE", {"w": w, "d": d, "m": [[0] * w for _ in range(d)], "n": 0})
    return Simple("OK")


def cms_cells(s, item):
    b = item.encode("utf-8", "surrogateescape")
    return [(r, zlib.crc32(b, r * 0x9E3779B1 & 0xFFFFFFFF) % s["w"]) for r in range(s["d"])]


def cms_q(s, item): return min(s["m"][r][i] for r, i in cms_cells(s, item))


@cmd("CMS.INITBYDIM", 4)
def c_cms_dim(c, a): return cms_new(c, a[1], toint(a[2], "CMS: invalid width"), toint(a[3], "CMS: invalid depth"))


@cmd("CMS.INITBYPROB", 4)
def c_cms_prob(c, a):
    e, p = tofloat(a[2], "CMS: invalid overestimation value"), tofloat(a[3], "CMS: invalid prob value")
    if not 0 < e < 1: E("CMS: invalid overestimation value")
    if not 0 < p < 1: E("CMS: invalid prob value")
    return cms_new(c, a[1], math.ceil(2 / e), math.ceil(math.log10(p) / math.log10(0.5)))


@cmd("CMS.INCRBY", -4)
def c_cms_incrby(c, a):
    if len(a) % 2: E("wrong number of arguments for 'CMS.INCRBY' command")
    s = cms(c, a[1])
    inc = [toint(x, "CMS: Cannot parse number") for x in a[3::2]]
    if any(x < 0 for x in inc): E("CMS: Cannot parse number")
    for item, n in zip(a[2::2], inc):
        for r, i in cms_cells(s, item): s["m"][r][i] += n
        s["n"] += n
    return [cms_q(s, x) for x in a[2::2]]


@cmd("CMS.QUERY", -3)
def c_cms_query(c, a):
    s = cms(c, a[1])
    return [cms_q(s, x) for x in a[2:]]


@cmd("CMS.MERGE", -4)
def c_cms_merge(c, a):
    n = toint(a[2], "CMS: invalid numkeys")
    if n < 1 or len(a) < 3 + n: E("CMS: invalid numkeys")
    dst, srcs, rest = cms(c, a[1]), [cms(c, k) for k in a[3:3 + n]], a[3 + n:]
    w = [1] * n
    if rest:
        if rest[0].upper() != "WEIGHTS" or len(rest) != n + 1: E("syntax error")
        w = [tofloat(x, "CMS: invalid weight value") for x in rest[1:]]
        if any(x != int(x) for x in w): E("CMS: invalid weight value")
        w = [int(x) for x in w]
    if any(s["w"] != dst["w"] or s["d"] != dst["d"] for s in srcs): E("CMS: width/depth is not equal")
    dst["m"] = [[sum(wt * s["m"][r][i] for s, wt in zip(srcs, w)) for i in range(dst["w"])] for r in range(dst["d"])]
    dst["n"] = sum(wt * s["n"] for s, wt in zip(srcs, w))
    return Simple("OK")


@cmd("CMS.INFO", 2)
def c_cms_info(c, a):
    s = cms(c, a[1])
    return {"width": s["w"], "depth": s["d"], "count": s["n"]}


# ---- T-digest -------------------------------------------------------------------------------
def td(c, key):
    t = lookup(c, key, "TDIS-TYPE")
    if t is None: E("T-Digest: key does not exist")
    return t


def td_comp(a, i):
    v = toint(a[i], "T-Digest: error parsing compression parameter") if i < len(a) else 0
    if v <= 0: E("T-Digest: compression parameter needs to be a positive integer")
    return v


def td_new(comp): return {"comp": comp, "v": [], "ops": 0}


@cmd("TDIGEST.CREATE", -2)
def c_td_create(c, a):
    comp = 100
    if len(a) > 2:
        if a[2].upper() != "COMPRESSION" or len(a) != 4: E("wrong number of arguments for 'TDIGEST.CREATE' command")
        comp = td_comp(a, 3)
    if lookup(c, a[1], "TDIS-TYPE") is not None: E("T-Digest: key already exists")
    store(c, a[1], "TDIS-TYPE", td_new(comp))
    return Simple("OK")


@cmd("TDIGEST.ADD", -3)
def c_td_add(c, a):
    t = td(c, a[1])
    vals = [tofloat(x, "T-Digest: error parsing val parameter") for x in a[2:]]
    if any(v != v or v in (INF, -INF) for v in vals): E("T-Digest: error parsing val parameter")
    for v in vals: bisect.insort(t["v"], v)
    t["ops"] += 1
    return Simple("OK")


@cmd("TDIGEST.MERGE", -4)
def c_td_merge(c, a):
    n = toint(a[2], "T-Digest: error parsing numkeys")
    if n < 1 or len(a) < 3 + n: E("T-Digest: error parsing numkeys")
    srcs, i, comp, override = [td(c, k) for k in a[3:3 + n]], 3 + n, None, False
    while i < len(a):
        o = a[i].upper()
        if o == "COMPRESSION": comp, i = td_comp(a, i + 1), i + 2
        elif o == "OVERRIDE": override, i = True, i + 1
        else: E("syntax error")
    dst = lookup(c, a[1], "TDIS-TYPE")
    keep = dst["v"] if dst and not override else []
    comp = comp or (dst["comp"] if dst and not override else max(s["comp"] for s in srcs))
    new = store(c, a[1], "TDIS-TYPE", td_new(comp))
    new["v"] = sorted(keep + [v for s in srcs for v in s["v"]])
    new["ops"] = (dst["ops"] if dst and not override else 0) + 1
    return Simple("OK")


@cmd("TDIGEST.MIN", 2)
def c_td_min(c, a):
    v = td(c, a[1])["v"]
    return v[0] if v else NAN


@cmd("TDIGEST.MAX", 2)
def c_td_max(c, a):
    v = td(c, a[1])["v"]
    return v[-1] if v else NAN


@cmd("TDIGEST.QUANTILE", -3)
def c_td_quantile(c, a):
    v, out = td(c, a[1])["v"], []
    for x in a[2:]:
        q = tofloat(x, "T-Digest: error parsing quantile")
        if not 0 <= q <= 1: E("T-Digest: quantile should be in [0,1]")
        out.append(v[min(int(q * len(v)), len(v) - 1)] if v else NAN)
    return out


def td_lt_eq(v, x): return bisect.bisect_left(v, x), bisect.bisect_right(v, x) - bisect.bisect_left(v, x)


@cmd("TDIGEST.CDF", -3)
def c_td_cdf(c, a):
    v, out = td(c, a[1])["v"], []
    for x in a[2:]:
        lt, eq = td_lt_eq(v, tofloat(x, "T-Digest: error parsing cdf"))
        out.append((lt + eq / 2) / len(v) if v else NAN)
    return out


def td_rank(rev):
    def f(c, a):
        v, out = td(c, a[1])["v"], []
        for x in a[2:]:
            x = tofloat(x, "T-Digest: error parsing value")
            lt, eq = td_lt_eq(v, x)
            gt = len(v) - lt - eq
            if not v: out.append(-2)
            elif (x > v[-1]) if rev else (x < v[0]): out.append(-1)
            elif (x < v[0]) if rev else (x > v[-1]): out.append(len(v))
            else: out.append(int((gt if rev else lt) + eq / 2))
        return out
    return f


cmd("TDIGEST.RANK", -3)(td_rank(False))
cmd("TDIGEST.REVRANK", -3)(td_rank(True))


def td_byrank(rev):
    def f(c, a):
        v, out = td(c, a[1])["v"], []
        for x in a[2:]:
            r = tofloat(x, "T-Digest: error parsing rank")
            if r < 0 or r != int(r): E("T-Digest: rank needs to be non negative")
            r = int(r)
            out.append(NAN if not v else (-INF if rev else INF) if r >= len(v) else v[-1 - r] if rev else v[r])
        return out
    return f


cmd("TDIGEST.BYRANK", -3)(td_byrank(False))
cmd("TDIGEST.BYREVRANK", -3)(td_byrank(True))


@cmd("TDIGEST.INFO", 2)
def c_td_info(c, a):
    t = td(c, a[1])
    cap, n = 6 * t["comp"] + 10, len(t["v"])
    merged = min(len(set(t["v"])), cap)
    return {"Compression": t["comp"], "Capacity": cap, "Merged nodes": merged, "Unmerged nodes": 0,
            "Merged weight": n, "Unmerged weight": 0, "Observations": n, "Total compressions": t["ops"],
            "Memory usage": 48 + 16 * cap + 8 * n}


# ---- Time series ----------------------------------------------------------------------------
POLICIES = ("block", "first", "last", "min", "max", "sum")
AGGS = ("avg", "sum", "min", "max", "range", "count", "first", "last", "std.p", "std.s", "var.p", "var.s", "twa",
        "countnan", "countall")


def ts(c, key, must=True):
    s = lookup(c, key, "TSDB-TYPE")
    if s is None and must: E("TSDB: the key does not exist")
    return s


def ts_opts(a, i, allowed):
    o = {}
    while i < len(a):
        x = a[i].upper()
        if x not in allowed: E("TSDB: unknown or misplaced argument '%s'" % a[i])
        if x == "UNCOMPRESSED": o["enc"], i = "uncompressed", i + 1; continue
        if i + 1 >= len(a): E("TSDB: missing value for %s" % x)
        v = a[i + 1]
        if x == "RETENTION":
            o["ret"] = toint(v, "TSDB: Couldn't parse RETENTION")
            if o["ret"] < 0: E("TSDB: Couldn't parse RETENTION")
        elif x == "CHUNK_SIZE":
            o["chunk"] = toint(v, "TSDB: Couldn't parse CHUNK_SIZE")
            if o["chunk"] % 8 or not 48 <= o["chunk"] <= 1048576:
                E("TSDB: CHUNK_SIZE value must be a multiple of 8 in the range [48 .. 1048576]")
        elif x == "ENCODING":
            if v.lower() not in ("compressed", "uncompressed"): E("TSDB: unknown ENCODING parameter")
            o["enc"] = v.lower()
        elif x == "DUPLICATE_POLICY":
            if v.lower() not in POLICIES: E("TSDB: Unknown DUPLICATE_POLICY")
            o["dup"] = v.lower()
        elif x == "TIMESTAMP": o["ts"] = v
        elif x == "LABELS":
            rest = a[i + 1:]
            if len(rest) % 2: E("TSDB: wrong number of arguments for LABELS")
            o["labels"] = dict(zip(rest[0::2], rest[1::2]))
            break
        i += 2
    return o


def ts_new(c, key, o):
    return store(c, key, "TSDB-TYPE", {"me": key, "t": [], "v": [], "ret": o.get("ret", 0), "chunk": o.get("chunk", 4096),
                                       "enc": o.get("enc", "compressed"), "dup": o.get("dup"),
                                       "labels": o.get("labels", {}), "rules": [], "src": None})


def ts_stamp(x):
    if x == "*": return now()
    t = toint(x, "TSDB: invalid timestamp")
    if t < 0: E("TSDB: invalid timestamp, must be a nonnegative integer")
    return t


def ts_put(c, s, t, v, policy=None):
    T, V = s["t"], s["v"]
    if s["ret"] and T and t < T[-1] - s["ret"]: E("TSDB: Timestamp is older than retention")
    i = bisect.bisect_left(T, t)
    if i < len(T) and T[i] == t:
        p = policy or s["dup"] or "block"
        if p == "block": E("TSDB: Error at upsert, update is not supported when DUPLICATE_POLICY is set to BLOCK mode")
        old = V[i]
        V[i] = {"first": old, "last": v, "min": min(old, v), "max": max(old, v), "sum": old + v}[p]
    else:
        T.insert(i, t); V.insert(i, v)
    if s["ret"]:
        cut = bisect.bisect_left(T, T[-1] - s["ret"])
        del T[:cut], V[:cut]
    for r in s["rules"]: ts_feed(c, s, r, t)
    return t


def bucket(t, bd, align): return t - (t - align) % bd


def ts_window(s, lo, hi):
    i, j = bisect.bisect_left(s["t"], lo), bisect.bisect_right(s["t"], hi)
    return list(zip(s["t"][i:j], s["v"][i:j])), i, j


def ts_agg(name, pts, s=None, b=None, e=None, i=None, j=None):
    good = [(t, v) for t, v in pts if v == v]
    vals = [v for _, v in good]
    if name == "countall": return float(len(pts))
    if name == "countnan": return float(len(pts) - len(vals))
    if name == "count": return float(len(vals))
    if not vals: return NAN
    if name in ("avg", "sum"): return sum(vals) / (len(vals) if name == "avg" else 1)
    if name in ("min", "max", "range"):
        return {"min": min(vals), "max": max(vals), "range": max(vals) - min(vals)}[name]
    if name in ("first", "last"): return vals[0] if name == "first" else vals[-1]
    if name == "twa":
        if s is not None:
            if i > 0 and s["t"][i - 1] < b:
                (t0, v0), (t1, v1) = (s["t"][i - 1], s["v"][i - 1]), good[0]
                good.insert(0, (b, v0 + (v1 - v0) * (b - t0) / (t1 - t0)))
            if j < len(s["t"]) and s["t"][j] > e:
                (t0, v0), (t1, v1) = good[-1], (s["t"][j], s["v"][j])
                good.append((e, v0 + (v1 - v0) * (e - t0) / (t1 - t0)))
        if len(good) == 1 or good[-1][0] == good[0][0]: return good[0][1]
        area = sum((t2 - t1) * (v1 + v2) / 2 for (t1, v1), (t2, v2) in zip(good, good[1:]))
        return area / (good[-1][0] - good[0][0])
    m = sum(vals) / len(vals)
    ss = sum((x - m) ** 2 for x in vals)
    var = ss / len(vals) if name.endswith(".p") else (ss / (len(vals) - 1) if len(vals) > 1 else 0.0)
    return math.sqrt(var) if name.startswith("std") else var


def ts_bucket_value(src, r, b):
    e = b + r["bd"] - 1
    pts, i, j = ts_window(src, b, e)
    return ts_agg(r["agg"], pts, src, b, e, i, j) if pts else None


def ts_feed(c, src, r, t):
    dst = ts(c, r["dst"], False)
    if dst is None: return
    b = bucket(t, r["bd"], r["align"])
    if r["cur"] is None or b == r["cur"]: r["cur"] = b; return
    done = r["cur"] if b > r["cur"] else b
    if b > r["cur"]: r["cur"] = b
    v = ts_bucket_value(src, r, done)
    if v is not None: ts_put(c, dst, done, v, "last")


def ts_latest(c, s):
    if not s["src"]: return None
    src = ts(c, s["src"], False)
    r = next((r for r in src["rules"] if r["dst"] == s["me"]), None) if src else None
    if not r or r["cur"] is None: return None
    v = ts_bucket_value(src, r, r["cur"])
    return None if v is None else (r["cur"], v)


def ts_samples(c, s, lo, hi, latest):
    pts = ts_window(s, lo, hi)[0]
    lt = ts_latest(c, s) if latest else None
    if lt and lo <= lt[0] <= hi and (not pts or lt[0] > pts[-1][0]): pts.append(lt)
    return pts


def sample(p): return [p[0], TsVal(p[1])] if p else []


@cmd("TS.CREATE", -2)
def c_ts_create(c, a):
    o = ts_opts(a, 2, ("RETENTION", "ENCODING", "CHUNK_SIZE", "DUPLICATE_POLICY", "LABELS"))
    if ts(c, a[1], False) is not None: E("TSDB: key already exists")
    ts_new(c, a[1], o)
    return Simple("OK")


@cmd("TS.ALTER", -2)
def c_ts_alter(c, a):
    s = ts(c, a[1])
    o = ts_opts(a, 2, ("RETENTION", "CHUNK_SIZE", "DUPLICATE_POLICY", "LABELS"))
    for k in ("ret", "chunk", "dup", "labels"):
        if k in o: s[k] = o[k]
    return Simple("OK")


@cmd("TS.INCRBY", -3)
def c_ts_incrby(c, a):
    inc = tofloat(a[2], "TSDB: invalid increase/decrease value")
    o = ts_opts(a, 3, ("TIMESTAMP", "RETENTION", "UNCOMPRESSED", "CHUNK_SIZE", "LABELS"))
    s = ts(c, a[1], False)
    if s is None: s = ts_new(c, a[1], o)
    t = ts_stamp(o.get("ts", "*"))
    if s["t"] and t < s["t"][-1]: E("TSDB: timestamp must be equal to or higher than the maximum existing timestamp")
    return ts_put(c, s, t, (s["v"][-1] if s["v"] else 0.0) + inc, "last")


@cmd("TS.MADD", -4)
def c_ts_madd(c, a):
    if (len(a) - 1) % 3: E("wrong number of arguments for 'TS.MADD' command")
    out = []
    for k, t, v in zip(a[1::3], a[2::3], a[3::3]):
        try:
            s = ts(c, k)
            out.append(ts_put(c, s, ts_stamp(t), tofloat(v, "TSDB: invalid value")))
        except RErr as e:
            out.append(Err(str(e)))
    return out


@cmd("TS.GET", -2)
def c_ts_get(c, a):
    if len(a) > 3 or (len(a) == 3 and a[2].upper() != "LATEST"): E("TSDB: wrong arguments")
    s = ts(c, a[1])
    lt = ts_latest(c, s) if len(a) == 3 else None
    return sample(lt or (s["t"] and (s["t"][-1], s["v"][-1])))


@cmd("TS.DEL", 4)
def c_ts_del(c, a):
    s = ts(c, a[1])
    lo, hi = toint(a[2], "TSDB: invalid fromTimestamp"), toint(a[3], "TSDB: invalid toTimestamp")
    _, i, j = ts_window(s, lo, hi)
    del s["t"][i:j], s["v"][i:j]
    return j - i


@cmd("TS.CREATERULE", -6)
def c_ts_createrule(c, a):
    if a[3].upper() != "AGGREGATION" or len(a) > 7: E("TSDB: wrong arguments")
    src, dst = ts(c, a[1]), ts(c, a[2])
    if a[1] == a[2]: E("TSDB: the source key and destination key should be different")
    agg, bd = a[4].lower(), toint(a[5], "TSDB: bucketDuration must be greater than zero")
    if agg not in AGGS: E("TSDB: Unknown aggregation type")
    if bd <= 0: E("TSDB: bucketDuration must be greater than zero")
    if dst["src"]: E("TSDB: the destination key already has a src rule")
    if src["src"] or dst["rules"]: E("TSDB: the destination key already has a dst rule")
    src["rules"].append({"dst": a[2], "agg": agg, "bd": bd, "align": toint(a[6]) if len(a) == 7 else 0, "cur": None})
    dst["src"] = a[1]
    return Simple("OK")


@cmd("TS.DELETERULE", 3)
def c_ts_deleterule(c, a):
    src = ts(c, a[1])
    r = next((r for r in src["rules"] if r["dst"] == a[2]), None)
    if r is None: E("TSDB: compaction rule does not exist")
    src["rules"].remove(r)
    dst = ts(c, a[2], False)
    if dst: dst["src"] = None
    return Simple("OK")


@cmd("TS.INFO", -2)
def c_ts_info(c, a):
    if len(a) > 3 or (len(a) == 3 and a[2].upper() != "DEBUG"): E("TSDB: wrong arguments")
    s = ts(c, a[1])
    T = s["t"]
    per = max(1, s["chunk"] // 16)
    chunks = [T[i:i + per] for i in range(0, len(T), per)] or [[]]
    rules = {r["dst"]: [r["bd"], r["agg"].upper(), r["align"]] for r in s["rules"]}
    info = {"totalSamples": len(T), "memoryUsage": 200 + len(chunks) * s["chunk"] + len("".join(s["labels"]) + "".join(s["labels"].values())), "firstTimestamp": T[0] if T else 0, "lastTimestamp": T[-1] if T else 0,
        "retentionTime": s["ret"], "chunkCount": len(chunks), "chunkSize": s["chunk"], "chunkType": s["enc"],
        "duplicatePolicy": s["dup"], "labels": pairs(c, s["labels"]), "sourceKey": s["src"],
        "rules": rules if c.p3 else [[k] + v for k, v in rules.items()], "ignoreMaxTimeDiff": 0,
        "ignoreMaxValDiff": 0.0}
    if len(a) == 3:
        info["keySelfName"] = a[1]
        info["Chunks"] = [{"startTimestamp": ch[0] if ch else -1, "endTimestamp": ch[-1] if ch else -1,
                           "samples": len(ch), "size": s["chunk"], "bytesPerSample": "%g" % (s["chunk"] / max(1, len(ch)))}
                          for ch in chunks]
    return info


def ts_match(exprs):
    conds, pos = [], False
    for e in exprs:
        m = re.fullmatch(r"([^=!]+)(!?=)(.*)", e)
        if not m: E("TSDB: failed parsing labels")
        l, op, v = m.groups()
        vs = set(v[1:-1].split(",")) if v.startswith("(") and v.endswith(")") else ({v} if v else set())
        conds.append((l, op == "!=", vs))
        pos = pos or (op == "=" and bool(vs))
    if not pos: E("TSDB: please provide at least one matcher")
    def ok(labels):
        for l, neg, vs in conds:
            cur = labels.get(l)
            if not (((cur is not None) if neg else (cur is None)) if not vs else ((cur not in vs) if neg else (cur in vs))):
                return False
        return True
    return ok


def ts_select(c, opts):
    ok = ts_match(opts["filter"])
    keys = sorted(k for k, o in list(DBS[c.db].items()) if o[0] == "TSDB-TYPE" and lookup(c, k) is not None)
    for k in keys:
        s = DBS[c.db][k][1]
        if not ok(s["labels"]): continue
        if opts.get("with"): lab = s["labels"]
        elif opts.get("sel"): lab = {l: s["labels"].get(l) for l in opts["sel"]}
        else: lab = {}
        yield k, s, pairs(c, lab)


TS_WORDS = ("LATEST", "FILTER_BY_TS", "FILTER_BY_VALUE", "WITHLABELS", "SELECTED_LABELS", "COUNT", "ALIGN",
            "AGGREGATION", "BUCKETTIMESTAMP", "EMPTY", "FILTER", "GROUPBY")


TS_FIXED = {"COUNT": 1, "ALIGN": 1, "AGGREGATION": 2, "FILTER_BY_VALUE": 2}


def ts_parse(a, i):
    o = {}
    while i < len(a):
        x = a[i].upper(); i += 1
        if x not in TS_WORDS: E("TSDB: unknown argument '%s'" % a[i - 1])
        if x in ("LATEST", "WITHLABELS", "EMPTY"): o[x.lower()[:4]] = True; continue
        if x == "GROUPBY": E("TSDB: GROUPBY is not supported here")
        if x == "BUCKETTIMESTAMP":
            o["bts"] = "-"
            if i < len(a) and a[i].lower() in ("-", "+", "~", "start", "end", "mid"): o["bts"], i = a[i].lower(), i + 1
            continue
        if x in TS_FIXED:
            vals, i = a[i:i + TS_FIXED[x]], i + TS_FIXED[x]
            if len(vals) < TS_FIXED[x]: E("TSDB: wrong number of arguments for %s" % x)
        else:
            j = i
            while j < len(a) and a[j].upper() not in TS_WORDS: j += 1
            vals, i = a[i:j], j
        if x == "FILTER_BY_TS": o["fts"] = {toint(v, "TSDB: invalid timestamp") for v in vals}
        elif x == "FILTER_BY_VALUE": o["fv"] = [tofloat(v, "TSDB: Couldn't parse MIN or MAX") for v in vals]
        elif x == "SELECTED_LABELS": o["sel"] = vals
        elif x == "FILTER": o["filter"] = vals
        elif x == "COUNT": o["count"] = toint(vals[0], "TSDB: Couldn't parse COUNT")
        elif x == "ALIGN": o["align"] = vals[0]
        else:
            o["agg"], o["bd"] = vals[0].lower(), toint(vals[1], "TSDB: bucketDuration must be greater than zero")
            if o["agg"] not in AGGS: E("TSDB: Unknown aggregation type")
            if o["bd"] <= 0: E("TSDB: bucketDuration must be greater than zero")
    if not o.get("filter"): E("TSDB: missing FILTER argument")
    if o.get("with") and o.get("sel"): E("TSDB: cannot accept WITHLABELS and SELECT_LABELS together")
    return o


@cmd("TS.MGET", -3)
def c_ts_mget(c, a):
    o = ts_parse(a, 1)
    out = {}
    for k, s, lab in ts_select(c, o):
        lt = ts_latest(c, s) if o.get("late") else None
        out[k] = [lab, sample(lt or (s["t"] and (s["t"][-1], s["v"][-1])))]
    return out if c.p3 else [[k] + v for k, v in out.items()]


def ts_range(c, s, lo, hi, o):
    pts = ts_samples(c, s, lo, hi, o.get("late"))
    if "fts" in o: pts = [p for p in pts if p[0] in o["fts"]]
    if "fv" in o: pts = [p for p in pts if o["fv"][0] <= p[1] <= o["fv"][1]]
    if "agg" in o:
        bd, name = o["bd"], o["agg"]
        al = o.get("align", "0")
        align = lo if al in ("-", "start") else hi if al in ("+", "end") else toint(al, "TSDB: unknown ALIGN parameter")
        groups = {}
        for t, v in pts: groups.setdefault(bucket(t, bd, align), []).append((t, v))
        bs = sorted(groups)
        if o.get("empt") and bs: bs = list(range(bs[0], bs[-1] + 1, bd))
        res = []
        for b in bs:
            g = groups.get(b)
            if g:
                _, i, j = ts_window(s, b, b + bd - 1)
                v = ts_agg(name, g, s, b, b + bd - 1, i, j)
            elif name in ("sum", "count", "countnan", "countall"): v = 0.0
            elif name == "last":
                i = bisect.bisect_left(s["t"], b)
                v = s["v"][i - 1] if i else NAN
            else: v = NAN
            off = {"-": 0, "start": 0, "+": bd, "end": bd, "~": bd // 2, "mid": bd // 2}[o.get("bts", "-")]
            res.append((b + off, v))
        pts = res
    if "count" in o: pts = pts[:o["count"]]
    return [sample(p) for p in pts]


@cmd("TS.MRANGE", -5)
def c_ts_mrange(c, a):
    lo = 0 if a[1] == "-" else toint(a[1], "TSDB: invalid fromTimestamp")
    hi = (1 << 63) - 1 if a[2] == "+" else toint(a[2], "TSDB: invalid toTimestamp")
    o = ts_parse(a, 3)
    out = {}
    for k, s, lab in ts_select(c, o):
        rng = ts_range(c, s, lo, hi, o)
        out[k] = [lab, {"aggregators": [o["agg"]] if "agg" in o else []}, rng] if c.p3 else [lab, rng]
    return out if c.p3 else [[k] + v for k, v in out.items()]


# ---- JSON -----------------------------------------------------------------------------------
STEP = re.compile(r"\.([^.\[\]]+)|\[(-?\d+)\]|\[\"([^\"]*)\"\]|\['([^']*)'\]")


def jpath(p):
    if p is None: p = "."
    legacy = not p.startswith("$")
    s = p[1:] if not legacy else ("" if p == "." else p if p[0] in ".[" else "." + p)
    steps, i = [], 0
    while i < len(s):
        m = STEP.match(s, i)
        if not m: E("JSON Path error: path error at position %d" % (i + 1))
        steps.append(int(m.group(2)) if m.group(2) is not None else next(g for g in (m.group(1), m.group(3), m.group(4)) if g is not None))
        i = m.end()
    return legacy, steps


def jfind(root, steps):
    cur = [(None, None, root)]
    for st in steps:
        nxt = []
        for _, _, v in cur:
            if isinstance(st, int) and isinstance(v, list) and -len(v) <= st < len(v): nxt.append((v, st, v[st]))
            elif isinstance(st, str) and isinstance(v, dict) and st in v: nxt.append((v, st, v[st]))
        cur = nxt
    return cur


def jtype(v):
    return "null" if v is None else "boolean" if isinstance(v, bool) else "integer" if isinstance(v, int) else \
        "number" if isinstance(v, float) else "string" if isinstance(v, str) else "array" if isinstance(v, list) else "object"


def jdump(v): return json.dumps(v, separators=(",", ":"), ensure_ascii=False)


def jload(s):
    try: return json.loads(s)
    except ValueError as e: E("expected value %s" % e)


def jwant(v, kind):
    if jtype(v) != kind and not (kind == "number" and jtype(v) == "integer"):
        E("WRONGTYPE wrong type of path value - expected %s but found %s" % (kind, jtype(v)))


def jop(c, key, path, fn, kind=None, must=False):
    """Runs fn(parent, k, value) on every match; a legacy path gives the one value, a $ path a list."""
    doc = lookup(c, key, "ReJSON-RL")
    if doc is None:
        if must: E("could not perform this operation on a key that doesn't exist")
        return None
    legacy, steps = jpath(path)
    ms = jfind(doc["v"], steps)
    if legacy:
        if not ms: E("Path '%s' does not exist" % path)
        if kind: jwant(ms[-1][2], kind)
        return fn(doc, *ms[-1])
    return [fn(doc, *m) if not kind or jtype(m[2]) == kind or (kind == "number" and jtype(m[2]) == "integer") else None
            for m in ms]


def jset(doc, parent, k, v):
    if parent is None: doc["v"] = v
    else: parent[k] = v


@cmd("JSON.SET", -4)
def c_json_set(c, a):
    v, cond = jload(a[3]), a[4].upper() if len(a) > 4 else None
    if len(a) > 5 or cond not in (None, "NX", "XX"): E("syntax error")
    doc = lookup(c, a[1], "ReJSON-RL")
    legacy, steps = jpath(a[2])
    if doc is None:
        if steps: E("new objects must be created at the root")
        if cond == "XX": return None
        store(c, a[1], "ReJSON-RL", {"v": v}, keepttl=False)
        return Simple("OK")
    ms = jfind(doc["v"], steps)
    if ms:
        if cond == "NX": return None
        for m in ms: jset(doc, m[0], m[1], v)
        return Simple("OK")
    parents = jfind(doc["v"], steps[:-1])
    if cond == "XX" or not parents or not isinstance(steps[-1], str) or not isinstance(parents[0][2], dict):
        if legacy and cond is None: E("Path '%s' does not exist" % a[2])
        return None
    for p in parents: p[2][steps[-1]] = v
    return Simple("OK")


@cmd("JSON.GET", -2)
def c_json_get(c, a):
    doc = lookup(c, a[1], "ReJSON-RL")
    if doc is None: return None
    paths = a[2:] or ["."]
    def one(p):
        legacy, steps = jpath(p)
        ms = [m[2] for m in jfind(doc["v"], steps)]
        if legacy and not ms: E("Path '%s' does not exist" % p)
        return ms[-1] if legacy else ms
    return jdump(one(paths[0])) if len(paths) == 1 else jdump({p: one(p) for p in paths})


@cmd("JSON.TYPE", -2)
def c_json_type(c, a):
    doc = lookup(c, a[1], "ReJSON-RL")
    if doc is None or len(a) > 3: return None
    legacy, steps = jpath(a[2] if len(a) > 2 else None)
    ms = jfind(doc["v"], steps)
    if legacy:
        if not ms: return None
        r = Simple(jtype(ms[-1][2]))
        return [r] if c.p3 else r
    r = [jtype(m[2]) for m in ms]
    return [r] if c.p3 else r


@cmd("JSON.STRLEN", -2)
def c_json_strlen(c, a):
    return jop(c, a[1], a[2] if len(a) > 2 else None, lambda d, p, k, v: len(v.encode("utf-8", "surrogateescape")), "string")


@cmd("JSON.STRAPPEND", -3)
def c_json_strappend(c, a):
    if len(a) > 4: E("wrong number of arguments for 'JSON.STRAPPEND' command")
    add = jload(a[-1])
    if not isinstance(add, str): E("WRONGTYPE wrong type of path value - expected string but found %s" % jtype(add))
    def f(doc, p, k, v):
        jset(doc, p, k, v + add)
        return len((v + add).encode("utf-8", "surrogateescape"))
    return jop(c, a[1], a[2] if len(a) == 4 else None, f, "string", True)


@cmd("JSON.TOGGLE", -2)
def c_json_toggle(c, a):
    legacy = jpath(a[2] if len(a) > 2 else None)[0]
    def f(doc, p, k, v):
        jset(doc, p, k, not v)
        return ("true" if not v else "false") if legacy else int(not v)
    return jop(c, a[1], a[2] if len(a) > 2 else None, f, "boolean", True)


@cmd("JSON.OBJKEYS", -2)
def c_json_objkeys(c, a): return jop(c, a[1], a[2] if len(a) > 2 else None, lambda d, p, k, v: list(v), "object")


@cmd("JSON.OBJLEN", -2)
def c_json_objlen(c, a): return jop(c, a[1], a[2] if len(a) > 2 else None, lambda d, p, k, v: len(v), "object")


def jresp(v):
    if isinstance(v, bool): return Simple("true" if v else "false")
    if isinstance(v, float): return fmtd(v)
    if isinstance(v, list): return [Simple("[")] + [jresp(x) for x in v]
    if isinstance(v, dict): return [Simple("{")] + [y for k, x in v.items() for y in (k, jresp(x))]
    return v


@cmd("JSON.RESP", -2)
def c_json_resp(c, a): return jop(c, a[1], a[2] if len(a) > 2 else None, lambda d, p, k, v: jresp(v))


# ---- Search: index names, aliases, dictionaries ---------------------------------------------
@cmd("FT.CREATE", -2)
def c_ft_create(c, a):
    if a[1] in FT["idx"]: raise RErr("Index already exists")
    FT["idx"].add(a[1])
    return Simple("OK")


@cmd("FT.DROPINDEX", -2)
def c_ft_dropindex(c, a):
    if a[1] not in FT["idx"]: raise RErr("Unknown Index name")
    FT["idx"].discard(a[1])
    for al in [al for al, ix in FT["alias"].items() if ix == a[1]]: del FT["alias"][al]
    return Simple("OK")


@cmd("FT.ALIASADD", 3)
def c_ft_aliasadd(c, a):
    if a[2] not in FT["idx"]: raise RErr("Unknown index name")
    if a[1] in FT["alias"]: raise RErr("Alias already exists")
    FT["alias"][a[1]] = a[2]
    return Simple("OK")


@cmd("FT.ALIASUPDATE", 3)
def c_ft_aliasupdate(c, a):
    if a[2] not in FT["idx"]: raise RErr("Unknown index name")
    FT["alias"][a[1]] = a[2]
    return Simple("OK")


@cmd("FT.ALIASDEL", 2)
def c_ft_aliasdel(c, a):
    if FT["alias"].pop(a[1], None) is None: raise RErr("Alias does not exist")
    return Simple("OK")


@cmd("FT.DICTADD", -3)
def c_ft_dictadd(c, a):
    d = FT["dict"].setdefault(a[1], set())
    n = len(d)
    d.update(a[2:])
    return len(d) - n


@cmd("FT.DICTDEL", -3)
def c_ft_dictdel(c, a):
    d = FT["dict"].get(a[1], set())
    n = len(d)
    d.difference_update(a[2:])
    if not d: FT["dict"].pop(a[1], None)
    return n - len(d)


@cmd("FT.DICTDUMP", 2)
def c_ft_dictdump(c, a): return sorted(FT["dict"].get(a[1], ()))


# ---- Vector sets ----------------------------------------------------------------------------
def vquant(vec, q):
    if q == "noquant": return [struct.unpack("<f", struct.pack("<f", x))[0] for x in vec]
    norm = math.sqrt(sum(x * x for x in vec)) or 1.0
    if q == "bin": return [(1.0 if x > 0 else -1.0) * norm / math.sqrt(len(vec)) for x in vec]
    scale = max(abs(x) for x in vec) / 127 or 1.0
    return [round(x / scale) * scale for x in vec]


@cmd("VADD", -5)
def c_vadd(c, a):
    i, red = 2, None
    if a[i].upper() == "REDUCE":
        red, i = toint(a[i + 1]), i + 2
        if red <= 0: E("invalid vector specification")
    kind = a[i].upper()
    if kind == "FP32":
        blob = a[i + 1].encode("utf-8", "surrogateescape")
        if not blob or len(blob) % 4: E("invalid vector specification")
        vec, i = list(struct.unpack("<%df" % (len(blob) // 4), blob)), i + 2
    elif kind == "VALUES":
        n = toint(a[i + 1], "invalid vector specification")
        if n <= 0 or len(a) < i + 2 + n: E("invalid vector specification")
        vec, i = [tofloat(x, "invalid vector specification") for x in a[i + 2:i + 2 + n]], i + 2 + n
    else: E("invalid vector specification")
    if i >= len(a): E("wrong number of arguments for 'vadd' command")
    el, i, q, attr = a[i], i + 1, None, None
    while i < len(a):
        o = a[i].upper()
        if o == "CAS": i += 1
        elif o in ("NOQUANT", "Q8", "BIN"):
            if q: E("Only one quantization option is allowed")
            q, i = o.lower(), i + 1
        elif o in ("EF", "M") and i + 1 < len(a):
            if toint(a[i + 1], "invalid %s" % o) <= 0: E("invalid %s" % o)
            i += 2
        elif o == "SETATTR" and i + 1 < len(a):
            attr, i = a[i + 1], i + 2
            if attr:
                try: json.loads(attr)
                except ValueError: E("Invalid JSON in SETATTR")
        else: E("syntax error")
    vs = lookup(c, a[1], "vectorset")
    if vs is None:
        dim = red or len(vec)
        rnd = random.Random(len(vec) * 7919 + dim)
        proj = [[rnd.gauss(0, 1) / math.sqrt(dim) for _ in vec] for _ in range(dim)] if red else None
        vs = store(c, a[1], "vectorset", {"in": len(vec), "dim": dim, "proj": proj, "q": q or "q8", "e": {}})
    elif len(vec) != vs["in"]:
        if vs["proj"]: E("Input dimension mismatch for projection - got %d but projection expects %d" % (len(vec), vs["in"]))
        E("Vector dimension mismatch - got %d but set has %d" % (len(vec), vs["in"]))
    elif red and red != vs["dim"]: E("Reduce dimension mismatch - got %d but set has %d" % (red, vs["dim"]))
    elif q and q != vs["q"]: E("asked quantization mismatch with existing vector set")
    if el in vs["e"]:
        if attr is not None: vs["e"][el][1] = attr or None
        return False
    if vs["proj"]: vec = [sum(w * x for w, x in zip(row, vec)) for row in vs["proj"]]
    vs["e"][el] = [vquant(vec, vs["q"]), attr or None]
    return True


@cmd("VCARD", 2)
def c_vcard(c, a):
    vs = lookup(c, a[1], "vectorset")
    return len(vs["e"]) if vs else 0


@cmd("VDIM", 2)
def c_vdim(c, a):
    vs = lookup(c, a[1], "vectorset")
    if vs is None: E("key does not exist")
    return vs["dim"]


@cmd("VEMB", 3)
def c_vemb(c, a):
    vs = lookup(c, a[1], "vectorset")
    e = vs and vs["e"].get(a[2])
    return [float(x) for x in e[0]] if e else None


@cmd("VGETATTR", 3)
def c_vgetattr(c, a):
    vs = lookup(c, a[1], "vectorset")
    e = vs and vs["e"].get(a[2])
    return e[1] if e else None


# ---- network --------------------------------------------------------------------------------
class Proto(Exception): pass


async def read_cmd(r):
    line = await r.readline()
    if not line: return None
    if not line.endswith(b"\n"): raise Proto("unbalanced quotes in request")
    if line[:1] != b"*": return line.decode("utf-8", "surrogateescape").split()
    try: n = int(line[1:])
    except ValueError: raise Proto("invalid multibulk length")
    args = []
    for _ in range(n):
        h = await r.readline()
        if h[:1] != b"$": raise Proto("expected '$', got '%s'" % h[:1].decode("latin-1"))
        try: ln = int(h[1:])
        except ValueError: raise Proto("invalid bulk length")
        args.append((await r.readexactly(ln + 2))[:-2].decode("utf-8", "surrogateescape"))
    return args


async def serve(reader, writer):
    c = Client()
    try:
        while not c.closing:
            try: a = await read_cmd(reader)
            except Proto as e:
                writer.write(b"-ERR Protocol error: %s\r\n" % str(e).encode())
                break
            if a is None: break
            if not a: continue
            out = bytearray()
            enc(c.run(a), c.p3, out)
            writer.write(out)
            await writer.drain()
        await writer.drain()
    except (ConnectionError, asyncio.IncompleteReadError):
        pass
    finally:
        writer.close()


async def main(port):
    srv = await asyncio.start_server(serve, "127.0.0.1", port, limit=1 << 20)
    async with srv: await srv.serve_forever()


if __name__ == "__main__":
    if len(sys.argv) != 2: sys.exit("usage: server.py PORT")
    try: asyncio.run(main(int(sys.argv[1])))
    except KeyboardInterrupt: pass
