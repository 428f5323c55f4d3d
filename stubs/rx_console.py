#!/usr/bin/env python3
"""Stand-in for the Rx console: the REST server that holds each site's PDMP (url, user, password) and settings.

GET /api/sites/<siteCode>/pdmp with the X-API-KEY header answers that site's entry of the data file as JSON;
a wrong api key is refused (401), an unknown site is 404. The data file is read on each request, so a test may
change it while the server runs.

usage: rx_console.py PORT DATA_FILE
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA_FILE = sys.argv[2]


class ConsoleHandler(BaseHTTPRequestHandler):

    def do_GET(self):
        with open(DATA_FILE) as f:
            data = json.load(f)
        match = re.fullmatch(r"/api/sites/([^/]+)/pdmp", self.path)
        if self.headers.get("X-API-KEY") != data["apiKey"]:
            return self.answer(401, {"error": "invalid api key"})
        if not match or match.group(1) not in data["sites"]:
            return self.answer(404, {"error": "unknown site"})
        self.answer(200, data["sites"][match.group(1)])

    def answer(self, code, body):
        payload = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1])), ConsoleHandler).serve_forever()
