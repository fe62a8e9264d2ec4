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
UE = ("utf-8", "surrogateescape")  # arguments are kept as text; binary blobs round-trip through it

class RErr(Exception): pass
class Simple(str): pass   # +simple string
class Err(str): pass      # -error inside an array
class TsVal(float): pass  # time-series value: RESP2 simple string, RESP3 double
NULLARR = object()        # RESP2 *-1, RESP3 _

def fmtd(v):
    if v != v: return "nan"
    if v in (INF, -INF): return "inf" if v > 0 else "-inf"
    return "%d" % v if v == int(v) and abs(v) < 1e17 else repr(v)

def enc(v, p3, o):
    if v is None: o += b"_\r\n" if p3 else b"$-1\r\n"
    elif v is NULLARR: o += b"_\r\n" if p3 else b"*-1\r\n"
    elif isinstance(v, bool): o += (b"#t\r\n" if v else b"#f\r\n") if p3 else (b":1\r\n" if v else b":0\r\n")
    elif isinstance(v, int): o += b":%d\r\n" % v
    elif isinstance(v, TsVal): o += (b"," + fmtd(v).encode() if p3 else b"+%.15g" % v) + b"\r\n"
    elif isinstance(v, float):
        s = fmtd(v).encode()
        o += b",%s\r\n" % s if p3 else b"$%d\r\n%s\r\n" % (len(s), s)
    elif isinstance(v, str):
        b = v.encode(*UE)
        o += b"-%s\r\n" % b if isinstance(v, Err) else b"+%s\r\n" % b if isinstance(v, Simple) else b"$%d\r\n%s\r\n" % (len(b), b)
    elif isinstance(v, dict):
        o += b"%%%d\r\n" % len(v) if p3 else b"*%d\r\n" % (2 * len(v))
        for k, x in v.items(): enc(k, p3, o); enc(x, p3, o)
    else:
        o += b"*%d\r\n" % len(v)
        for x in v: enc(x, p3, o)

# ---- keyspace and helpers
DB, EXP = {}, {}
FT = {"idx": set(), "alias": {}, "dict": {}}
SHARDID = os.urandom(20).hex()
MIGRATIONS, SYNCSLOTS, CLIENTS = {}, {}, [0]
OK = Simple("OK")

def now(): return int(time.time() * 1000)
def E(msg): raise RErr("ERR " + msg)

def lookup(c, key, typ=None):
    t = now()
    if EXP.get(key, t + 1) <= t: DB.pop(key, None); EXP.pop(key, None)
    o = DB.get(key)
    if o and o[0] == "hash":  # fields expire for real
        for f in [f for f, x in o[1]["x"].items() if x <= t]: del o[1]["f"][f], o[1]["x"][f]
        if not o[1]["f"]: delete(c, key); o = None
    if o is None: return None
    if typ and o[0] != typ: raise RErr(WRONGTYPE)
    return o[1]

def store(c, key, typ, val, keepttl=True):
    DB[key] = (typ, val)
    if not keepttl: EXP.pop(key, None)
    return val

def delete(c, key):
    EXP.pop(key, None)
    return DB.pop(key, None) is not None

def toint(s, msg="value is not an integer or out of range"):
    try: return int(s)
    except ValueError: E(msg)

def tofloat(s, msg="value is not a valid float"):
    try: return float(s)
    except ValueError: E(msg)

def posint(msg):
    """A parser for a positive integer; anything else is the error msg."""
    def f(v):
        if toint(v, msg) <= 0: E(msg)
        return int(v)
    return f

def pairs(c, d): return d if c.p3 else [[k, v] for k, v in d.items()]
def opt(a, i, default=None): return a[i] if len(a) > i else default

def keyslot(k):
    b = k.encode(*UE)
    s = b.find(b"{")
    e = b.find(b"}", s + 1) if s >= 0 else -1
    return binascii.crc_hqx(b[s + 1:e] if e > s + 1 else b, 0) & 16383

# ---- dispatch
CMDS, SUBS = {}, {}

def cmd(name, arity, sub=None):
    def d(f):
        (SUBS.setdefault(sub, {}) if sub else CMDS)[name.lower()] = (f, arity, name)
        return f
    return d

def arity_ok(ar, n): return n == ar if ar > 0 else n >= -ar

def wrong(a): E("wrong number of arguments for '%s' command" % CMDS[a[0].lower()][2])

def container(group):
    def f(c, a):
        ent = SUBS[group].get(a[1].lower())
        if not ent: E("unknown subcommand '%s'. Try %s HELP." % (a[1][:128], group.upper()))
        if not arity_ok(ent[1], len(a)): E("wrong number of arguments for '%s|%s' command" % (group, ent[2]))
        return ent[0](c, a)
    return f

class Client:
    def __init__(self):
        CLIENTS[0] += 1
        self.id, self.p3, self.lib, self.notouch = CLIENTS[0], False, {}, False
        self.multi, self.dirty, self.closing = None, False, False

    def check(self, a):
        ent = CMDS.get(a[0].lower())
        if not ent:
            args = "".join("'%s' " % x[:128] for x in a[1:])[:256]
            return "ERR unknown command '%s', with args beginning with: %s" % (a[0][:128], args)
        if not arity_ok(ent[1], len(a)): return "ERR wrong number of arguments for '%s' command" % ent[2]

    def run(self, a):
        if self.multi is not None and a[0].lower() not in ("exec", "discard", "multi", "watch", "quit", "reset"):
            err = self.check(a)
            if err: self.dirty = True; return Err(err)
            self.multi.append(a)
            return Simple("QUEUED")
        return self.call(a)

    def call(self, a):
        try:
            err = self.check(a)
            if err: raise RErr(err)
            return CMDS[a[0].lower()][0](self, a)
        except RErr as e: return Err(str(e))
        except IndexError: return Err("ERR syntax error")

# ---- connection and generic
cmd("echo", 2)(lambda c, a: a[1])
cmd("client", -2)(container("client"))
cmd("cluster", -2)(container("cluster"))
cmd("xgroup", -2)(container("xgroup"))

@cmd("ping", -1)
def c_ping(c, a):
    if len(a) > 2: wrong(a)
    return opt(a, 1, Simple("PONG"))

@cmd("hello", -1)
def c_hello(c, a):
    if len(a) > 1:
        v = toint(a[1], "Protocol version is not an integer or out of range")
        if v not in (2, 3): raise RErr("NOPROTO unsupported protocol version")
        if len(a) > 2: E("Syntax error in HELLO option '%s'" % a[2])
        c.p3 = v == 3
    return {"server": "redis", "version": VERSION, "proto": 3 if c.p3 else 2, "id": c.id, "mode": "standalone",
            "role": "master", "modules": []}

@cmd("quit", -1)
def c_quit(c, a):
    c.closing = True
    return OK

@cmd("reset", 1)
def c_reset(c, a):
    c.p3, c.multi, c.dirty, c.notouch = False, None, False, False
    return Simple("RESET")

cmd("del", -2)(lambda c, a: sum(1 for k in a[1:] if lookup(c, k) is not None and delete(c, k)))
cmd("exists", -2)(lambda c, a: sum(1 for k in a[1:] if lookup(c, k) is not None))

@cmd("pttl", 2)
def c_pttl(c, a):
    if lookup(c, a[1]) is None: return -2
    t = EXP.get(a[1])
    return -1 if t is None else t - now()

@cmd("multi", 1)
def c_multi(c, a):
    if c.multi is not None: E("MULTI calls can not be nested")
    c.multi, c.dirty = [], False
    return OK

@cmd("exec", 1)
def c_exec(c, a):
    if c.multi is None: E("EXEC without MULTI")
    q, dirty, c.multi, c.dirty = c.multi, c.dirty, None, False
    if dirty: raise RErr("EXECABORT Transaction discarded because of previous errors.")
    return [c.call(x) for x in q]

@cmd("discard", 1)
def c_discard(c, a):
    if c.multi is None: E("DISCARD without MULTI")
    c.multi, c.dirty = None, False
    return OK

def check_name(v, what):
    if any(ch <= " " or ch > "~" for ch in v): E("%s cannot contain spaces, newlines or special characters." % what)

@cmd("no-touch", 3, "client")
def c_notouch(c, a):
    if a[2].upper() not in ("ON", "OFF"): E("syntax error")
    c.notouch = a[2].upper() == "ON"
    return OK

