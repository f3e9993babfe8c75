#!/usr/bin/env python3
"""Stand-in for engage-pro-proxy, the sign-in service behind the gateway (not the real service).

Checks users and the OAuth client from engage_pro_proxy_users.json beside it, issues and refreshes
tokens it remembers, serves a small Swagger description per service and echoes any other request.
Usage: python3 stubs/engage_pro_proxy.py [port]   (default 8090, the port application.yml names)
"""
import base64
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'engage_pro_proxy_users.json')) as f:
    DATA = json.load(f)
USERS = {u['username']: u for u in DATA['users']}
REFRESH_TOKENS = {}  # refresh token -> authorities


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get('Content-Length') or 0)
        return json.loads(self.rfile.read(length) or b'null')

    def client_ok(self):
        client = DATA['client']
        expected = base64.b64encode(f"{client['id']}:{client['secret']}".encode()).decode()
        return self.headers.get('Authorization') == 'Basic ' + expected

    def issue(self, authorities, refresh_token=None):
        refresh_token = refresh_token or secrets.token_hex(16)
        REFRESH_TOKENS[refresh_token] = authorities
        return {'access_token': secrets.token_hex(16), 'token_type': 'bearer', 'refresh_token': refresh_token,
                'expires_in': 43199, 'scope': 'read write', 'authorities': authorities}

    def token(self, query):
        if not self.client_ok():
            return self.answer(401, {'error': 'unauthorized', 'error_description': 'Bad client credentials'})
        grant = query.get('grant_type')
        if grant == 'password':
            user = USERS.get(query.get('username'))
            if not user or user['password'] != query.get('password'):
                return self.answer(400, {'error': 'invalid_grant', 'error_description': 'Bad credentials'})
            return self.answer(200, self.issue([user['role']]))
        if grant == 'refresh_token' and query.get('refresh_token') in REFRESH_TOKENS:
            refresh_token = query['refresh_token']
            return self.answer(200, self.issue(REFRESH_TOKENS[refresh_token], refresh_token))
        self.answer(401, {'error': 'invalid_token', 'error_description': 'Invalid refresh token'})

    def handle_any(self):
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        if self.command == 'POST' and url.path == '/login/crm':
            body = self.body() or {}
            user = USERS.get(body.get('username'))
            return self.answer(200, bool(user) and user['password'] == body.get('password'))
        if self.command == 'POST' and url.path == '/oauth/token':
            return self.token(query)
        if self.command == 'GET' and url.path.startswith('/api-docs/'):
            service_id = url.path[len('/api-docs/'):]
            return self.answer(200, {'swagger': '2.0', 'info': {'title': service_id, 'version': '1.0'},
                                     'basePath': '/', 'paths': {}})
        self.answer(200, {'method': self.command, 'path': self.path,
                          'headers': {k.lower(): v for k, v in self.headers.items()}})

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = handle_any


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    ThreadingHTTPServer(('localhost', port), Handler).serve_forever()
