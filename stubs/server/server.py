#!/usr/bin/env python3
"""Stand-in for the app's web service and the outside servers it calls (run on this machine).

python3 stubs/server/server.py --workdir DIR
copies stubs/server/data to DIR/data (a fresh state each start), makes a self-signed certificate for the hosts that
the app names, DIR/truststore.p12 (password changeit) for the JVM, DIR/hosts (for -Djdk.net.hosts.file) pointing
those hosts at this machine (--bind, a loopback address, 127.0.0.1 by default), then listens on 443 (TLS) and 80 and prints READY. ws.shop.example goes to
webservice.py (the app's web service), except its payment page; every other request goes to outside.py.
While DIR/offline exists (the host's device is offline), every connection is cut unanswered.
"""
import argparse
import http.server
import os
import shutil
import socketserver
import ssl
import subprocess
import sys
import threading
import traceback
import urllib.parse

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
import outside  # noqa: E402
import webservice  # noqa: E402

HOSTS = ["ws.shop.example", "static.example", "logs.example", "api.cedemo.com", "ws.colissimo.fr",
         "www.shop.example", "www.boutique.example", "www.store.example", "3vum.adj.st", "ws.retailer.example"]
LOCK = threading.Lock()
OFFLINE = None  # WORKDIR/offline: while this file exists, the device is offline and every connection is cut


class Request:
    def __init__(self, handler, data_dir):
        parts = urllib.parse.urlsplit(handler.path)
        self.method = handler.command
        self.host = (handler.headers.get("Host") or "").split(":")[0].lower()
        self.path = parts.path
        self.raw_query = parts.query
        self.query = dict(urllib.parse.parse_qsl(parts.query, keep_blank_values=True))
        self.headers = {k.lower(): v for k, v in handler.headers.items()}
        length = int(self.headers.get("content-length") or 0)
        self.body = handler.rfile.read(length) if length else b""
        self.form = {}
        if "x-www-form-urlencoded" in self.headers.get("content-type", ""):
            self.form = dict(urllib.parse.parse_qsl(self.body.decode("utf-8", "replace"), keep_blank_values=True))
        self.data_dir = data_dir


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    data_dir = None

    def answer(self):
        if os.path.exists(OFFLINE):
            # the device is offline (the host's `offline`): no answer to any request, the connection is cut
            self.close_connection = True
            return
        req = Request(self, self.data_dir)
        try:
            with LOCK:
                module = webservice if req.host == "ws.shop.example" and not req.path.startswith("/remote/payment") \
                    else outside
                result = module.handle(req)
        except Exception:
            traceback.print_exc()
            result = (500, "text/plain", b"server error")
        if result is None:
            result = (404, "text/plain", b"not found")
        status, ctype, body = result[:3]
        headers = result[3] if len(result) > 3 else {}
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    do_GET = do_POST = do_HEAD = answer

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-") if hasattr(self, "headers") else "-", fmt % args))


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
    daemon_threads = True
    allow_reuse_address = True


def make_certificate(workdir, address):
    cert, key, store = (os.path.join(workdir, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    san = ",".join("DNS:" + h for h in HOSTS)
    names = os.path.join(workdir, "cert.names")
    if not os.path.exists(store) or not os.path.exists(names) or open(names).read() != san:
        for old in (store, names):
            if os.path.exists(old):
                os.remove(old)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=ws.shop.example", "-addext", "subjectAltName=" + san,
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
        with open(names, "w") as f:
            f.write(san)
    with open(os.path.join(workdir, "hosts"), "w") as f:
        for h in HOSTS:
            f.write("%s %s\n" % (address, h))
    return cert, key


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--workdir", required=True)
    parser.add_argument("--https-port", type=int, default=443)
    parser.add_argument("--http-port", type=int, default=80)
    parser.add_argument("--bind", default="127.0.0.1", help="loopback address the hosts file points at")
    args = parser.parse_args()
    os.makedirs(args.workdir, exist_ok=True)
    data_dir = os.path.join(args.workdir, "data")
    global OFFLINE
    OFFLINE = os.path.join(args.workdir, "offline")
    if os.path.exists(OFFLINE):
        os.remove(OFFLINE)
    shutil.rmtree(data_dir, ignore_errors=True)
    shutil.copytree(os.path.join(HERE, "data"), data_dir)
    Handler.data_dir = data_dir
    cert, key = make_certificate(args.workdir, args.bind)
    https = Server((args.bind, args.https_port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    https.socket = context.wrap_socket(https.socket, server_side=True)
    plain = Server((args.bind, args.http_port), Handler)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    print("READY", flush=True)
    https.serve_forever()


if __name__ == "__main__":
    main()