@cmd("setinfo", 4, "client")
def c_setinfo(c, a):
    attr = a[2].lower()
    if attr not in ("lib-name", "lib-ver"): E("Unrecognized option '%s'" % a[2])
    check_name(a[3], a[2])
    c.lib[attr] = a[3]
    return OK

# ---- strings, hashes, sorted sets
cmd("get", 2)(lambda c, a: lookup(c, a[1], "string"))

@cmd("msetex", -4)
def c_msetex(c, a):
    n = posint("invalid numkeys value")(a[1])
    if len(a) < 2 + 2 * n: wrong(a)
    kv, t = a[2:2 + 2 * n], posint("invalid expire time in 'msetex' command")
    o, _ = options(a, 2 + 2 * n, {"NX": None, "XX": None, "KEEPTTL": None, "EX": t, "PX": t, "EXAT": t, "PXAT": t})
    if len(o.keys() & {"NX", "XX"}) > 1 or len(o.keys() - {"NX", "XX"}) > 1: E("syntax error")
    there = [lookup(c, k) is not None for k in kv[0::2]]
    if ("NX" in o and any(there)) or ("XX" in o and not all(there)): return 0
    at = [f(o[x]) for x, f in (("EX", lambda v: now() + v * 1000), ("PX", lambda v: now() + v), ("EXAT", lambda v: v * 1000),
                               ("PXAT", lambda v: v)) if x in o]
    for k, v in zip(kv[0::2], kv[1::2]):
        store(c, k, "string", v, keepttl="KEEPTTL" in o)
        if at: EXP[k] = at[0]
    return 1

@cmd("hset", -4)
def c_hset(c, a):
    if len(a) % 2: wrong(a)
    h = lookup(c, a[1], "hash") or store(c, a[1], "hash", {"f": {}, "x": {}})
    n = len(set(a[2::2]) - set(h["f"]))
    for f, v in zip(a[2::2], a[3::2]): h["f"][f] = v; h["x"].pop(f, None)
    return n

cmd("hget", 3)(lambda c, a: (lookup(c, a[1], "hash") or {"f": {}})["f"].get(a[2]))

def hfields(a, i):
    if i >= len(a) or a[i].upper() != "FIELDS": E("Mandatory argument FIELDS is missing or not at the right position")
    if len(a) - i - 2 != posint("Parameter `numFields` should be greater than 0")(opt(a, i + 1, "0")):
        E("The `numfields` parameter must match the number of arguments")
    return a[i + 2:]

def hexpire(unit, absolute):
    def f(c, a):
        t = toint(a[2])
        if t < 0: E("invalid expire time, must be >= 0")
        at, cond = t * unit if absolute else now() + t * unit, a[3].upper()
        fields, h, out = hfields(a, 4 if cond in ("NX", "XX", "GT", "LT") else 3), lookup(c, a[1], "hash"), []
        for fl in fields:
            cur = h["x"].get(fl) if h and fl in h["f"] else -2
            if cur == -2: out.append(-2)
            elif (cond == "NX" and cur is not None) or (cond == "XX" and cur is None) or \
                 (cond == "GT" and (cur is None or at <= cur)) or (cond == "LT" and cur is not None and at >= cur):
                out.append(0)
            elif at <= now(): del h["f"][fl]; h["x"].pop(fl, None); out.append(2)
            else: h["x"][fl] = at; out.append(1)
        if h and not h["f"]: delete(c, a[1])
        return out
    return f

def hread(conv):
    def f(c, a):
        h = lookup(c, a[1], "hash")
        return [-2 if not h or fl not in h["f"] else -1 if fl not in h["x"] else conv(h["x"], fl)
                for fl in hfields(a, 2)]
    return f

for _n, _u, _abs in (("hexpire", 1000, 0), ("hpexpire", 1, 0), ("hexpireat", 1000, 1), ("hpexpireat", 1, 1)):
    cmd(_n, -6)(hexpire(_u, _abs))
