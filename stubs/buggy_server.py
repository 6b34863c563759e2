#!/usr/bin/env python3
"""Stand-in (replacement) for the buggy tracker backend, for local runs.

The Android app normally talks to the real tracker server, which cannot be
reached here. This small server replaces it: it implements the JSON API the app
uses (who drives now, sessions calendar, stats, events, location fixes, zones,
trackers) and the small HTML pages (/pin, /zones, /model).

Start:
    python3 stubs/buggy_server.py --port 8098 --key demo --zones stubs/zones.json

It listens on 127.0.0.1 only; --zones is optional (no zones without it).
Everything is kept in memory: nothing is persisted, a restart starts empty.
Python 3 standard library only.
"""
import argparse, html, json, math, re, threading, time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

ISO_FMT = "%Y-%m-%dT%H:%M:%SZ"
EARTH_RADIUS_M = 6371000.0
API_KEY = "demo"
LOCK = threading.Lock()  # guards STATE
STATE = {
    "sessions": {}, "next_session": 1,  # id -> session (times as unix seconds)
    "undo": {},                          # user -> stack of ("start"|"end", session_id)
    "events": [],                        # session command events
    "fix": None,                         # last location fix
    "zones": [], "zone_events": [],
    "trackers": {}, "next_tracker": 1,
}

class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message

# ---------------------------------------------------------------- helpers

def now_ms():
    return int(time.time() * 1000)

def parse_iso(value):
    """ISO time string ('...Z', fractions or +00:00 ok) -> unix seconds."""
    if not isinstance(value, str) or not value.strip():
        raise ValueError("not a time string")
    text = value.strip()
    if text[-1] in "Zz":
        text = text[:-1] + "+00:00"
    dt = datetime.fromisoformat(text)
    if dt.tzinfo is None:
        dt = dt.replace(tzinfo=timezone.utc)
    return dt.timestamp()

def fmt_iso(ts):
    return None if ts is None else datetime.fromtimestamp(ts, timezone.utc).strftime(ISO_FMT)

def need_body(body):
    if not isinstance(body, dict):
        raise ApiError(400, "JSON object body required")
    return body

def text_field(body, key):
    value = body.get(key)
    if value is not None and not isinstance(value, str):
        raise ApiError(400, f"{key} must be a string")
    return value

def required_name(value, key="user"):
    if not isinstance(value, str) or not value.strip():
        raise ApiError(400, f"{key} required")
    return value.strip()

def time_field(body, key, required=False, default=None):
    if body.get(key) is None:
        if required:
            raise ApiError(400, f"{key} required")
        return default
    try:
        return parse_iso(body[key])
    except ValueError:
        raise ApiError(400, f"{key} must be an ISO UTC time") from None

def int_param(q, key, default=None):
    if key not in q:
        if default is None:
            raise ApiError(400, f"{key} required")
        return default
    try:
        return int(q[key])
    except ValueError:
        raise ApiError(400, f"{key} must be an integer") from None

def local_param(q, key):
    """Naive local datetime query parameter -> unix seconds."""
    try:
        return datetime.fromisoformat(q[key]).astimezone().timestamp()
    except (KeyError, ValueError):
        raise ApiError(400, f"{key} required as YYYY-MM-DDTHH:MM:SS") from None

def number(value, key, lo=None, hi=None):
    if isinstance(value, bool) or not isinstance(value, (int, float)) or not math.isfinite(value):
        raise ApiError(400, f"{key} must be a number")
    if (lo is not None and value < lo) or (hi is not None and value > hi):
        raise ApiError(400, f"{key} out of range")
    return value

# ---------------------------------------------------------------- sessions

def ser_session(s):
    out = dict(s)
    out["start_time"], out["end_time"] = fmt_iso(s["start_time"]), fmt_iso(s["end_time"])
    return out

def sorted_sessions(pred):
    found = [s for s in STATE["sessions"].values() if pred(s)]
    return [ser_session(s) for s in sorted(found, key=lambda s: (s["start_time"], s["id"]))]

def running_at(t, user=None):
    return [s for s in STATE["sessions"].values()
            if s["end_time"] is None and s["start_time"] <= t and (user is None or s["user"] == user)]

def build_session(user, start, body):
    """Validate optional fields and build a new session (not stored yet)."""
    return {"id": None, "user": user, "driver_name": text_field(body, "driver_name"),
            "source": text_field(body, "source"), "note": text_field(body, "note"),
            "verified": bool(body.get("verified", False)), "device_id": text_field(body, "device_id"),
            "start_time": start, "end_time": None}

