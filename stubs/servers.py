#!/usr/bin/env python3
"""Stand-in for the servers the app talks to, which can't be had here: the control panel
(client-credentials token, installation lookup from installations.json beside this file) and each
organisation's installation (features, push token, OAuth sign-in and web session), the latter
under https://127.0.0.1:PORT/<group code>/. Serves https on 127.0.0.1 only, with a certificate for
127.0.0.1 that it makes in WORK_DIR (cert.pem). The sign-in page approves at once.

Usage: servers.py WORK_DIR CLIENT_ID CLIENT_SECRET
Prints "port N" once ready, then a line for each request and each stored push token; stops
when its standard input closes."""
import json
import os
import secrets
import ssl
import subprocess
import sys
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

work, client_id, client_secret = sys.argv[1:4]
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'installations.json')) as f:
    installations = json.load(f)
control_panel_tokens, access_tokens, refresh_tokens = set(), set(), set()
authorization_codes, device_ids = {}, {}


def new_token(tokens):
    token = secrets.token_hex(16)
    tokens.add(token)
    return token


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        print(format % args, flush=True)

    def reply(self, status, body, content_type='application/json', location=None):
        data = (json.dumps(body) if content_type == 'application/json' else body).encode()
        self.send_response(status)
        if location:
            self.send_header('Location', location)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def bearer(self, tokens):
        authorization = self.headers.get('Authorization', '')
        return authorization.startswith('Bearer ') and authorization[len('Bearer '):] in tokens

    def do_GET(self):
        self.route({})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
        if self.headers.get('Content-Type', '').startswith('application/json'):
            self.route(json.loads(body))
        else:
            self.route(dict(urllib.parse.parse_qsl(body)))

    def route(self, body):
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        path = url.path.strip('/')
        if path == 'oauth/v2/token':
            return self.control_panel_token(query)
        if path.startswith('1.0/installations/'):
            return self.installation_lookup(path[len('1.0/installations/'):])
        code, _, endpoint = path.partition('/')
        if not any(i['code'] == code for i in installations):
            return self.reply(404, {'error': 'not_found'})
        if endpoint == 'features/mobile_application.json':
            return self.reply(200, {'notifications': {'enabled': True}})
        if endpoint == 'api/account/notification/push_token' and self.command == 'POST':
            return self.push_token(body)
        if endpoint == 'oauth2/v1/authorize':
            return self.authorize(query)
        if endpoint == 'oauth2/v1/access_token' and self.command == 'POST':
            return self.access_token(body)
        if endpoint == 'oauth2/v1/web_session':
            if not self.bearer(access_tokens):
                return self.reply(401, {'error': 'invalid_token'})
            return self.reply(200, '<html><body><h1>%s platform</h1></body></html>' % code, 'text/html')
        self.reply(404, {'error': 'not_found'})

    def control_panel_token(self, query):
        if (query.get('grant_type'), query.get('client_id'), query.get('client_secret')) != \
                ('client_credentials', client_id, client_secret):
            return self.reply(401, {'error': 'invalid_client'})
        self.reply(200, {'access_token': new_token(control_panel_tokens), 'token_type': 'bearer',
                         'expires_in': 3600})

    def installation_lookup(self, code_or_domain):
        if not self.bearer(control_panel_tokens):
            return self.reply(401, {'error': 'invalid_token'})
        for installation in installations:
            if code_or_domain in (installation['code'], installation['domain']):
                url = 'https://127.0.0.1:%d/%s/' % (self.server.server_port, installation['code'])
                return self.reply(200, {'entity': {'code': installation['code'], 'url': url}})
        self.reply(404, {'error': 'not_found'})

    def push_token(self, body):
        if not self.bearer(access_tokens):
            return self.reply(401, {'error': 'invalid_token'})
        device_id = (body.get('device') or {}).get('id') or secrets.token_hex(8)
        device_ids[body['token']] = device_id
        print('push token stored: %s for device %s' % (body['token'], device_id), flush=True)
        self.reply(200, {'token': body['token'], 'token_type': body.get('token_type'),
                         'device': {'id': device_id}})

    def authorize(self, query):
        code = secrets.token_hex(8)
        authorization_codes[code] = query.get('redirect_uri')
        redirect = query['redirect_uri'] + '?' + urllib.parse.urlencode({'code': code, 'state': query.get('state', '')})
        self.reply(302, '', 'text/plain', location=redirect)

    def access_token(self, body):
        grant = body.get('grant_type')
        if grant == 'authorization_code':
            redirect_uri = authorization_codes.pop(body.get('code'), None)
            valid = redirect_uri is not None and redirect_uri == body.get('redirect_uri')
        elif grant == 'refresh_token':
            valid = body.get('refresh_token') in refresh_tokens
        else:
            return self.reply(400, {'error': 'unsupported_grant_type'})
        if not valid:
            return self.reply(400, {'error': 'invalid_grant'})
        self.reply(200, {'access_token': new_token(access_tokens), 'token_type': 'Bearer', 'expires_in': 3600,
                         'refresh_token': new_token(refresh_tokens)})


cert, key = os.path.join(work, 'cert.pem'), os.path.join(work, 'key.pem')
subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '2', '-subj', '/CN=127.0.0.1',
                '-addext', 'subjectAltName=IP:127.0.0.1', '-keyout', key, '-out', cert],
               check=True, capture_output=True)
server = ThreadingHTTPServer(('127.0.0.1', 0), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
print('port %d' % server.server_port, flush=True)
# Stops by itself when whoever started it closes its standard input or ends.
threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()
server.serve_forever()
