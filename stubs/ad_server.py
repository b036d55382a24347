#!/usr/bin/env python3
"""Stand-in for the Elo ad server, for the example and manual runs; it is not the real service.

Answers the SDK's ad request (POST /v1/ads) with one creative built from that request: its title
from the last user message, its render, impression and click URLs pointing back at this server, a
fresh request id and an eCPM. A request without messages gets no ad. Tracking pings (GET /track/...)
and SDK event posts (POST /v1/sdk-events) are accepted. Every request is printed.
Usage: python3 stubs/ad_server.py PORT
"""
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def creative(request, base):
    messages = request.get("messages") or []
    if not messages:
        return None
    users = [m["content"] for m in messages if m.get("role") == "user"] or [messages[-1]["content"]]
    ad_id = "creative-" + uuid.uuid4().hex[:8]
    return {
        "id": ad_id,
        "title": users[-1][:60],
        "description": "Sponsored answer for a %d-message chat" % len(messages),
        "cta_text": "Learn more",
        "click_url": "%s/click/%s" % (base, ad_id),
        "render_url": "%s/track/render/%s" % (base, ad_id),
        "impression_url": "%s/track/impression/%s" % (base, ad_id),
        "presentation": {"cta_variant": "control"},
    }


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body=None):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        print("stand-in got GET %s" % self.path, flush=True)
        self.reply(204 if self.path.startswith(("/track/", "/click/")) else 404)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        print("stand-in got POST %s %s" % (self.path, body), flush=True)
        if self.path == "/v1/ads":
            request = json.loads(body)
            base = "http://" + self.headers["Host"]
            ad = creative(request, base)
            self.reply(200, {"request_id": str(uuid.uuid4()), "ecpm": 2.5 if ad else None, "ad": ad})
        elif self.path == "/v1/sdk-events":
            self.reply(204)
        else:
            self.reply(404)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