def store_session(s):
    s["id"] = STATE["next_session"]
    STATE["next_session"] += 1
    STATE["sessions"][s["id"]] = s

def add_event(kind, user, sid):
    STATE["events"].append({"ts_ms": now_ms(), "type": kind, "user": user, "session_id": sid})

def query_user(q, body):
    return required_name(q.get("user") or (body or {}).get("user"))

def session_start(q, body):
    body = need_body(body)
    user = required_name(body.get("user"))
    s = build_session(user, time_field(body, "start_time", default=time.time()), body)
    for other in running_at(s["start_time"]):
        other["end_time"] = s["start_time"]
    store_session(s)
    STATE["undo"].setdefault(user, []).append(("start", s["id"]))
    add_event("start", user, s["id"])
    return {"ok": True, "session": ser_session(s)}

def session_end(q, body):
    user = query_user(q, body)
    now = time.time()
    running = running_at(now, user)
    if not running:
        raise ApiError(409, "no running session for this user")
    s = max(running, key=lambda s: (s["start_time"], s["id"]))
    s["end_time"] = now
    STATE["undo"].setdefault(user, []).append(("end", s["id"]))
    add_event("end", user, s["id"])
    return {"ok": True, "session": ser_session(s)}

def session_undo(q, body):
    user = query_user(q, body)
    stack = STATE["undo"].get(user)
    if not stack:
        raise ApiError(409, "nothing to undo")
    command, sid = stack.pop()
    s = STATE["sessions"].get(sid)
    if s is None:
        raise ApiError(409, "session no longer exists")
    if command == "start":
        del STATE["sessions"][sid]
    else:
        s["end_time"] = None
    add_event("undo", user, sid)
    return {"ok": True, "undone": command, "session": ser_session(s)}

def session_manual(q, body):
    body = need_body(body)
    user = required_name(body.get("user"))
    s = build_session(user, time_field(body, "start_time", required=True), body)
    store_session(s)
    add_event("manual", user, s["id"])
    return {"ok": True, "session": ser_session(s)}

def get_session(sid):
    if sid not in STATE["sessions"]:
        raise ApiError(404, "unknown session")
    return STATE["sessions"][sid]

def session_edit(q, body, sid):
    s = get_session(sid)
    body = need_body(body)
    changes = {}
    if "user" in body:
        changes["user"] = required_name(body["user"])
    if "start_time" in body:
        changes["start_time"] = time_field(body, "start_time", required=True)
    if "end_time" in body:
        changes["end_time"] = time_field(body, "end_time")
    if "note" in body:
        changes["note"] = text_field(body, "note")
    end = changes.get("end_time", s["end_time"])
    if end is not None and end < changes.get("start_time", s["start_time"]):
        raise ApiError(400, "end_time before start_time")
    s.update(changes)
    add_event("edit", s["user"], sid)
    return {"ok": True, "session": ser_session(s)}

def session_delete(q, body, sid):
    s = get_session(sid)
    del STATE["sessions"][sid]
    add_event("delete", s["user"], sid)
    return {"ok": True}

def sessions_range(q, body):
    lo, hi = local_param(q, "from"), local_param(q, "to")
    return {"sessions": sorted_sessions(lambda s: lo <= s["start_time"] <= hi)}

def driver_now(q, body):
    running = running_at(time.time())
    s = max(running, key=lambda s: (s["start_time"], s["id"])) if running else None
    return {"session": ser_session(s) if s else None}

