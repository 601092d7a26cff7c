#!/usr/bin/env python3
"""Stand-in for the ingest server that 12V uploads to: a small working replacement, serving only
what net/Uploader.kt and data/Collector.kt call.

POST <base>/api/ingest     body {"samples": [...]}, header "Authorization: Bearer <token>":
                           401 on a missing or wrong token, 400 on a body that is not JSON or has
                           no "samples" array; otherwise every sample is appended, one JSON line
                           each, to the samples file, and the answer is 200 {"accepted": n}.
POST <base>/api/heartbeat  the same token check; the body is appended to the heartbeats file.

Listens on 127.0.0.1 at the given port and prints each request's path, answer and sample count.
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--token", required=True)
    parser.add_argument("--samples", default="ingest-samples.jsonl")
    parser.add_argument("--heartbeats", default="ingest-heartbeats.jsonl")
    args = parser.parse_args()

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            if self.headers.get("Authorization") != "Bearer " + args.token:
                return self.answer(401, {"error": "missing or wrong ingest token"})
            if self.path.endswith("/api/heartbeat"):
                with open(args.heartbeats, "a", encoding="utf-8") as out:
                    out.write(body.decode("utf-8").replace("\n", " ") + "\n")
                return self.answer(200, {"ok": True})
            if not self.path.endswith("/api/ingest"):
                return self.answer(404, {"error": "no such endpoint"})
            try:
                samples = json.loads(body)["samples"]
                if not isinstance(samples, list):
                    raise ValueError
            except (ValueError, KeyError, TypeError):
                return self.answer(400, {"error": "body must be JSON with a samples array"})
            with open(args.samples, "a", encoding="utf-8") as out:
                for sample in samples:
                    out.write(json.dumps(sample) + "\n")
            self.answer(200, {"accepted": len(samples)}, len(samples))

        def answer(self, code, payload, count=0):
            data = json.dumps(payload).encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
            print(f"ingest stub: {self.path} -> {code}, {count} samples", flush=True)

        def log_message(self, *_):
            pass

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"ingest stub: listening on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
