#!/usr/bin/env python3
"""Stand-in for the station, ad and podcast servers, on 127.0.0.1:8089 where the app's settings
point: station logos, a PCM WAV stream per station, the VAST preroll, the songs list and one
podcast episode file."""
import json, math, os, struct, time
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
BASE = 'http://127.0.0.1:8089'


RATE = 8000


def tone(seconds, frequency):
    """Mono 16-bit PCM samples of a sine tone."""
    return b''.join(struct.pack('<h', int(8000 * math.sin(2 * math.pi * frequency * i / RATE)))
                    for i in range(int(seconds * RATE)))


def wav_header(seconds):
    size = seconds * RATE * 2
    return (b'RIFF' + struct.pack('<I', 36 + size) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, RATE, RATE * 2, 2, 16) + b'data' + struct.pack('<I', size))


VAST = f'''<?xml version="1.0" encoding="UTF-8"?>
<VAST version="3.0"><Ad id="preroll"><InLine><AdSystem>stub</AdSystem><AdTitle>Preroll</AdTitle>
<Creatives><Creative><Linear><Duration>00:00:05</Duration><MediaFiles>
<MediaFile delivery="progressive" type="audio/wav">{BASE}/stream/ad.wav</MediaFile>
</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>'''


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip('/').split('/')
        if parts[0] == 'logos' and len(parts) == 2 and os.path.isfile(os.path.join(HERE, 'logos', parts[1])):
            return self.reply('image/png', open(os.path.join(HERE, 'logos', parts[1]), 'rb').read())
        if parts == ['stream', 'ad.wav']:
            return self.reply('audio/wav', wav_header(5) + tone(5, 880))
        if parts[0] == 'stream' and len(parts) == 2 and parts[1].split('.')[0].isdigit():
            return self.live(220 * int(parts[1].split('.')[0]))
        if url.path == '/vast/preroll.xml':
            return self.reply('application/xml', VAST.encode())
        if parts[:2] == ['api', 'songs']:
            player = parse_qs(url.query).get('playerId', ['?'])[0]
            songs = [{'title': f'Song {n} on station {player}', 'artist': 'Stub Band'} for n in (1, 2, 3)]
            return self.reply('application/json', json.dumps(songs).encode())
        if url.path == '/podcasts/episode1.wav':
            return self.reply('audio/wav', wav_header(30) + tone(30, 440))
        self.send_error(404)

    def live(self, frequency):
        """A station on air: an hour-long WAV, sent at the pace it plays."""
        self.send_response(200)
        self.send_header('Content-Type', 'audio/wav')
        self.end_headers()
        second = tone(1, frequency)
        try:
            self.wfile.write(wav_header(3600) + second * 3)
            for _ in range(3600):
                time.sleep(1)
                self.wfile.write(second)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def reply(self, content_type, body):
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', 8089), Handler).serve_forever()