def calendar(q, body):
    today = datetime.now()
    year, month = int_param(q, "year", today.year), int_param(q, "month", today.month)
    if not 1 <= month <= 12 or not 1970 <= year <= 9999:
        raise ApiError(400, "invalid year/month")
    lo = datetime(year, month, 1).astimezone().timestamp()
    hi = datetime(year + month // 12, month % 12 + 1, 1).astimezone().timestamp()
    return {"year": year, "month": month,
            "sessions": sorted_sessions(lambda s: lo <= s["start_time"] < hi)}

def stats(q, body):
    now = time.time()
    out = {}
    for days in (30, 90, 210):
        window_start, seconds = now - days * 86400, {}
        for s in STATE["sessions"].values():
            end = s["end_time"] if s["end_time"] is not None else now
            overlap = min(end, now) - max(s["start_time"], window_start)
            if overlap > 0:
                seconds[s["user"]] = seconds.get(s["user"], 0) + overlap
        by_user = {user: int(sec // 60) for user, sec in sorted(seconds.items())}
        out[f"d{days}"] = {"total_min": sum(by_user.values()), "by_user": by_user}
    return out

def events(q, body):
    found = STATE["events"]
    if "since_ms" in q:
        since = int_param(q, "since_ms")
        found = [e for e in found if e["ts_ms"] > since]
    if "limit" in q:
        limit = int_param(q, "limit")
        found = found[-limit:] if limit > 0 else []
    return {"events": list(found)}

# ---------------------------------------------------------------- location & zones

def distance_m(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * EARTH_RADIUS_M * math.asin(math.sqrt(min(1.0, a)))

def inside(zone, fix):
    return distance_m(zone["lat"], zone["lon"], fix["lat"], fix["lon"]) <= zone["radius_m"]

def store_fix(lat, lon, accuracy_m=None, user=None, source="app", note=None):
    """Store a fix and append enter/exit events for active zones (shared by API and /pin)."""
    prev, ts = STATE["fix"], now_ms()
    fix = {"lat": lat, "lon": lon, "accuracy_m": accuracy_m, "user": user,
           "source": source, "note": note, "ts_ms": ts}
    if prev is not None:
        for zone in STATE["zones"]:
            was_in, is_in = inside(zone, prev), inside(zone, fix)
            if zone["active"] and was_in != is_in:
                STATE["zone_events"].append({"ts_ms": ts, "type": "enter" if is_in else "exit",
                                             "zone": zone["name"], "zone_id": zone["id"]})
    STATE["fix"] = fix
    return fix

def post_location(q, body):
    body = need_body(body)
    lat = number(body.get("lat"), "lat", -90, 90)
    lon = number(body.get("lon"), "lon", -180, 180)
    acc = body.get("accuracy_m")
    acc = None if acc is None else number(acc, "accuracy_m", 0)
    user, note = text_field(body, "user"), text_field(body, "note")
    source = text_field(body, "source") or "app"
    return {"ok": True, "location": dict(store_fix(lat, lon, acc, user, source, note))}

def last_location(q, body):
    fix = STATE["fix"]
    return {"location": dict(fix) if fix else None}

def zone_list(q, body):
    fix = STATE["fix"]
    return {"zones": [dict(z, inside=inside(z, fix) if fix else None) for z in STATE["zones"]]}

def zone_events(q, body):
    limit = max(0, int_param(q, "limit", 20))
    found = STATE["zone_events"]
    if "since_ms" in q:
        since = int_param(q, "since_ms")
        found = [e for e in found if e["ts_ms"] > since][:limit]
    else:
        found = found[-limit:] if limit else []
    return {"events": list(found)}

def load_zones(path):
    with open(path, encoding="utf-8") as f:
        raw = json.load(f)
    zones = []
    for i, z in enumerate(raw, 1):
        zones.append({"id": int(z.get("id", i)), "name": str(z.get("name", f"Zone {i}")),
                      "lat": float(z["lat"]), "lon": float(z["lon"]),
                      "radius_m": z.get("radius_m", 100), "active": bool(z.get("active", True))})
    return zones

# ---------------------------------------------------------------- trackers

def tracker_list():
    return [dict(t) for _, t in sorted(STATE["trackers"].items())]

def get_tracker(tid):
    if tid not in STATE["trackers"]:
        raise ApiError(404, "unknown tracker")
    return STATE["trackers"][tid]

def trackers_get(q, body):
    return {"trackers": tracker_list()}

def tracker_create(q, body):
    body = need_body(body)
    name = required_name(body.get("name"), "name")
    identifier, kind = text_field(body, "identifier"), text_field(body, "kind")
    tid = STATE["next_tracker"]
    STATE["next_tracker"] += 1
    # The first tracker (none active yet) becomes the active one.
    active = not any(t["is_active"] for t in STATE["trackers"].values())
    t = {"id": tid, "name": name, "identifier": identifier, "kind": kind, "is_active": active}
    STATE["trackers"][tid] = t
    return {"ok": True, "tracker": dict(t), "trackers": tracker_list()}

def tracker_edit(q, body, tid):
    t = get_tracker(tid)
    body = need_body(body)
    changes = {}
    if "name" in body:
        changes["name"] = required_name(body["name"], "name")
    for key in ("identifier", "kind"):
        if key in body:
            changes[key] = text_field(body, key)
    if "is_active" in body:
        if not isinstance(body["is_active"], bool):
            raise ApiError(400, "is_active must be true or false")
        changes["is_active"] = body["is_active"]
    if changes.get("is_active"):
        for other in STATE["trackers"].values():
            other["is_active"] = False
    t.update(changes)
    return {"ok": True, "tracker": dict(t), "trackers": tracker_list()}

def tracker_delete(q, body, tid):
    get_tracker(tid)
    del STATE["trackers"][tid]
    return {"ok": True, "trackers": tracker_list()}

ROUTES = [(method, re.compile(pattern), fn) for method, pattern, fn in [
    ("POST", r"/api/session/start", session_start),
    ("POST", r"/api/session/end", session_end),
    ("POST", r"/api/session/undo", session_undo),
    ("POST", r"/api/session", session_manual),
    ("PUT", r"/api/session/(\d+)", session_edit),
    ("DELETE", r"/api/session/(\d+)", session_delete),
    ("GET", r"/api/sessions", sessions_range),
    ("GET", r"/api/driver/now", driver_now),
    ("GET", r"/api/calendar", calendar),
    ("GET", r"/api/stats", stats),
    ("GET", r"/api/events", events),
    ("POST", r"/api/location", post_location),
    ("GET", r"/api/location/last", last_location),
    ("GET", r"/api/zones", zone_list),
    ("GET", r"/api/zones/events", zone_events),
    ("GET", r"/api/trackers", trackers_get),
    ("POST", r"/api/trackers", tracker_create),
    ("PUT", r"/api/trackers/(\d+)", tracker_edit),
    ("DELETE", r"/api/trackers/(\d+)", tracker_delete),
]]

# ---------------------------------------------------------------- HTML pages (German)

def page(title, content):
    return (f'<!DOCTYPE html><html lang="de"><head><meta charset="utf-8">'
            f'<meta name="viewport" content="width=device-width, initial-scale=1">'
            f'<title>{html.escape(title)}</title><style>body{{font-family:sans-serif;margin:1em;'
            f'max-width:40em}}td,th{{padding:.3em .6em;text-align:left}}label{{display:block;'
            f'margin:.4em 0}}.err{{color:#b00}}</style></head><body><h1>{html.escape(title)}</h1>'
            f'{content}<p><a href="/">Zur App</a></p></body></html>')

def age_text(seconds):
    seconds = max(0, int(seconds))
    for unit, name in ((86400, "Tag(en)"), (3600, "Std."), (60, "Min.")):
        if seconds >= unit:
            return f"vor {seconds // unit} {name}"
    return f"vor {seconds} Sek."

def pin_page(key, error=None):
    fix, esc = STATE["fix"], html.escape
    parts = [f'<p class="err">{esc(error)}</p>'] if error else []
    if fix:
        when = datetime.fromtimestamp(fix["ts_ms"] / 1000).strftime("%d.%m.%Y %H:%M:%S")
        parts.append(f'<p>Letzter Standort: {fix["lat"]:.6f}, {fix["lon"]:.6f}<br>'
                     f'{esc(age_text(time.time() - fix["ts_ms"] / 1000))} ({esc(when)})<br>'
                     f'Quelle: {esc(str(fix["source"]))}'
                     + (f'<br>Notiz: {esc(fix["note"])}' if fix["note"] else "") + "</p>")
    else:
        parts.append("<p>Noch kein Standort</p>")
    lat, lon = (esc(str(fix["lat"])), esc(str(fix["lon"]))) if fix else ("", "")
    parts.append(f'<form method="post" action="/pin?key={esc(quote(key, safe=""))}">'
                 f'<label>Breite (lat) <input type="number" step="any" name="lat" value="{lat}" required></label>'
                 f'<label>Länge (lon) <input type="number" step="any" name="lon" value="{lon}" required></label>'
                 f'<label>Notiz <input type="text" name="note"></label>'
                 f'<button type="submit">Speichern</button></form>')
    return page("Standort setzen", "".join(parts))

def zones_page():
    fix, esc = STATE["fix"], html.escape
    rows = []
    for z in STATE["zones"]:
        status = "unbekannt" if not fix else ("drinnen" if inside(z, fix) else "draußen")
        rows.append(f'<tr><td>{esc(z["name"])}</td><td>{esc(str(z["radius_m"]))} m</td>'
                    f'<td>{"ja" if z["active"] else "nein"}</td><td>{status}</td></tr>')
    if not rows:
        return page("Zonen", "<p>Keine Zonen definiert.</p>")
    return page("Zonen", "<table><tr><th>Name</th><th>Radius</th><th>Aktiv</th><th>Status</th></tr>"
                + "".join(rows) + "</table>")

def model_page():
    return page("3D-Modell", "<p>In diesem Ersatz-Server ist kein 3D-Modell verfügbar.</p>")

def root_page():
    return page("Buggy-Server", "<p>Lokaler Ersatz-Server für das Buggy-Tracking.</p>")

def parse_form_fix(raw):
    form = {k: v[0] for k, v in parse_qs(raw.decode("utf-8", "replace")).items()}
    try:
        lat, lon = float(form.get("lat", "")), float(form.get("lon", ""))
    except ValueError:
        return None
    if not (math.isfinite(lat) and math.isfinite(lon) and -90 <= lat <= 90 and -180 <= lon <= 180):
        return None
    return lat, lon, (form.get("note") or "").strip() or None

# ---------------------------------------------------------------- HTTP plumbing

class Handler(BaseHTTPRequestHandler):
    server_version = "buggy_server/1.0"

    def log_message(self, fmt, *args):  # quiet: no request logging
        pass

    def handle_method(self):
        self.dispatch(self.command)

    do_GET = do_POST = do_PUT = do_DELETE = handle_method

    def read_raw(self):
        try:
            length = int(self.headers.get("Content-Length") or 0)
        except ValueError:
            length = 0
        return self.rfile.read(length) if length > 0 else b""

    def send(self, status, data, ctype, extra=None):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for name, value in (extra or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, obj):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"),
                  "application/json; charset=utf-8")

    def send_html(self, status, text):
        self.send(status, text.encode("utf-8"), "text/html; charset=utf-8")

    def dispatch(self, method):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        raw = self.read_raw()
        if path in ("/", "/pin", "/zones", "/model"):
            return self.dispatch_html(method, path, q, raw)
        try:
            if self.headers.get("X-API-Key") != API_KEY:
                raise ApiError(401, "unauthorized")
            for route_method, pattern, fn in ROUTES:
                match = pattern.fullmatch(path)
                if match and route_method == method:
                    break
            else:
                raise ApiError(404, "not found")
            try:
                body = json.loads(raw.decode("utf-8")) if raw.strip() else None
            except (ValueError, UnicodeDecodeError):
                raise ApiError(400, "invalid JSON") from None
            with LOCK:
                result = fn(q, body, *(int(g) for g in match.groups()))
            self.send_json(200, result)
        except ApiError as e:
            self.send_json(e.status, {"error": e.message})
        except Exception as e:  # keep the server alive on bugs
            self.send_json(500, {"error": f"internal error: {e}"})

    def dispatch_html(self, method, path, q, raw):
        if path == "/":
            return self.send_html(200, root_page())
        key = q.get("key") or self.headers.get("X-API-Key")
        if key != API_KEY:
            return self.send(401, b"unauthorized", "text/plain; charset=utf-8")
        with LOCK:
            if path == "/pin" and method == "POST":
                fix = parse_form_fix(raw)
                if fix is None:
                    return self.send_html(400, pin_page(key, "Ungültige Koordinaten."))
                store_fix(fix[0], fix[1], source="pin", note=fix[2])
                return self.send(303, b"", "text/plain; charset=utf-8",
                                 {"Location": "/pin?key=" + quote(key, safe="")})
            if method != "GET":
                return self.send(404, b"not found", "text/plain; charset=utf-8")
            text = {"/pin": lambda: pin_page(key), "/zones": zones_page, "/model": model_page}[path]()
        self.send_html(200, text)

def main():
    global API_KEY
    parser = argparse.ArgumentParser(description="In-memory stand-in for the buggy tracker backend.")
    parser.add_argument("--port", type=int, default=8098)
    parser.add_argument("--key", default="demo", help="expected X-API-Key (or ?key= for pages)")
    parser.add_argument("--zones", help="JSON file with a list of zones (optional)")
    args = parser.parse_args()
    API_KEY = args.key
    if args.zones:
        STATE["zones"] = load_zones(args.zones)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"buggy_server listening on http://127.0.0.1:{args.port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()

if __name__ == "__main__":
    main()
