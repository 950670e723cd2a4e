#!/usr/bin/env python3
"""Stand-in for the event-count service, the maker's HTTP front of Elasticsearch, which cannot be had here.

Usage: python3 stubs/es_stub.py PORT DATA_DIR
DATA_DIR holds one JSON file per index, named after the tableName the job sends (t_psie_ipu_app_start.json, ...),
each a list of documents. A POST with the form fields tableName and methods is answered:
  refresh  -- re-reads the index's file, as an Elasticsearch refresh makes new documents searchable;
  total    -- {"x_RESULDATA": N}, the documents whose fields equal every pair of entity and whose
              timeFieldName field lies in [startTime, endTime];
  distinct -- {"x_RESULDATA": {"distinctCount": D, "allCount": A}} over at most searchSize such documents,
              D the distinct values of distinctField among them and A their count.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

DATA_DIR = sys.argv[2]
indexes = {}


def read_index(name):
    path = os.path.join(DATA_DIR, os.path.basename(name) + '.json')
    if os.path.exists(path):
        with open(path, encoding='utf-8') as f:
            indexes[name] = json.load(f)
    else:
        indexes[name] = []
    return indexes[name]


def matching(form):
    docs = indexes.get(form['tableName']) or read_index(form['tableName'])
    entity = json.loads(form.get('entity', '{}'))
    field = form.get('timeFieldName')
    start, end = int(form.get('startTime', 0)), int(form.get('endTime', 2 ** 63))
    return [d for d in docs if all(d.get(k) == v for k, v in entity.items())
            and (not field or start <= int(d.get(field, -1)) <= end)]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8')
        form = {k: v[0] for k, v in parse_qs(body).items()}
        method = form.get('methods')
        if method == 'refresh':
            result = len(read_index(form['tableName']))
        elif method == 'total':
            result = len(matching(form))
        elif method == 'distinct':
            docs = matching(form)[:int(form.get('searchSize', 10000))]
            values = {json.dumps(d.get(form['distinctField'])) for d in docs}
            result = {'distinctCount': len(values), 'allCount': len(docs)}
        else:
            self.send_error(400, 'unknown methods: %s' % method)
            return
        answer = json.dumps({'x_RESULDATA': result}).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


if __name__ == '__main__':
    ThreadingHTTPServer(('localhost', int(sys.argv[1])), Handler).serve_forever()
