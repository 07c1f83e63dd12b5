#!/usr/bin/env python3
"""Stands in for the bot's HTTP server: serves the two endpoints that BotNotificationService polls.

Usage: notification_server.py PORT EVENTS_FILE

EVENTS_FILE is a JSON array of events ({"id", "title", "body", "event_type"}); it is read again on every
request, so events added to it while the app runs are served.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        with open(self.server.events_file, encoding="utf-8") as f:
            events = json.load(f)
        if url.path == "/api/notifications/latest":
            answer = {"latest_id": max((e["id"] for e in events), default=0)}
        elif url.path == "/api/notifications/events":
            since_id = int(query.get("since_id", ["0"])[0])
            limit = int(query.get("limit", ["50"])[0])
            answer = sorted((e for e in events if e["id"] > since_id), key=lambda e: e["id"])[:limit]
        else:
            self.send_error(404)
            return
        body = json.dumps(answer).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.events_file = sys.argv[2]
    print(f"Serving {sys.argv[2]} on http://127.0.0.1:{sys.argv[1]}", flush=True)
    server.serve_forever()
