#!/usr/bin/env python3
# Stand-in for the app's outside servers, one HTTPS server on 127.0.0.1:443 picking by Host header:
# market API (widget-api.example: tokens, coins, extra-prices, /logos/*.png), notification server
# (portal.example: fcm-token renewals, events, /images/*.png), web-app gateways (/twa-router), and
# an admin API /__stub/* on every host. Data: data/market.json, data/settings.json, data/img/.
import html, json, os, ssl, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

D = os.path.dirname(os.path.abspath(__file__))
def load(n):
    with open(os.path.join(D, 'data', n), encoding='utf-8') as f: return json.load(f)
M = load('market.json')
TOKENS = {t['token']: t for t in M['tokens']}
RANGES = {'DAY': 24, 'WEEK': 168}
GATEWAYS = {'wallet.example', 'portal.wallet.example', 'staging.wallet.example', 'chat.wallet.example'}
S, LOCK = {}, threading.Lock()
def reset(): S.update(hosts=load('settings.json')['hosts'], events=[], tokens={})
reset()

def samples(code, quote, hours):  # (hours ago, value), oldest first, within the range
    return sorted(((h, v) for h, v in zip(M['hoursAgo'], M['prices'][code][quote]) if h <= hours), reverse=True)

def coins(q):
    hours = RANGES.get(q.get('dataRange', [''])[0])
    if hours is None: return 400, {'error': 'dataRange must be DAY or WEEK'}
    now = int(time.time()) // 3600 * 3600
    out = []
    for code in q.get('coins', [''])[0].split(','):
        if code not in TOKENS or code not in M['prices']: continue
        cur = []
        for quote in M['prices'][code]:
            pts = samples(code, quote, hours)
            first, last = pts[0][1], pts[-1][1]
            cur.append({'currency': quote, 'currentPrice': str(last),
                        'changePercentage': '%.2f' % ((last - first) / first * 100),
                        'chart': [{'x': str((now - h * 3600) * 1000), 'y': str(v)} for h, v in pts]})
        t = TOKENS[code]
        out.append({'token': code, 'name': t['name'], 'icon': t['icon'], 'currencies': cur})
    return 200, {'result': out}

def extra_prices():
    return 200, {'result': {f'{c}/{q}': str(samples(c, q, 0)[-1][1])
                            for c, t in TOKENS.items() if t['isFiat'] for q in M['prices'].get(c, {})}}

def renew_old(b):
    moved = [a for a, t in S['tokens'].items() if t == b['old']]
    for a in moved: S['tokens'][a] = b['new']
    return 200, {'ok': True, 'moved': len(moved)}

def renew_device(b):
    S['tokens'][b.get('androidId') or ''] = b['fcmToken']
    return 200, {'ok': True}

def event(b):
    S['events'].append(b)
    print('event', json.dumps(b, ensure_ascii=False), flush=True)
    return 200, {'ok': True}

def admin_hosts(b):
    S['hosts'].update({h: bool(v) for h, v in b.items()})
    return 200, dict(S['hosts'])

def page(host, path):
    return 200, (f'<!doctype html><title>{host}</title><h1>Wallet web app</h1>'
                 f'<p>served by {host} for {html.escape(path)}</p>').encode(), 'text/html; charset=utf-8'

W, P = 'widget-api.example', 'portal.example'
ROUTES = {
    ('GET', W, '/api/v1/widget/tokens'): lambda b, q: (200, {'result': M['tokens']}),
    ('GET', W, '/api/v1/widget/coins'): lambda b, q: coins(q),
    ('GET', W, '/api/v1/market/extra-prices'): lambda b, q: extra_prices(),
    ('POST', P, '/api/v1/notification/fcm-token/renew-with-old-token'): lambda b, q: renew_old(b),
    ('POST', P, '/api/v1/notification/fcm-token/renew-with-device-id'): lambda b, q: renew_device(b),
    ('POST', P, '/api/v1/notification/event'): lambda b, q: event(b),
    ('POST', '*', '/__stub/reset'): lambda b, q: (reset(), (200, {'ok': True}))[1],
    ('POST', '*', '/__stub/hosts'): lambda b, q: admin_hosts(b),
    ('GET', '*', '/__stub/events'): lambda b, q: (200, list(S['events'])),
    ('GET', '*', '/__stub/tokens'): lambda b, q: (200, dict(S['tokens'])),
}
IMG = {W: '/logos/', P: '/images/'}

class H(BaseHTTPRequestHandler):
    timeout = 30
    def setup(self):
        self.request = CTX.wrap_socket(self.request, server_side=True)
        super().setup()

    def route(self):
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        u = urlsplit(self.path)
        p, q, m = u.path, parse_qs(u.query), 'POST' if self.command == 'POST' else 'GET'
        admin, b = p.startswith('/__stub/'), None
        if not admin and S['hosts'].get(host) is False: return 503, {'error': host + ' is down'}
        if m == 'POST':
            try: b = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
            except ValueError: return 400, {'error': 'body is not JSON'}
        f = ROUTES.get((m, '*' if admin else host, p))
        if f:
            try:
                with LOCK: return f(b, q)
            except (KeyError, TypeError, AttributeError) as e: return 400, {'error': 'bad request: %r' % e}
        if m == 'GET' and host in GATEWAYS and p in ('/', '/twa-router'): return page(host, self.path)
        img = os.path.join(D, 'data', 'img', os.path.basename(p))
        if m == 'GET' and p.startswith(IMG.get(host, '\0')) and p.endswith('.png') and os.path.isfile(img):
            with open(img, 'rb') as fh: return 200, fh.read(), 'image/png'
        return 404, {'error': 'no such path'}

    def answer(self):
        code, body, *ctype = self.route()
        if not isinstance(body, bytes): body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype[0] if ctype else 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD': self.wfile.write(body)
    do_GET = do_POST = do_HEAD = answer

if __name__ == '__main__':
    CTX = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    CTX.load_cert_chain(os.path.join(D, 'run', 'cert.pem'), os.path.join(D, 'run', 'key.pem'))
    ThreadingHTTPServer(('127.0.0.1', 443), H).serve_forever()
