#!/usr/bin/env python3
"""Stand-in for the SMS gateway, which cannot be had here.

Usage: python3 stubs/sms_stub.py PORT OUTBOX
Each POST of a JSON body {phoneNumber, templateId, infoMap} is "sent" by appending it as one JSON line
to OUTBOX and answered {"code": "0", "msg": "sent"}; a phone number that is not all digits is refused
with {"code": "1", ...} and not appended.
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

OUTBOX = sys.argv[2]
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8'))
        phone = str(request.get('phoneNumber') or '')
        if phone.isdigit():
            line = {k: request.get(k) for k in ('phoneNumber', 'templateId', 'infoMap')}
            with lock, open(OUTBOX, 'a', encoding='utf-8') as f:
                f.write(json.dumps(line, ensure_ascii=False) + '\n')
            result = {'code': '0', 'msg': 'sent'}
        else:
            result = {'code': '1', 'msg': 'invalid phone number: %s' % phone}
        answer = json.dumps(result).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


if __name__ == '__main__':
    ThreadingHTTPServer(('localhost', int(sys.argv[1])), Handler).serve_forever()
