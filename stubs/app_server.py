#!/usr/bin/env python3
"""Stand-in for the API server https://app.example (no such server exists here).

Serves what the app asks of it: widget tokens for a web session cookie, the widget summary for a
token, the self-update check and the APK it offers. Everything is computed from users.json,
release.json and the APK file at request time. `--prepare` makes, under target/stub/, the
server's own certificate for app.example, a trust store holding it and a hosts file mapping
app.example and webapp.example to 127.0.0.1 (for the JVM's -Djavax.net.ssl.trustStore and
-Djdk.net.hosts.file), and the signed APK of release.json's version; without it the server
listens on 127.0.0.1:443 (STUB_PORT overrides) until stopped.
"""
import datetime
import hashlib
import json
import os
import secrets
import ssl
import subprocess
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "target", "stub")
PACKAGE = "com.evdavan.app"
TEHRAN = datetime.timezone(datetime.timedelta(hours=3, minutes=30))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
tokens = {}  # token -> user uuid


def run(*args):
    subprocess.run(args, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def apk_path():
    return os.path.join(OUT, "app-%d.apk" % load("release.json")["version_code"])


def prepare():
    os.makedirs(OUT, exist_ok=True)
    cert, key = os.path.join(OUT, "cert.pem"), os.path.join(OUT, "key.pem")
    store = os.path.join(OUT, "truststore.p12")
    if not os.path.exists(cert):
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
            "-subj", "/CN=app.example", "-addext", "subjectAltName=DNS:app.example",
            "-keyout", key, "-out", cert)
        if os.path.exists(store):
            os.remove(store)
    if not os.path.exists(store):
        run("keytool", "-importcert", "-noprompt", "-alias", "app.example", "-file", cert,
            "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit")
    with open(os.path.join(OUT, "hosts"), "w") as f:
        f.write("127.0.0.1 app.example webapp.example\n")
    release = load("release.json")
    if not os.path.exists(apk_path()):
        # A manifest-only APK of the release's version, signed with a key of its own
        manifest = os.path.join(OUT, "AndroidManifest.xml")
        with open(manifest, "w") as f:
            f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" '
                    'package="%s" android:versionCode="%d" android:versionName="%s" />\n'
                    % (PACKAGE, release["version_code"], release["version_name"]))
        keystore = os.path.join(OUT, "release.p12")
        if not os.path.exists(keystore):
            run("keytool", "-genkeypair", "-alias", "release", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Dadras Release", "-validity", "365", "-storetype", "PKCS12",
                "-keystore", keystore, "-storepass", "changeit")
        run("aapt", "package", "-f", "-M", manifest, "-I", FRAMEWORK, "-F", apk_path())
        run("jarsigner", "-keystore", keystore, "-storepass", "changeit", apk_path(), "release")


def iso(moment):
    return moment.astimezone(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def persian(text):
    return "".join(chr(0x6F0 + ord(c) - 48) if c.isdigit() else c for c in str(text))


def summary(user):
    now = datetime.datetime.now(datetime.timezone.utc)
    items = []
    for d in user["deadlines"]:
        due = now + datetime.timedelta(hours=d["due_in_hours"])
        # Only what is still ahead, up to a month
        if not now <= due <= now + datetime.timedelta(days=30):
            continue
        local = due.astimezone(TEHRAN)
        items.append({"due_at": iso(due), "title": d["title"], "short": d["short"], "kind": d["kind"],
                      "date_label": persian(local.strftime("%m/%d")), "time_label": persian(local.strftime("%H:%M")),
                      "case_short": d.get("case_short"), "scope": d["scope"], "case_id": d.get("case_id")})
    items.sort(key=lambda item: item["due_at"])
    week = sum(1 for item in items if item["due_at"] <= iso(now + datetime.timedelta(days=7)))
    threads = sorted(({"id": t["id"], "title": t["title"], "short": t["short"], "preview": t["preview"],
                       "updated_at": iso(now - datetime.timedelta(minutes=t["updated_minutes_ago"]))}
                      for t in user["threads"]), key=lambda t: t["updated_at"], reverse=True)
    q = user["quota"]
    left = max(0, q["messages_per_month"] - q["messages_used"])
    quota = {"unlimited": q["unlimited"], "plan_name": q["plan_name"], "credit_toman": q["credit_toman"],
             "percent_left": None if q["unlimited"] else round(100 * left / q["messages_per_month"]),
             "approx_messages_left": None if q["unlimited"] else left,
             "resets_at": iso(now + datetime.timedelta(days=q["resets_in_days"]))}
    return {"deadlines": {"week": week, "items": items}, "threads": threads, "quota": quota}


def update_check(query):
    release = load("release.json")
    if query.get("package") != [PACKAGE]:
        return 404, {"error": "unknown package"}
    answer = {"suspended": release["suspended"], "notes": release["notes"]}
    code = int((query.get("code") or ["0"])[0])
    if release["version_code"] > code and os.path.exists(apk_path()):
        with open(apk_path(), "rb") as f:
            digest = hashlib.sha256(f.read()).hexdigest()
        answer["latest"] = {"version_code": release["version_code"], "version_name": release["version_name"],
                            "url": "/apk/" + os.path.basename(apk_path()), "sha256": digest}
    return 200, answer


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path != "/api/app-widgets/token":
            return self.send(404, {"error": "not found"})
        cookies = [c.strip() for c in (self.headers.get("Cookie") or "").split(";")]
        for user in load("users.json")["users"]:
            if user["session"] in cookies:
                token = secrets.token_urlsafe(24)
                tokens[token] = user["uuid"]
                return self.send(200, {"token": token, "owner": user["uuid"]})
        self.send(401, {"error": "no session"})

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        if url.path == "/api/app-widgets/summary":
            owner = tokens.get((self.headers.get("Authorization") or "").replace("Bearer ", "", 1))
            user = next((u for u in load("users.json")["users"] if u["uuid"] == owner), None)
            return self.send(200, summary(user)) if user else self.send(401, {"error": "bad token"})
        if url.path == "/api/app-update":
            return self.send(*update_check(urllib.parse.parse_qs(url.query)))
        if url.path == "/apk/" + os.path.basename(apk_path()) and os.path.exists(apk_path()):
            with open(apk_path(), "rb") as f:
                return self.send(200, f.read(), "application/vnd.android.package-archive")
        self.send(404, {"error": "not found"})

    def log_message(self, *args):
        pass


def main():
    prepare()
    if "--prepare" in sys.argv:
        return
    server = ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("STUB_PORT", "443"))), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(OUT, "cert.pem"), os.path.join(OUT, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("app.example stand-in on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
