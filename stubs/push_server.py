#!/usr/bin/env python3
"""Stand-in for the push server the app talks to (https://push-service.example/api/ and
https://updates.example/version.json), which can't be had here. Standard library only, state in
memory: registered device tokens with their settings and FCM tokens, and a message queue per device
token with increasing ids. /version.json serves version.json beside this file.

Usage: python3 stubs/push_server.py PORT   (listens on 127.0.0.1)"""
import json
import os
import sys
import threading
import time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

VERSION_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'version.json')
devices = {}   # device token -> registered_at, fcm_token, fcm_enabled, workmanager_enabled, poll_interval
queues = {}    # device token -> list of messages
next_id = [1]
changed = threading.Condition()


def now():
    # Milliseconds keep messages sent within one second in order: the app sorts them by this text.
    return datetime.now().isoformat(sep=' ', timespec='milliseconds')


def flag(value):
    return value == 'true'


def register_device_token(form):
    token = form.get('device_token', '')
    if not token:
        return {'success': False, 'error': 'device_token is required'}
    device = devices.setdefault(token, {'registered_at': now(), 'fcm_enabled': False})
    device['app_version'] = form.get('app_version', '')
    return {'success': True, 'message': 'Device registered'}


def check_device_registration(query):
    token = query.get('device_token', '')
    device = devices.get(token)
    if device is None:
        return {'success': True, 'registered': False, 'device_token': token}
    return {'success': True, 'registered': True, 'device_token': token,
            'fcm_enabled': device['fcm_enabled'], 'registered_at': device['registered_at']}


def registered_device(form):
    return devices.get(form.get('device_token', ''))


def register_fcm_token(form):
    device = registered_device(form)
    if device is None:
        return {'success': False, 'error': 'device not registered'}
    if not form.get('fcm_token'):
        return {'success': False, 'error': 'fcm_token is required'}
    device.update(fcm_token=form['fcm_token'], fcm_enabled=flag(form.get('fcm_enabled')))
    return {'success': True, 'message': 'FCM token registered'}


def update_settings(form):
    device = registered_device(form)
    if device is None:
        return {'success': False, 'error': 'device not registered'}
    for key in ('fcm_enabled', 'workmanager_enabled'):
        if key in form:
            device[key] = flag(form[key])
    if 'poll_interval' in form:
        device['poll_interval'] = int(form['poll_interval'])
    return {'success': True, 'message': 'Settings updated'}


def send(body):
    if not body.get('token') or not body.get('title'):
        return {'success': False, 'error': 'token and title are required'}
    with changed:
        message = {'id': next_id[0], 'title': body['title'], 'message': body.get('message', ''),
                   'data': body.get('data'), 'created_at': now()}
        next_id[0] += 1
        queues.setdefault(body['token'], []).append(message)
        changed.notify_all()
    return {'success': True, 'message_id': message['id'], 'token': body['token'], 'queued_at': message['created_at']}


def poll(query):
    token = query.get('token', '')
    last_id = int(query.get('last_message_id') or 0)
    timeout = min(int(query.get('timeout') or 0), 30)
    started = time.monotonic()
    with changed:
        # Long poll: waits up to timeout seconds for a message above last_message_id.
        changed.wait_for(lambda: any(m['id'] > last_id for m in queues.get(token, [])), timeout)
        messages = [m for m in queues.get(token, []) if m['id'] > last_id]
    return {'success': True, 'messages': messages, 'count': len(messages), 'polled_at': now(),
            'wait_time': round(time.monotonic() - started)}


GET = {'/api/check_device_registration.php': check_device_registration, '/api/poll.php': poll}
POST = {'/api/register_device_token.php': register_device_token, '/api/register_fcm_token.php': register_fcm_token,
        '/api/update_settings.php': update_settings}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/version.json':
            with open(VERSION_FILE, 'rb') as f:
                return self.reply(200, f.read())
        if url.path not in GET:
            return self.reply(404, {'success': False, 'error': 'not found'})
        self.reply(200, GET[url.path]({k: v[0] for k, v in parse_qs(url.query).items()}))

    def do_POST(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode()
        try:
            if url.path == '/api/send.php':
                answer = send(json.loads(body or '{}'))
            elif url.path in POST:
                answer = POST[url.path]({k: v[0] for k, v in parse_qs(body).items()})
            else:
                return self.reply(404, {'success': False, 'error': 'not found'})
        except ValueError as e:
            return self.reply(400, {'success': False, 'error': str(e)})
        self.reply(200 if answer['success'] else 400, answer)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
