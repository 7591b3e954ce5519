#!/usr/bin/env python3
"""Builds the game's resources into src/main/resources from the readable sources beside this
script: the flow tables (tables.txt), the texts (texts.txt), and the placeholder art and sound
(flat single-colour PNG images and one-note MIDI files, described in this file).
Run: python3 src/main/data/build.py"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources')
HEADER = b'\0\0\0'


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def rows(path):
    for line in open(os.path.join(HERE, path), encoding='utf-8'):
        line = line.split('#')[0].strip()
        if line:
            yield line


def tables():
    parsed = []
    for line in rows('tables.txt'):
        words = line.split()
        if words[0] == 'table':
            parsed.append(([int(w) for w in words[3:]], []))
        else:
            parsed[-1][1].append([int(w) for w in words])
    out = bytearray(HEADER + bytes([len(parsed)]))
    for widths, cells in parsed:
        out += bytes([len(widths)] + widths + [len(cells)])
        for row in cells:
            assert len(row) == len(widths), row
            for value, width in zip(row, widths):
                out += value.to_bytes(width, 'big', signed=True)
    assert len(out) <= 16000
    return bytes(out)


def texts():
    entries = []
    for line in open(os.path.join(HERE, 'texts.txt'), encoding='utf-8'):
        if line.strip() and not line.startswith('#'):
            number, text = line.rstrip('\n').split(' ', 1)
            entries.append((int(number), text.encode('utf-8')))
    out = bytearray(HEADER + struct.pack('>H', len(entries)))
    for number, data in entries:
        out += struct.pack('>HHH', number, len(data), len(data)) + data
    return bytes(out)


def png(width, height, rgb, hollow=False):
    """A flat image; a hollow one is a one-pixel outline with a see-through middle."""
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    def pixel(x, y):
        inside = hollow and 0 < x < width - 1 and 0 < y < height - 1
        return bytes(rgb) + (b'\0' if inside else b'\xff')
    raw = b''.join(b'\0' + b''.join(pixel(x, y) for x in range(width)) for y in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# Sprites: id -> (cell width, cell height, cells, colour, centred). Each is one flat image holding
# its cells (the time bar's frame, 13, is hollow so the bar shows through); Sprite's definition:
# flags, delay, offset x, offset y, cell width, cell height, spare.
PLAYERS = [(255, 51, 0), (102, 102, 255), (255, 255, 0)]
SPRITES = {
    0: (14, 14, 4, PLAYERS[0], True), 1: (14, 14, 4, PLAYERS[1], True), 2: (14, 14, 4, PLAYERS[2], True),
    3: (108, 108, 1, (60, 110, 60), True), 4: (12, 6, 1, (30, 50, 30), True),
    5: (12, 12, 2, (200, 200, 200), True), 6: (6, 6, 1, (230, 230, 230), True),
    7: (14, 12, 2, (170, 0, 0), False), 8: (16, 16, 3, (255, 160, 0), True),
    9: (16, 16, 1, (20, 40, 80), False), 10: (14, 14, 2, (120, 120, 120), True),
    11: (18, 18, 2, (255, 255, 255), True), 13: (70, 8, 1, (90, 90, 90), False),
    14: (16, 16, 4, (200, 0, 200), True), 15: (16, 16, 4, (150, 30, 0), True),
    16: (16, 16, 4, (40, 40, 150), True), 17: (16, 16, 4, (150, 150, 0), True),
    18: (12, 12, 3, (255, 255, 255), True), 19: (64, 64, 1, (90, 40, 120), True),
    20: (8, 8, 8, (150, 110, 60), False), 21: (14, 14, 2, PLAYERS[0], True),
    22: (14, 14, 2, PLAYERS[1], True), 23: (14, 14, 2, PLAYERS[2], True),
    24: (14, 14, 2, (200, 120, 100), True), 25: (14, 14, 2, (150, 150, 230), True),
    26: (14, 14, 2, (230, 230, 120), True), 27: (10, 10, 1, (255, 215, 0), True),
    28: (10, 10, 1, (80, 80, 80), True), 29: (8, 8, 1, (255, 215, 0), True),
    30: (8, 8, 1, (80, 80, 80), True), 33: (10, 5, 2, (0, 0, 0), True),
    34: (16, 12, 4, (250, 250, 250), True), 35: (4, 4, 4, (255, 255, 255), False),
    36: (8, 6, 2, (255, 255, 255), True), 37: (8, 8, 2, (255, 120, 0), True),
    38: (8, 8, 1, (255, 255, 200), True), 39: (8, 6, 1, (187, 33, 85), True),
    46: (64, 64, 1, (40, 90, 160), True), 47: (16, 12, 4, (250, 250, 250), True),
    48: (8, 8, 1, (255, 255, 255), True), 49: (8, 8, 1, (255, 215, 0), True),
    50: (8, 8, 1, (80, 80, 80), True),
}


def outfits():
    images, keys, defs = [], {}, []
    for number, (width, height, cells, colour, centred) in sorted(SPRITES.items()):
        key = (width * cells, height, colour)
        if key not in keys:
            keys[key] = len(images)
            images.append(png(width * cells, height, colour, number == 13))
        definition = bytes([3 if centred else 0, 1, 0, 0, width, height, 0])
        defs.append(struct.pack('>HH', number, len(definition)) + definition + struct.pack('>BH', 0, keys[key]))
    out = bytearray(HEADER + struct.pack('>H', 0) + struct.pack('>H', len(images)))
    for image in images:
        out += struct.pack('>BH', 0, len(image)) + image
    out += struct.pack('>H', len(defs)) + b''.join(defs)
    return bytes(out)


# Sounds: id -> (note, length in ticks, music). The music (id 2) is flagged music and loops.
SOUNDS = {2: (60, 480, True), 3: (72, 60, False), 4: (48, 240, False), 6: (67, 120, False),
          7: (64, 240, False), 8: (55, 60, False), 9: (76, 60, False), 10: (50, 30, False),
          11: (69, 120, False), 13: (79, 60, False), 15: (62, 240, False), 16: (45, 60, False)}


def midi(note, ticks):
    def delta(value):
        out = [value & 0x7F]
        value >>= 7
        while value:
            out.insert(0, (value & 0x7F) | 0x80)
            value >>= 7
        return bytes(out)
    track = b'\0\xc0\x50' + b'\0\x90' + bytes([note, 100]) + delta(ticks) + b'\x80' + bytes([note, 0]) + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 240) + b'MTrk' + struct.pack('>I', len(track)) + track


def audio():
    out = bytearray([17])
    for number in range(17):
        if number not in SOUNDS:
            out += b'\0'
            continue
        note, ticks, music = SOUNDS[number]
        data = midi(note, ticks)
        out += bytes([1, 1 if music else 0, 1 if music else 0, 0xFF]) + struct.pack('>H', len(data)) + data
    return bytes(out)


if __name__ == '__main__':
    write('tables', tables())
    write('texts', texts())
    write('outfits', outfits())
    write('audio', audio())
    write('splash.png', png(64, 64, (40, 90, 160)))
    write('title.png', png(120, 20, (230, 180, 40)))