cmd("httl", -5)(hread(lambda x, f: (x[f] - now() + 500) // 1000))
cmd("hpttl", -5)(hread(lambda x, f: x[f] - now()))
cmd("hexpiretime", -5)(hread(lambda x, f: x[f] // 1000))
cmd("hpexpiretime", -5)(hread(lambda x, f: x[f]))
cmd("hpersist", -5)(hread(lambda x, f: x.pop(f) and 1))

@cmd("zadd", -4)
def c_zadd(c, a):
    if len(a) % 2: E("syntax error")
    sc = [tofloat(s) for s in a[2::2]]
    z = lookup(c, a[1], "zset") or store(c, a[1], "zset", {})
    n = len(set(a[3::2]) - set(z))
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

# ---- streams
def sid(s):
    m = re.fullmatch(r"(\d+)(?:-(\d+))?", s)
    if not m: E("Invalid stream ID specified as stream command argument")
    return int(m.group(1)), int(m.group(2) or 0)

def ids(t): return "%d-%d" % t

def stream(c, key, create=False):
    s = lookup(c, key, "stream")
    return store(c, key, "stream", {"e": {}, "last": (0, 0), "g": {}, "cfg": {}}) if s is None and create else s

def group(s, key, g, where=""):
    if s is None or g not in s["g"]: raise RErr("NOGROUP No such key '%s' or consumer group '%s'%s" % (key, g, where))
    return s["g"][g]

@cmd("xadd", -5)
def c_xadd(c, a):
    i = 3 if a[2].upper() == "NOMKSTREAM" else 2
    if (len(a) - i - 1) % 2 or len(a) - i < 3: wrong(a)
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

cmd("xlen", 2)(lambda c, a: len((stream(c, a[1]) or {"e": ()})["e"]))

@cmd("create", -5, "xgroup")
def c_xgroup_create(c, a):
    s = stream(c, a[2], "MKSTREAM" in [x.upper() for x in a[5:]])
    if s is None:
        E("The XGROUP subcommand requires the key to exist. Note that for CREATE you may want to use "
          "the MKSTREAM option to create an empty stream automatically.")
    if a[3] in s["g"]: raise RErr("BUSYGROUP Consumer Group name already exists")
    s["g"][a[3]] = {"last": s["last"] if a[4] == "$" else sid(a[4]), "pel": {}}
    return OK

@cmd("xreadgroup", -7)
def c_xreadgroup(c, a):
    if a[1].upper() != "GROUP": E("syntax error")
    g, cons = a[2], a[3]
    o, i = options(a, 4, {"COUNT": toint, "BLOCK": toint, "NOACK": None}, "STREAMS")
    rest, out, t, count = a[i + 1:], {}, now(), o.get("COUNT")
    if not rest or len(rest) % 2:
        E("Unbalanced 'xreadgroup' list of streams: for each stream key an ID or '>' must be specified.")
    for key, id_ in zip(rest[:len(rest) // 2], rest[len(rest) // 2:]):
        s = stream(c, key)
        gr = group(s, key, g, " in XREADGROUP with GROUP option")
        if id_ == ">":
            got = [e for e in s["e"] if e > gr["last"]][:count]
            for e in got:
                gr["last"] = e
                if "NOACK" not in o: gr["pel"][e] = [cons, t, 1]
            if got: out[key] = [[ids(e), s["e"][e]] for e in got]
        else:
            st = sid(id_)
            mine = sorted(e for e, p in gr["pel"].items() if p[0] == cons and e > st)[:count]
            out[key] = [[ids(e), s["e"].get(e)] for e in mine]
    if not out: return NULLARR
    return out if c.p3 else [[k, v] for k, v in out.items()]

def xids(a, i):
    mode = "KEEPREF"
    if a[i].upper() in ("KEEPREF", "DELREF", "ACKED"): mode, i = a[i].upper(), i + 1
    if a[i].upper() != "IDS": E("syntax error")
    if len(a) - i - 2 != posint("Number of IDs must be a positive integer")(opt(a, i + 1, "0")):
        E("The `numids` parameter must match the number of arguments")
    return mode, [sid(x) for x in a[i + 2:]]

def xdel1(s, e, mode):
    if not s or e not in s["e"]: return -1
    if mode == "ACKED" and any(e in g["pel"] or e > g["last"] for g in s["g"].values()): return 2
    for g in s["g"].values() if mode == "DELREF" else (): g["pel"].pop(e, None)
    del s["e"][e]
    return 1

@cmd("xdelex", -5)
def c_xdelex(c, a):
    mode, lst = xids(a, 2)
    s = stream(c, a[1])
    return [xdel1(s, e, mode) for e in lst]

@cmd("xackdel", -6)
def c_xackdel(c, a):
    mode, lst = xids(a, 3)
    s = stream(c, a[1])
    for e in lst if s else (): group(s, a[1], a[2])["pel"].pop(e, None)
    return [xdel1(s, e, mode) for e in lst]

@cmd("xcfgset", -4)
def c_xcfgset(c, a):
    s = stream(c, a[1])
    if s is None: E("no such key")
    s["cfg"].update(options(a, 2, {x: posint(x + " must be a positive integer") for x in ("IDMP-DURATION", "IDMP-MAXSIZE")})[0])
    return OK

# ---- cluster (stand-in: this process owns every slot)
cmd("myshardid", 2, "cluster")(lambda c, a: SHARDID)

@cmd("slot-stats", -4, "cluster")
def c_slot_stats(c, a):
    counts = [0] * 16384
    for k in list(DB):
        if lookup(c, k) is not None: counts[keyslot(k)] += 1
    if a[2].upper() == "SLOTSRANGE" and len(a) == 5:
        lo, hi = toint(a[3]), toint(a[4])
        if not (0 <= lo <= 16383 and 0 <= hi <= 16383): E("Invalid or out of range slot.")
        if lo > hi: E("Start slot number %d is greater than end slot number %d." % (lo, hi))
        sel = range(lo, hi + 1)
    elif a[2].upper() == "ORDERBY":
        if a[3].lower() != "key-count": E("Unrecognized sort metric for ORDERBY.")
        msg = "Limit has to lie in between 1 and 16384 (maximum number of slots)."
        o, _ = options(a, 4, {"LIMIT": posint(msg), "ASC": None, "DESC": None})
        if o.get("LIMIT", 1) > 16384: E(msg)
        sel = sorted(range(16384), key=lambda s: (counts[s] if "ASC" in o else -counts[s], s))[:o.get("LIMIT", 16)]
    else: E("syntax error")
    return [[s, {"key-count": counts[s]}] for s in sel]

def slot_ranges(args):
    if not args or len(args) % 2: E("syntax error")
    out = [(toint(lo), toint(hi)) for lo, hi in zip(args[0::2], args[1::2])]
    if not all(0 <= lo <= hi <= 16383 for lo, hi in out): E("Invalid or out of range slot.")
    return " ".join("%d-%d" % r for r in out)

@cmd("migration", -3, "cluster")
def c_migration(c, a):
    op = a[2].upper()
    if op == "IMPORT":  # this node already owns every slot, so the task is complete at once
        tid = os.urandom(20).hex()
        MIGRATIONS[tid] = {"id": tid, "slots": slot_ranges(a[3:]), "operation": "import", "state": "completed"}
        return tid
    if op not in ("CANCEL", "STATUS"): E("unknown subcommand '%s'. Try CLUSTER HELP." % a[2])
    w = opt(a, 3, "ALL").upper()
    if not ((w == "ALL" and len(a) <= 4) or (w == "ID" and len(a) == 5)): E("syntax error")
    sel = [m for m in MIGRATIONS.values() if w == "ALL" or m["id"] == a[4]]
    return sel if op == "STATUS" else sum(m["state"] != "completed" for m in sel)

SYNC_OPS = ("ESTABLISH", "SNAPSHOT-EOF", "REQUEST-PAUSE", "PAUSED", "REQUEST-FAILOVER", "FAILOVER-GRANTED", "ACK",
            "FAIL", "CONF")

@cmd("syncslots", -3, "cluster")
def c_syncslots(c, a):
    op, up = a[2].upper(), [x.upper() for x in a]
    if op not in SYNC_OPS: E("unknown subcommand '%s'. Try CLUSTER HELP." % a[2])
    if op == "ESTABLISH":
        if not {"SOURCE", "NAME", "SLOTRANGES"} <= set(up): E("syntax error")
        SYNCSLOTS.update(source=a[up.index("SOURCE") + 1], name=a[up.index("NAME") + 1],
                         slots=slot_ranges(a[up.index("SLOTRANGES") + 1:]))
    elif not SYNCSLOTS: E("No slot synchronization in progress")
    SYNCSLOTS["state"] = op.lower()
    return OK

# ---- Bloom and Cuckoo filters: the exact item sets (no false positives)
def filt(typ, new):
    def get(c, key, create=False, **kw):
        f = lookup(c, key, typ)
        return store(c, key, typ, new(**kw)) if f is None and create else f
    return get

bf = filt("MBbloom--", lambda cap=100, err=0.01, exp=2, ns=False: {"cap": cap, "err": err, "exp": exp, "ns": ns, "items": set()})
cf = filt("MBbloomCF", lambda cap=1024, bs=2, mi=20, exp=1: {"cap": cap, "bs": bs, "mi": mi, "exp": exp, "items": {}, "dels": 0})

def layers(f, n_items, fixed):
    n, tot = 0, 0
    while True:
        tot, n = tot + f["cap"] * f["exp"] ** n, n + 1
        if tot >= n_items or fixed: return n, tot

def bf_add(f, item):
    if item in f["items"]: return False
    if f["ns"] and len(f["items"]) >= f["cap"]: return Err("ERR non scaling filter is full")
    f["items"].add(item)
    return True

def cf_add(f, item, nx):
    if nx and item in f["items"]: return 0
    if f["exp"] == 0 and sum(f["items"].values()) >= f["cap"]: return -1
    f["items"][item] = f["items"].get(item, 0) + 1
    return 1

def one(v):
    if isinstance(v, Err) or v == -1: raise RErr(v if isinstance(v, Err) else "ERR Filter is full")
    return v

for _p, _get in (("BF", bf), ("CF", cf)):
    cmd(_p + ".EXISTS", 3)(lambda c, a, g=_get: bool(g(c, a[1])) and a[2] in g(c, a[1])["items"])
    cmd(_p + ".MEXISTS", -3)(lambda c, a, g=_get: [bool(g(c, a[1])) and x in g(c, a[1])["items"] for x in a[2:]])
cmd("BF.ADD", 3)(lambda c, a: one(bf_add(bf(c, a[1], True), a[2])))
cmd("BF.MADD", -3)(lambda c, a: [bf_add(bf(c, a[1], True), x) for x in a[2:]])
cmd("BF.CARD", 2)(lambda c, a: len((bf(c, a[1]) or {"items": ()})["items"]))
cmd("CF.ADD", 3)(lambda c, a: one(cf_add(cf(c, a[1], True), a[2], False)) == 1)
cmd("CF.ADDNX", 3)(lambda c, a: one(cf_add(cf(c, a[1], True), a[2], True)) == 1)
cmd("CF.COUNT", 3)(lambda c, a: (cf(c, a[1]) or {"items": {}})["items"].get(a[2], 0))

def options(a, i, spec, stop=None):
    """Reads NAME value / FLAG options from a[i:] up to the token stop; spec maps NAME to a parser or None."""
    o = {}
    while i < len(a) and a[i].upper() != stop:
        x = a[i].upper()
        if x not in spec: E("syntax error")
        if spec[x] is None: o[x], i = True, i + 1
        else: o[x], i = spec[x](a[i + 1]), i + 2
    return o, i

BFOPT = {"CAPACITY": lambda v: toint(v, "bad capacity"), "ERROR": lambda v: tofloat(v, "bad error rate"),
         "EXPANSION": lambda v: toint(v, "bad expansion"), "NONSCALING": None, "NOCREATE": None}

def bf_create(c, key, o):
    err, cap, exp, ns = o.get("ERROR", 0.01), o.get("CAPACITY", 100), o.get("EXPANSION"), "NONSCALING" in o
    if not 0 < err < 1: E("(0 < error rate range < 1)")
    if cap <= 0: E("(capacity should be larger than 0)")
    if exp is not None and exp < 1: E("expansion should be greater or equal to 1")
    if ns and exp is not None: E("Nonscaling filters cannot expand")
    return bf(c, key, True, cap=cap, err=err, exp=exp or 2, ns=ns)

@cmd("BF.RESERVE", -4)
def c_bf_reserve(c, a):
    o, _ = options(a, 4, {"EXPANSION": BFOPT["EXPANSION"], "NONSCALING": None})
    o.update(ERROR=BFOPT["ERROR"](a[2]), CAPACITY=BFOPT["CAPACITY"](a[3]))
    if bf(c, a[1]) is not None: E("item exists")
    bf_create(c, a[1], o)
    return OK

@cmd("BF.INSERT", -4)
def c_bf_insert(c, a):
    o, i = options(a, 2, BFOPT, "ITEMS")
    if i >= len(a) - 1: wrong(a)
    if "NOCREATE" in o and ("CAPACITY" in o or "ERROR" in o): E("NOCREATE cannot be used together with CAPACITY or ERROR")
    f = bf(c, a[1])
    if f is None:
        if "NOCREATE" in o: E("not found")
        f = bf_create(c, a[1], o)
    return [bf_add(f, x) for x in a[i + 1:]]

@cmd("BF.INFO", -2)
def c_bf_info(c, a):
    f = bf(c, a[1])
    if len(a) > 3: wrong(a)
    if f is None: E("not found")
    n, tot = layers(f, len(f["items"]), f["ns"])
    size = sum(math.ceil(f["cap"] * f["exp"] ** i * -math.log(f["err"] * 0.5 ** i) / math.log(2) ** 2 / 8) for i in range(n))
    info = {"Capacity": tot, "Size": size, "Number of filters": n, "Number of items inserted": len(f["items"]),
            "Expansion rate": None if f["ns"] else f["exp"]}
    if len(a) == 2: return info
    keys = dict(zip(("CAPACITY", "SIZE", "FILTERS", "ITEMS", "EXPANSION"), info))
    if a[2].upper() not in keys: E("Invalid information value")
    return [info[keys[a[2].upper()]]]

def cf_insert(nx):
    def f(c, a):
        o, i = options(a, 2, {"CAPACITY": lambda v: toint(v, "Bad capacity"), "NOCREATE": None}, "ITEMS")
        if i >= len(a) - 1: wrong(a)
        if cf(c, a[1]) is None and "NOCREATE" in o: E("not found")
        fl = cf(c, a[1], True, cap=o.get("CAPACITY", 1024))
        return [cf_add(fl, x, nx) for x in a[i + 1:]]
    return f

cmd("CF.INSERT", -4)(cf_insert(False))
cmd("CF.INSERTNX", -4)(cf_insert(True))

@cmd("CF.DEL", 3)
def c_cf_del(c, a):
    f = cf(c, a[1])
    if f is None: E("Not found")
    if a[2] not in f["items"]: return False
    f["items"][a[2]] -= 1
    if not f["items"][a[2]]: del f["items"][a[2]]
    f["dels"] += 1
    return True

@cmd("CF.RESERVE", -3)
def c_cf_reserve(c, a):
    o, _ = options(a, 3, {x: posint("Bad " + x.lower()) for x in ("BUCKETSIZE", "MAXITERATIONS")} |
                   {"EXPANSION": lambda v: toint(v, "Bad expansion")})
    cap, bs, mi, exp = posint("Bad capacity")(a[2]), o.get("BUCKETSIZE", 2), o.get("MAXITERATIONS", 20), o.get("EXPANSION", 1)
    if bs > 255: E("Bucket size must be in range [1, 255]")
    if not 0 <= exp <= 32768: E("Expansion must be in range [0, 32768]")
    if cf(c, a[1]) is not None: E("item exists")
    cf(c, a[1], True, cap=cap, bs=bs, mi=mi, exp=exp)
    return OK

@cmd("CF.INFO", 2)
def c_cf_info(c, a):
    f = cf(c, a[1])
    if f is None: E("not found")
    n, _ = layers(f, sum(f["items"].values()), f["exp"] == 0)
    nb = sum(1 << max(0, math.ceil(math.log2(max(1, math.ceil(f["cap"] * f["exp"] ** i / f["bs"]))))) for i in range(n))
    return {"Size": nb * f["bs"], "Number of buckets": nb, "Number of filters": n,
            "Number of items inserted": sum(f["items"].values()), "Number of items deleted": f["dels"],
            "Bucket size": f["bs"], "Expansion rate": f["exp"], "Max iterations": f["mi"]}

def scandump(get, conv, end):
    """SCANDUMP gives the whole filter as one JSON chunk (iterator 1), then [0, end]; LOADCHUNK takes it back."""
    def dump(c, a):
        f = get(c, a[1])
        if f is None: E("not found")
        return [1, json.dumps(dict(f, items=conv(f["items"])))] if toint(a[2]) == 0 else [0, end]
    return dump

def loadchunk(get, conv):
    def load(c, a):
        if toint(a[2]) != 1: E("invalid offset - no link found")
        try: d = json.loads(a[3]); d["items"] = conv(d["items"])
        except (ValueError, KeyError, TypeError): E("received bad data")
        delete(c, a[1])
        get(c, a[1], True, **{k: v for k, v in d.items() if k not in ("items", "dels")}).update(d)
        return OK
    return load

cmd("BF.SCANDUMP", 3)(scandump(bf, sorted, ""))
cmd("CF.SCANDUMP", 3)(scandump(cf, lambda d: sorted(d.items()), None))
cmd("BF.LOADCHUNK", 4)(loadchunk(bf, set))
cmd("CF.LOADCHUNK", 4)(loadchunk(cf, dict))

# ---- Count-min sketch: a width x depth counter matrix
def cms(c, key):
    s = lookup(c, key, "CMSk-TYPE")
    if s is None: E("CMS: key does not exist")
    return s

def cms_new(c, key, w, d):
    if lookup(c, key, "CMSk-TYPE") is not None: E("CMS: key already exists")
    store(c, key, "CMSk-TYPE", {"w": w, "d": d, "m": [[0] * w for _ in range(d)], "n": 0})
    return OK

def cms_cells(s, item):
    return [(r, zlib.crc32(item.encode(*UE), r * 0x9E3779B1 & 0xFFFFFFFF) % s["w"]) for r in range(s["d"])]

def cms_q(s, item): return min(s["m"][r][i] for r, i in cms_cells(s, item))

cmd("CMS.INITBYDIM", 4)(lambda c, a: cms_new(c, a[1], posint("CMS: invalid width")(a[2]), posint("CMS: invalid depth")(a[3])))
cmd("CMS.QUERY", -3)(lambda c, a: [cms_q(cms(c, a[1]), x) for x in a[2:]])
cmd("CMS.INFO", 2)(lambda c, a: {"width": cms(c, a[1])["w"], "depth": cms(c, a[1])["d"], "count": cms(c, a[1])["n"]})

@cmd("CMS.INITBYPROB", 4)
def c_cms_prob(c, a):
    e, p = tofloat(a[2], "CMS: invalid overestimation value"), tofloat(a[3], "CMS: invalid prob value")
    if not 0 < e < 1: E("CMS: invalid overestimation value")
    if not 0 < p < 1: E("CMS: invalid prob value")
    return cms_new(c, a[1], math.ceil(2 / e), math.ceil(math.log10(p) / math.log10(0.5)))

@cmd("CMS.INCRBY", -4)
def c_cms_incrby(c, a):
    if len(a) % 2: wrong(a)
    s, inc = cms(c, a[1]), [toint(x, "CMS: Cannot parse number") for x in a[3::2]]
    if any(x < 0 for x in inc): E("CMS: Cannot parse number")
    for item, n in zip(a[2::2], inc):
        for r, i in cms_cells(s, item): s["m"][r][i] += n
        s["n"] += n
    return [cms_q(s, x) for x in a[2::2]]

@cmd("CMS.MERGE", -4)
def c_cms_merge(c, a):
    n = posint("CMS: invalid numkeys")(a[2])
    if len(a) < 3 + n: E("CMS: invalid numkeys")
    dst, srcs, rest, w = cms(c, a[1]), [cms(c, k) for k in a[3:3 + n]], a[3 + n:], [1] * n
    if rest:
        if rest[0].upper() != "WEIGHTS" or len(rest) != n + 1: E("syntax error")
        w = [tofloat(x, "CMS: invalid weight value") for x in rest[1:]]
        if any(x != int(x) for x in w): E("CMS: invalid weight value")
    if any(s["w"] != dst["w"] or s["d"] != dst["d"] for s in srcs): E("CMS: width/depth is not equal")
    dst["m"] = [[int(sum(wt * s["m"][r][i] for s, wt in zip(srcs, w))) for i in range(dst["w"])] for r in range(dst["d"])]
    dst["n"] = int(sum(wt * s["n"] for s, wt in zip(srcs, w)))
    return OK

# ---- T-digest: every value is kept, so quantiles and ranks are exact
def td(c, key):
    t = lookup(c, key, "TDIS-TYPE")
    if t is None: E("T-Digest: key does not exist")
    return t

td_comp = posint("T-Digest: compression parameter needs to be a positive integer")

@cmd("TDIGEST.CREATE", -2)
def c_td_create(c, a):
    if len(a) not in (2, 4) or (len(a) == 4 and a[2].upper() != "COMPRESSION"):
        wrong(a)
    comp = td_comp(a[3]) if len(a) == 4 else 100
    if lookup(c, a[1], "TDIS-TYPE") is not None: E("T-Digest: key already exists")
    store(c, a[1], "TDIS-TYPE", {"comp": comp, "v": [], "ops": 0})
    return OK

@cmd("TDIGEST.ADD", -3)
def c_td_add(c, a):
    t, vals = td(c, a[1]), [tofloat(x, "T-Digest: error parsing val parameter") for x in a[2:]]
    if any(v != v or v in (INF, -INF) for v in vals): E("T-Digest: error parsing val parameter")
    t["v"] = sorted(t["v"] + vals)
    t["ops"] += 1
    return OK

@cmd("TDIGEST.MERGE", -4)
def c_td_merge(c, a):
    n = posint("T-Digest: error parsing numkeys")(a[2])
    if len(a) < 3 + n: E("T-Digest: error parsing numkeys")
    srcs = [td(c, k) for k in a[3:3 + n]]
    o, _ = options(a, 3 + n, {"COMPRESSION": td_comp, "OVERRIDE": None})
    dst = lookup(c, a[1], "TDIS-TYPE")
    if "OVERRIDE" in o: dst = None
    comp = o.get("COMPRESSION") or (dst["comp"] if dst else max(s["comp"] for s in srcs))
    store(c, a[1], "TDIS-TYPE", {"comp": comp, "v": sorted((dst["v"] if dst else []) + [v for s in srcs for v in s["v"]]),
                                 "ops": (dst["ops"] if dst else 0) + 1})
    return OK

cmd("TDIGEST.MIN", 2)(lambda c, a: (td(c, a[1])["v"] or [NAN])[0])
cmd("TDIGEST.MAX", 2)(lambda c, a: (td(c, a[1])["v"] or [NAN])[-1])

@cmd("TDIGEST.QUANTILE", -3)
def c_td_quantile(c, a):
    v, qs = td(c, a[1])["v"], [tofloat(x, "T-Digest: error parsing quantile") for x in a[2:]]
    if any(not 0 <= q <= 1 for q in qs): E("T-Digest: quantile should be in [0,1]")
    return [v[min(int(q * len(v)), len(v) - 1)] if v else NAN for q in qs]

def lt_eq(v, x): return bisect.bisect_left(v, x), bisect.bisect_right(v, x) - bisect.bisect_left(v, x)

@cmd("TDIGEST.CDF", -3)
def c_td_cdf(c, a):
    v = td(c, a[1])["v"]
    return [(lambda lt, eq: (lt + eq / 2) / len(v) if v else NAN)(*lt_eq(v, tofloat(x, "T-Digest: error parsing cdf")))
            for x in a[2:]]

@cmd("TDIGEST.RANK", -3)
def c_td_rank(c, a):
    v, out = td(c, a[1])["v"], []
    for x in [tofloat(x, "T-Digest: error parsing value") for x in a[2:]]:
        lt, eq = lt_eq(v, x)
        if not v: out.append(-2)
        elif x < v[0]: out.append(-1)
        elif x > v[-1]: out.append(len(v))
        else: out.append(int(lt + eq / 2))
    return out

def td_byrank(rev):
    def f(c, a):
        v, rs = td(c, a[1])["v"], [tofloat(x, "T-Digest: error parsing rank") for x in a[2:]]
        if any(r < 0 or r != int(r) for r in rs): E("T-Digest: rank needs to be non negative")
        return [NAN if not v else (-INF if rev else INF) if r >= len(v) else v[-1 - int(r)] if rev else v[int(r)] for r in rs]
    return f

cmd("TDIGEST.BYRANK", -3)(td_byrank(False))
cmd("TDIGEST.BYREVRANK", -3)(td_byrank(True))

@cmd("TDIGEST.INFO", 2)
def c_td_info(c, a):
    t = td(c, a[1])
    cap, n = 6 * t["comp"] + 10, len(t["v"])
    return {"Compression": t["comp"], "Capacity": cap, "Merged nodes": min(len(set(t["v"])), cap), "Unmerged nodes": 0,
            "Merged weight": n, "Unmerged weight": 0, "Observations": n, "Total compressions": t["ops"],
            "Memory usage": 48 + 16 * cap + 8 * n}

# ---- Time series
AGGS = ("avg", "sum", "min", "max", "range", "count", "first", "last", "std.p", "std.s", "var.p", "var.s", "twa",
        "countnan", "countall")

def ts(c, key, must=True):
    s = lookup(c, key, "TSDB-TYPE")
    if s is None and must: E("TSDB: the key does not exist")
    return s

def ts_chunk(v):
    n = toint(v, "TSDB: Couldn't parse CHUNK_SIZE")
    if n % 8 or not 48 <= n <= 1048576: E("TSDB: CHUNK_SIZE value must be a multiple of 8 in the range [48 .. 1048576]")
    return n

def ts_choice(v, allowed, what):
    if v.lower() not in allowed: E("TSDB: unknown %s parameter" % what)
    return v.lower()

TSOPT = {"RETENTION": lambda v: toint(v, "TSDB: Couldn't parse RETENTION"), "CHUNK_SIZE": ts_chunk, "TIMESTAMP": str,
         "ENCODING": lambda v: ts_choice(v, ("compressed", "uncompressed"), "ENCODING"), "UNCOMPRESSED": None,
         "DUPLICATE_POLICY": lambda v: ts_choice(v, ("block", "first", "last", "min", "max", "sum"), "DUPLICATE_POLICY")}

def ts_opts(a, i, allowed):
    o, i = options(a, i, {k: TSOPT[k] for k in allowed if k != "LABELS"}, "LABELS")
    if i < len(a):
        if "LABELS" not in allowed or (len(a) - i - 1) % 2: E("TSDB: wrong number of arguments for LABELS")
        o["LABELS"] = dict(zip(a[i + 1::2], a[i + 2::2]))
    if o.get("RETENTION", 0) < 0: E("TSDB: Couldn't parse RETENTION")
    return o

def ts_new(c, key, o):
    return store(c, key, "TSDB-TYPE", {
        "me": key, "t": [], "v": [], "ret": o.get("RETENTION", 0), "chunk": o.get("CHUNK_SIZE", 4096), "rules": [],
        "enc": "uncompressed" if "UNCOMPRESSED" in o else o.get("ENCODING", "compressed"),
        "dup": o.get("DUPLICATE_POLICY"), "labels": o.get("LABELS", {}), "src": None})

def ts_stamp(x):
    if x == "*": return now()
    if toint(x, "TSDB: invalid timestamp") < 0: E("TSDB: invalid timestamp, must be a nonnegative integer")
    return int(x)

def ts_put(c, s, t, v, policy=None):
    T, V = s["t"], s["v"]
    if s["ret"] and T and t < T[-1] - s["ret"]: E("TSDB: Timestamp is older than retention")
    i = bisect.bisect_left(T, t)
    if i < len(T) and T[i] == t:
        p, old = policy or s["dup"] or "block", V[i]
        if p == "block": E("TSDB: Error at upsert, update is not supported when DUPLICATE_POLICY is set to BLOCK mode")
        V[i] = {"first": old, "last": v, "min": min(old, v), "max": max(old, v), "sum": old + v}[p]
    else: T.insert(i, t); V.insert(i, v)
    if s["ret"]:
        cut = bisect.bisect_left(T, T[-1] - s["ret"])
        del T[:cut], V[:cut]
    for r in s["rules"]: ts_feed(c, s, r, t)
    return t

def bucket(t, bd, align): return t - (t - align) % bd

def ts_window(s, lo, hi):
    i, j = bisect.bisect_left(s["t"], lo), bisect.bisect_right(s["t"], hi)
    return list(zip(s["t"][i:j], s["v"][i:j])), i, j

def ts_agg(name, pts, s, b, e):
    """Aggregates the samples pts of bucket [b, e] of series s; NaN values count only for countNaN/countAll."""
    good = [(t, v) for t, v in pts if v == v]
    vals = [v for _, v in good]
    if name.startswith("count"): return float({"countall": len(pts), "countnan": len(pts) - len(vals)}.get(name, len(vals)))
    if not vals: return NAN
    if name in ("avg", "sum"): return sum(vals) / (len(vals) if name == "avg" else 1)
    if name in ("min", "max", "range", "first", "last"):
        return {"min": min(vals), "max": max(vals), "range": max(vals) - min(vals), "first": vals[0], "last": vals[-1]}[name]
    if name == "twa":  # time-weighted: interpolate to the bucket edges from the neighbouring samples
        _, i, j = ts_window(s, b, e)
        if i > 0:
            (t0, v0), (t1, v1) = (s["t"][i - 1], s["v"][i - 1]), good[0]
            good.insert(0, (b, v0 + (v1 - v0) * (b - t0) / (t1 - t0)))
        if j < len(s["t"]):
            (t0, v0), (t1, v1) = good[-1], (s["t"][j], s["v"][j])
            good.append((e, v0 + (v1 - v0) * (e - t0) / (t1 - t0)))
        if good[-1][0] == good[0][0]: return good[0][1]
        return sum((t2 - t1) * (v1 + v2) / 2 for (t1, v1), (t2, v2) in zip(good, good[1:])) / (good[-1][0] - good[0][0])
    m = sum(vals) / len(vals)
    ss = sum((x - m) ** 2 for x in vals)
    var = ss / len(vals) if name.endswith(".p") else ss / (len(vals) - 1) if len(vals) > 1 else 0.0
    return math.sqrt(var) if name.startswith("std") else var

def ts_bucket_value(src, r, b):
    pts = ts_window(src, b, b + r["bd"] - 1)[0]
    return ts_agg(r["agg"], pts, src, b, b + r["bd"] - 1) if pts else None

def ts_feed(c, src, r, t):
    """Compaction rule: a bucket is written to the destination once a sample lands in a later bucket."""
    dst, b = ts(c, r["dst"], False), bucket(t, r["bd"], r["align"])
    if dst is None or r["cur"] is None or b == r["cur"]: r["cur"] = b if r["cur"] is None else r["cur"]; return
    done, r["cur"] = min(b, r["cur"]), max(b, r["cur"])
    v = ts_bucket_value(src, r, done)
    if v is not None: ts_put(c, dst, done, v, "last")

def ts_latest(c, s):
    """The still open bucket of a compacted series (LATEST)."""
    src = s["src"] and ts(c, s["src"], False)
    r = next((r for r in src["rules"] if r["dst"] == s["me"]), None) if src else None
    v = r and r["cur"] is not None and ts_bucket_value(src, r, r["cur"])
    return None if v is None or v is False else (r["cur"], v)

def sample(p): return [p[0], TsVal(p[1])] if p else []
def ts_last(c, s, latest): return (latest and ts_latest(c, s)) or (s["t"] and (s["t"][-1], s["v"][-1]))

@cmd("TS.CREATE", -2)
def c_ts_create(c, a):
    o = ts_opts(a, 2, ("RETENTION", "ENCODING", "CHUNK_SIZE", "DUPLICATE_POLICY", "LABELS"))
    if ts(c, a[1], False) is not None: E("TSDB: key already exists")
    ts_new(c, a[1], o)
    return OK

@cmd("TS.ALTER", -2)
def c_ts_alter(c, a):
    s, o = ts(c, a[1]), ts_opts(a, 2, ("RETENTION", "CHUNK_SIZE", "DUPLICATE_POLICY", "LABELS"))
    for k, n in (("RETENTION", "ret"), ("CHUNK_SIZE", "chunk"), ("DUPLICATE_POLICY", "dup"), ("LABELS", "labels")):
        if k in o: s[n] = o[k]
    return OK

@cmd("TS.INCRBY", -3)
def c_ts_incrby(c, a):
    inc = tofloat(a[2], "TSDB: invalid increase/decrease value")
    o = ts_opts(a, 3, ("TIMESTAMP", "RETENTION", "UNCOMPRESSED", "CHUNK_SIZE", "LABELS"))
    s = ts(c, a[1], False) or ts_new(c, a[1], o)
    t = ts_stamp(o.get("TIMESTAMP", "*"))
    if s["t"] and t < s["t"][-1]: E("TSDB: timestamp must be equal to or higher than the maximum existing timestamp")
    return ts_put(c, s, t, (s["v"][-1] if s["v"] else 0.0) + inc, "last")

@cmd("TS.MADD", -4)
def c_ts_madd(c, a):
    if (len(a) - 1) % 3: wrong(a)
    out = []
    for k, t, v in zip(a[1::3], a[2::3], a[3::3]):
        try: out.append(ts_put(c, ts(c, k), ts_stamp(t), tofloat(v, "TSDB: invalid value")))
        except RErr as e: out.append(Err(str(e)))
    return out

@cmd("TS.GET", -2)
def c_ts_get(c, a):
    if len(a) > 3 or opt(a, 2, "LATEST").upper() != "LATEST": E("TSDB: wrong arguments")
    return sample(ts_last(c, ts(c, a[1]), len(a) == 3))

@cmd("TS.DEL", 4)
def c_ts_del(c, a):
    s = ts(c, a[1])
    _, i, j = ts_window(s, toint(a[2], "TSDB: invalid fromTimestamp"), toint(a[3], "TSDB: invalid toTimestamp"))
    del s["t"][i:j], s["v"][i:j]
    return j - i

@cmd("TS.CREATERULE", -6)
def c_ts_createrule(c, a):
    if a[3].upper() != "AGGREGATION" or len(a) > 7: E("TSDB: wrong arguments")
    src, dst = ts(c, a[1]), ts(c, a[2])
    if a[1] == a[2]: E("TSDB: the source key and destination key should be different")
    agg, bd = a[4].lower(), posint("TSDB: bucketDuration must be greater than zero")(a[5])
    if agg not in AGGS: E("TSDB: Unknown aggregation type")
    if dst["src"]: E("TSDB: the destination key already has a src rule")
    if src["src"] or dst["rules"]: E("TSDB: the destination key already has a dst rule")
    src["rules"].append({"dst": a[2], "agg": agg, "bd": bd, "align": toint(opt(a, 6, "0")), "cur": None})
    dst["src"] = a[1]
    return OK

@cmd("TS.DELETERULE", 3)
def c_ts_deleterule(c, a):
    src = ts(c, a[1])
    r = next((r for r in src["rules"] if r["dst"] == a[2]), None)
    if r is None: E("TSDB: compaction rule does not exist")
    src["rules"].remove(r)
    if ts(c, a[2], False): ts(c, a[2])["src"] = None
    return OK

@cmd("TS.INFO", -2)
def c_ts_info(c, a):
    if len(a) > 3 or opt(a, 2, "DEBUG").upper() != "DEBUG": E("TSDB: wrong arguments")
    s = ts(c, a[1])
    T, per = s["t"], max(1, s["chunk"] // 16)
    chunks = [T[i:i + per] for i in range(0, len(T), per)] or [[]]
    rules = {r["dst"]: [r["bd"], r["agg"].upper(), r["align"]] for r in s["rules"]}
    info = {"totalSamples": len(T), "memoryUsage": 200 + len(chunks) * s["chunk"],
            "firstTimestamp": T[0] if T else 0, "lastTimestamp": T[-1] if T else 0, "retentionTime": s["ret"],
            "chunkCount": len(chunks), "chunkSize": s["chunk"], "chunkType": s["enc"], "duplicatePolicy": s["dup"],
            "labels": pairs(c, s["labels"]), "sourceKey": s["src"], "rules": rules if c.p3 else [[k] + v for k, v in rules.items()],
            "ignoreMaxTimeDiff": 0, "ignoreMaxValDiff": 0.0}
    if len(a) == 3:
        info["keySelfName"] = a[1]
        info["Chunks"] = [{"startTimestamp": ch[0] if ch else -1, "endTimestamp": ch[-1] if ch else -1, "samples": len(ch),
                           "size": s["chunk"], "bytesPerSample": "%g" % (s["chunk"] / max(1, len(ch)))} for ch in chunks]
    return info

def ts_match(exprs):
    """label=v, label!=v, label= (absent), label!= (present), label=(a,b), label!=(a,b)."""
    conds = []
    for e in exprs:
        m = re.fullmatch(r"([^=!]+)(!?=)(.*)", e)
        if not m: E("TSDB: failed parsing labels")
        l, op, v = m.groups()
        conds.append((l, op == "!=", set(v[1:-1].split(",")) if v[:1] == "(" and v[-1:] == ")" else {v} - {""}))
    if not any(not neg and vs for _, neg, vs in conds): E("TSDB: please provide at least one matcher")
    return lambda lab: all((lab.get(l) is not None) == neg if not vs else (lab.get(l) in vs) != neg for l, neg, vs in conds)

def ts_select(c, o):
    ok = ts_match(o["FILTER"])
    for k in sorted(k for k, x in list(DB.items()) if x[0] == "TSDB-TYPE" and lookup(c, k) is not None):
        s = DB[k][1]
        if ok(s["labels"]):
            lab = s["labels"] if "WITHLABELS" in o else {l: s["labels"].get(l) for l in o.get("SELECTED_LABELS", ())}
            yield k, s, pairs(c, lab)

BTS = {"-": 0, "start": 0, "+": 2, "end": 2, "~": 1, "mid": 1}  # bucket timestamp: offset in half buckets
TS_ARGS = {"LATEST": 0, "WITHLABELS": 0, "EMPTY": 0, "COUNT": 1, "ALIGN": 1, "AGGREGATION": 2, "FILTER_BY_VALUE": 2,
           "FILTER_BY_TS": -1, "SELECTED_LABELS": -1, "FILTER": -1, "BUCKETTIMESTAMP": None}

def ts_parse(a, i):
    """MGET/MRANGE options by name: fixed counts, -1 runs to the next option, None is one optional value."""
    o = {}
    while i < len(a):
        x, n, i = a[i].upper(), TS_ARGS.get(a[i].upper(), "?"), i + 1
        if n == "?": E("TSDB: unknown argument '%s'" % a[i - 1])
        if n is None: n = int(i < len(a) and a[i].lower() in BTS)  # the codec sends BUCKETTIMESTAMP bare
        if n == -1: n = next((j for j in range(i, len(a)) if a[j].upper() in TS_ARGS), len(a)) - i
        if i + n > len(a): E("TSDB: wrong number of arguments for %s" % x)
        o[x], i = a[i:i + n], i + n
    if not o.get("FILTER"): E("TSDB: missing FILTER argument")
    if "WITHLABELS" in o and "SELECTED_LABELS" in o: E("TSDB: cannot accept WITHLABELS and SELECT_LABELS together")
    o["FILTER_BY_TS"] = {toint(v, "TSDB: invalid timestamp") for v in o.get("FILTER_BY_TS", ())} or None
    o["FILTER_BY_VALUE"] = [tofloat(v, "TSDB: Couldn't parse MIN or MAX") for v in o.get("FILTER_BY_VALUE", ())]
    o["COUNT"] = toint(o["COUNT"][0], "TSDB: Couldn't parse COUNT") if "COUNT" in o else None
    if "AGGREGATION" in o:
        agg, bd = o["AGGREGATION"]
        o["AGGREGATION"] = [agg.lower(), posint("TSDB: bucketDuration must be greater than zero")(bd)]
        if agg.lower() not in AGGS: E("TSDB: Unknown aggregation type")
    return o

@cmd("TS.MGET", -3)
def c_ts_mget(c, a):
    o = ts_parse(a, 1)
    out = {k: [lab, sample(ts_last(c, s, "LATEST" in o))] for k, s, lab in ts_select(c, o)}
    return out if c.p3 else [[k] + v for k, v in out.items()]

def ts_range(c, s, lo, hi, o):
    pts = ts_window(s, lo, hi)[0]
    lt, fv = "LATEST" in o and ts_latest(c, s), o["FILTER_BY_VALUE"]
    if lt and lo <= lt[0] <= hi and (not pts or lt[0] > pts[-1][0]): pts.append(lt)
    pts = [p for p in pts if (not o["FILTER_BY_TS"] or p[0] in o["FILTER_BY_TS"]) and (not fv or fv[0] <= p[1] <= fv[1])]
    if "AGGREGATION" in o:
        (name, bd), al = o["AGGREGATION"], o.get("ALIGN", ["0"])[0]
        align = lo if al in ("-", "start") else hi if al in ("+", "end") else toint(al, "TSDB: unknown ALIGN parameter")
        groups = {}
        for t, v in pts: groups.setdefault(bucket(t, bd, align), []).append((t, v))
        bs, res = sorted(groups), []
        if "EMPTY" in o and bs: bs = range(bs[0], bs[-1] + 1, bd)
        off = BTS[(o.get("BUCKETTIMESTAMP") or ["-"])[0].lower()] * bd // 2
        for b in bs:
            i = bisect.bisect_left(s["t"], b)
            v = ts_agg(name, groups[b], s, b, b + bd - 1) if b in groups else 0.0 if name in ("sum", "count", "countnan", "countall") \
                else (s["v"][i - 1] if i else NAN) if name == "last" else NAN
            res.append((b + off, v))
        pts = res
    return [sample(p) for p in pts[:o["COUNT"]]]

@cmd("TS.MRANGE", -5)
def c_ts_mrange(c, a):
    lo = 0 if a[1] == "-" else toint(a[1], "TSDB: invalid fromTimestamp")
    hi = (1 << 63) - 1 if a[2] == "+" else toint(a[2], "TSDB: invalid toTimestamp")
    o, out = ts_parse(a, 3), {}
    for k, s, lab in ts_select(c, o):
        rng = ts_range(c, s, lo, hi, o)
        out[k] = [lab, {"aggregators": o.get("AGGREGATION", [])[:1]}, rng] if c.p3 else [lab, rng]
    return out if c.p3 else [[k] + v for k, v in out.items()]

# ---- JSON: legacy paths (not starting with $) give one value, JSONPath ($...) a list of values
STEP = re.compile(r"\.([^.\[\]]+)|\[(-?\d+)\]|\[\"([^\"]*)\"\]|\['([^']*)'\]")

def jpath(p):
    p = p or "."
    legacy = not p.startswith("$")
    s, steps, i = p[1:] if not legacy else "" if p == "." else p if p[0] in ".[" else "." + p, [], 0
    while i < len(s):
        m = STEP.match(s, i)
        if not m: E("JSON Path error: path error at position %d" % (i + 1))
        steps.append(int(m.group(2)) if m.group(2) else next(g for g in (m.group(1), m.group(3), m.group(4)) if g is not None))
        i = m.end()
    return legacy, steps

def jfind(root, steps):
    cur = [(None, None, root)]
    for st in steps:
        cur = [(v, st, v[st]) for _, _, v in cur
               if (isinstance(v, list) and isinstance(st, int) and -len(v) <= st < len(v)) or (isinstance(v, dict) and st in v)]
    return cur

def jtype(v):
    for t, n in ((type(None), "null"), (bool, "boolean"), (int, "integer"), (float, "number"), (str, "string"), (list, "array")):
        if isinstance(v, t): return n
    return "object"

def jload(s):
    try: return json.loads(s)
    except ValueError as e: E("expected value %s" % e)

def jop(c, a, fn, kind=None, must=False, path=None):
    """Runs fn(doc, parent, k, value) on every match of the path."""
    doc, path = lookup(c, a[1], "ReJSON-RL"), path or opt(a, 2)
    if doc is None:
        if must: E("could not perform this operation on a key that doesn't exist")
        return None
    legacy, steps = jpath(path)
    ms = jfind(doc["v"], steps)
    if legacy:
        if not ms: E("Path '%s' does not exist" % path)
        if kind and jtype(ms[-1][2]) != kind:
            raise RErr("WRONGTYPE wrong type of path value - expected %s but found %s" % (kind, jtype(ms[-1][2])))
        return fn(doc, *ms[-1])
    return [fn(doc, *m) if not kind or jtype(m[2]) == kind else None for m in ms]

def jset(doc, parent, k, v):
    if parent is None: doc["v"] = v
    else: parent[k] = v

@cmd("JSON.SET", -4)
def c_json_set(c, a):
    v, cond = jload(a[3]), opt(a, 4, "").upper() or None
    if len(a) > 5 or cond not in (None, "NX", "XX"): E("syntax error")
    doc, (legacy, steps) = lookup(c, a[1], "ReJSON-RL"), jpath(a[2])
    if doc is None:
        if steps: E("new objects must be created at the root")
        if cond == "XX": return None
        store(c, a[1], "ReJSON-RL", {"v": v}, keepttl=False)
        return OK
    ms = jfind(doc["v"], steps)
    if ms:
        if cond == "NX": return None
        for m in ms: jset(doc, m[0], m[1], v)
        return OK
    parents = [p for p in jfind(doc["v"], steps[:-1]) if isinstance(p[2], dict) and isinstance(steps[-1], str)]
    if cond == "XX" or not parents:
        if legacy and cond is None: E("Path '%s' does not exist" % a[2])
        return None
    for p in parents: p[2][steps[-1]] = v
    return OK

@cmd("JSON.TYPE", -2)
def c_json_type(c, a):
    doc = lookup(c, a[1], "ReJSON-RL")
    if doc is None or len(a) > 3: return None
    legacy, steps = jpath(opt(a, 2))
    ms = jfind(doc["v"], steps)
    if legacy and not ms: return None
    r = Simple(jtype(ms[-1][2])) if legacy else [jtype(m[2]) for m in ms]
    return [r] if c.p3 else r

def jlen(v): return len(v.encode(*UE))

@cmd("JSON.STRAPPEND", -3)
def c_json_strappend(c, a):
    if len(a) > 4: wrong(a)
    add = jload(a[-1])
    if not isinstance(add, str): raise RErr("WRONGTYPE wrong type of path value - expected string but found %s" % jtype(add))
    return jop(c, a, lambda d, p, k, v: jset(d, p, k, v + add) or jlen(v + add), "string", True, a[2] if len(a) == 4 else ".")

@cmd("JSON.TOGGLE", -2)
def c_json_toggle(c, a):
    legacy = jpath(opt(a, 2))[0]
    new = lambda v: ("false" if v else "true") if legacy else int(not v)
    return jop(c, a, lambda d, p, k, v: jset(d, p, k, not v) or new(v), "boolean", True)

def jresp(v):
    if isinstance(v, bool): return Simple("true" if v else "false")
    if isinstance(v, float): return fmtd(v)
    if isinstance(v, list): return [Simple("[")] + [jresp(x) for x in v]
    if isinstance(v, dict): return [Simple("{")] + [y for k, x in v.items() for y in (k, jresp(x))]
    return v

cmd("JSON.STRLEN", -2)(lambda c, a: jop(c, a, lambda d, p, k, v: jlen(v), "string"))
cmd("JSON.OBJKEYS", -2)(lambda c, a: jop(c, a, lambda d, p, k, v: list(v), "object"))
cmd("JSON.OBJLEN", -2)(lambda c, a: jop(c, a, lambda d, p, k, v: len(v), "object"))
cmd("JSON.RESP", -2)(lambda c, a: jop(c, a, lambda d, p, k, v: jresp(v)))

# ---- Search: index names, aliases, dictionaries (errors are the module's, without ERR)
@cmd("FT.CREATE", -2)
def c_ft_create(c, a):
    if a[1] in FT["idx"]: raise RErr("Index already exists")
    FT["idx"].add(a[1])
    return OK

@cmd("FT.ALIASADD", 3)
def c_ft_aliasadd(c, a):
    if a[2] not in FT["idx"]: raise RErr("Unknown index name")
    if a[1] in FT["alias"]: raise RErr("Alias already exists")
    FT["alias"][a[1]] = a[2]
    return OK

@cmd("FT.ALIASUPDATE", 3)
def c_ft_aliasupdate(c, a):
    if a[2] not in FT["idx"]: raise RErr("Unknown index name")
    FT["alias"][a[1]] = a[2]
    return OK

@cmd("FT.ALIASDEL", 2)
def c_ft_aliasdel(c, a):
    if FT["alias"].pop(a[1], None) is None: raise RErr("Alias does not exist")
    return OK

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

# ---- Vector sets
def vquant(vec, q):
    if q == "noquant": return [struct.unpack("<f", struct.pack("<f", x))[0] for x in vec]
    if q == "bin": return [math.copysign(math.sqrt(sum(x * x for x in vec) / len(vec)), x if x > 0 else -1) for x in vec]
    scale = max(abs(x) for x in vec) / 127 or 1.0
    return [round(x / scale) * scale for x in vec]

@cmd("VADD", -5)
def c_vadd(c, a):
    i, red = 2, None
    if a[i].upper() == "REDUCE":
        red, i = posint("invalid vector specification")(a[i + 1]), i + 2
    if a[i].upper() == "FP32":
        blob = a[i + 1].encode(*UE)
        if not blob or len(blob) % 4: E("invalid vector specification")
        vec, i = list(struct.unpack("<%df" % (len(blob) // 4), blob)), i + 2
    elif a[i].upper() == "VALUES":
        n = posint("invalid vector specification")(a[i + 1])
        if len(a) < i + 2 + n: E("invalid vector specification")
        vec, i = [tofloat(x, "invalid vector specification") for x in a[i + 2:i + 2 + n]], i + 2 + n
    else: E("invalid vector specification")
    el, q, attr = a[i], None, None
    o, _ = options(a, i + 1, {"CAS": None, "NOQUANT": None, "Q8": None, "BIN": None, "SETATTR": str,
                              "EF": posint("invalid EF"), "M": posint("invalid M")})
    qs = [x.lower() for x in ("NOQUANT", "Q8", "BIN") if x in o]
    if len(qs) > 1: E("Only one quantization option is allowed")
    q, attr = (qs or [None])[0], o.get("SETATTR")
    if attr:
        try: json.loads(attr)
        except ValueError: E("Invalid JSON in SETATTR")
    vs = lookup(c, a[1], "vectorset")
    if vs is None:
        dim, rnd = red or len(vec), random.Random(len(vec) * 7919 + (red or 0))
        proj = [[rnd.gauss(0, 1) / math.sqrt(dim) for _ in vec] for _ in range(dim)] if red else None
        vs = store(c, a[1], "vectorset", {"in": len(vec), "dim": dim, "proj": proj, "q": q or "q8", "e": {}})
    elif len(vec) != vs["in"]:
        if vs["proj"]: E("Input dimension mismatch for projection - got %d but projection expects %d" % (len(vec), vs["in"]))
        E("Vector dimension mismatch - got %d but set has %d" % (len(vec), vs["in"]))
    elif red and red != vs["dim"]: E("Reduce dimension mismatch - got %d but set has %d" % (red, vs["dim"]))
    elif q and q != vs["q"]: E("asked quantization mismatch with existing vector set")
    if el in vs["e"]:  # an existing element keeps its vector; only its attributes change
        if attr is not None: vs["e"][el][1] = attr or None
        return False
    if vs["proj"]: vec = [sum(w * x for w, x in zip(row, vec)) for row in vs["proj"]]
    vs["e"][el] = [vquant(vec, vs["q"]), attr or None]
    return True

cmd("VCARD", 2)(lambda c, a: len((lookup(c, a[1], "vectorset") or {"e": ()})["e"]))
@cmd("VDIM", 2)
def c_vdim(c, a):
    vs = lookup(c, a[1], "vectorset")
    if vs is None: E("key does not exist")
    return vs["dim"]

# ---- network
class Proto(Exception): pass

async def read_cmd(r):
    line = await r.readline()
    if not line: return None
    try:
        if line[:1] != b"*": raise Proto("expected '*', got '%s'" % line[:1].decode("latin-1"))
        args = []
        for _ in range(int(line[1:])):
            h = await r.readline()
            if h[:1] != b"$": raise Proto("expected '$', got '%s'" % h[:1].decode("latin-1"))
            args.append((await r.readexactly(int(h[1:]) + 2))[:-2].decode(*UE))
        return args
    except ValueError: raise Proto("invalid length")

async def serve(reader, writer):
    c = Client()
    try:
        while not c.closing:
            try: a = await read_cmd(reader)
            except Proto as e: writer.write(b"-ERR Protocol error: %s\r\n" % str(e).encode()); break
            if a is None: break
            if a:
                out = bytearray()
                enc(c.run(a), c.p3, out)
                writer.write(out)
                await writer.drain()
        await writer.drain()
    except (ConnectionError, asyncio.IncompleteReadError): pass
    finally: writer.close()

async def main(port):
    srv = await asyncio.start_server(serve, "127.0.0.1", port, limit=1 << 20)
    async with srv: await srv.serve_forever()

if __name__ == "__main__":
    if len(sys.argv) != 2: sys.exit("usage: server.py PORT")
    try: asyncio.run(main(int(sys.argv[1])))
    except KeyboardInterrupt: pass
