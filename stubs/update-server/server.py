#!/usr/bin/env python3
"""Stand-in for the unreachable update server https://updates.example (not part of the app).

Serves /downloads/android-release.json (query string ignored) and the APK it names, over HTTPS on
127.0.0.1:443. The manifest is computed from the given APK with `aapt dump badging`.
Usage: python3 server.py <apk> [notes]   (run setup.sh first; port 443 needs root)
"""
import hashlib, http.server, json, os, re, ssl, subprocess, sys, urllib.parse

apk = sys.argv[1]
out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "out")
badging = subprocess.run(["aapt", "dump", "badging", apk], capture_output=True, text=True, check=True).stdout
field = lambda name: re.search(r"^package: .*?\b%s='([^']*)'" % name, badging, re.M).group(1)
with open(apk, "rb") as f:
    data = f.read()
name = urllib.parse.quote(os.path.basename(apk))
manifest = json.dumps({
    "package": field("name"),
    "versionCode": int(field("versionCode")),
    "version": field("versionName"),
    "notes": sys.argv[2] if len(sys.argv) > 2 else "修复问题并改善使用体验。",
    "bytes": len(data),
    "sha256": hashlib.sha256(data).hexdigest(),
    "downloadUrl": "https://updates.example/downloads/" + name,
}, ensure_ascii=False, indent=2).encode()
files = {"/downloads/android-release.json": (manifest, "application/json; charset=utf-8"),
         "/downloads/" + name: (data, "application/vnd.android.package-archive")}


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        entry = files.get(self.path.split("?")[0])
        body, kind = entry or (b"not found\n", "text/plain")
        self.send_response(200 if entry else 404)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(out, "server.crt"), os.path.join(out, "server.key"))
server.socket = context.wrap_socket(server.socket, server_side=True)
print(manifest.decode(), flush=True)
print("serving https://updates.example/downloads/ on 127.0.0.1:443", flush=True)
server.serve_forever()
