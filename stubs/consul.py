#!/usr/bin/env python3
"""Stand-in for a Consul agent on localhost:8500: in-memory key/value, service and leader calls."""
import base64
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

kv, services, index = {}, {}, [1]


class Agent(BaseHTTPRequestHandler):
    def answer(self, code, body=None, at=None):
        self.send_response(code)
        self.send_header('X-Consul-Index', str(at or index[0]))
        self.end_headers()
        self.wfile.write(json.dumps(body).encode())

    def do_GET(self):
        path, _, query = unquote(self.path).partition('?')
        if path.startswith('/v1/kv/'):
            key, recurse = path[7:], 'recurse' in query
            found = [{'Key': k, 'Value': base64.b64encode(v).decode(), 'ModifyIndex': i}
                     for k, (v, i) in sorted(kv.items()) if k == key or recurse and k.startswith(key)]
            self.answer(200 if found else 404, found or None, max((f['ModifyIndex'] for f in found), default=0))
        elif path == '/v1/catalog/services':
            self.answer(200, {s['Name']: s.get('Tags', []) for s in services.values()})
        elif path == '/v1/status/leader':
            self.answer(200, '%s:%d' % self.server.server_address)
        else:
            self.answer(404)

    def do_PUT(self):
        path = unquote(self.path).partition('?')[0]
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if path.startswith('/v1/kv/'):
            index[0] += 1
            kv[path[7:]] = body, index[0]
        elif path == '/v1/agent/service/register':
            service = json.loads(body)
            services[service['ID']] = service
        elif path.startswith('/v1/agent/service/deregister/'):
            services.pop(path[29:], None)
        else:
            return self.answer(404)
        self.answer(200, True)


ThreadingHTTPServer(('localhost', 8500), Agent).serve_forever()
