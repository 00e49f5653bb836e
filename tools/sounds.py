# Usage: python3 tools/sounds.py  -- writes the placeholder MIDI files (format 0, a few notes) into src/main/resources
import os, struct

def vlq(n):  # MIDI variable-length number
    b = [n & 127]
    while n > 127:
        n >>= 7
        b.insert(0, n & 127 | 128)
    return bytes(b)

def midi(prog, notes):  # notes: (pitch, length in ticks, 96 a beat); pitch 0 is a rest
    ev, wait = b'\0\xff\x51\x03\x07\xa1\x20\0' + bytes([0xC0, prog]), 0  # 120 bpm, instrument
    for p, n in notes:
        if p:
            ev, wait = ev + vlq(wait) + bytes([0x90, p, 100]) + vlq(n) + bytes([0x80, p, 0]), 0
        else:
            wait += n
    ev += vlq(wait) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

tune = [(60, 48), (64, 48), (67, 48), (72, 48), (69, 96), (67, 96), (65, 48), (69, 48), (67, 48), (64, 48),
        (62, 96), (0, 96), (60, 48), (64, 48), (67, 48), (64, 48), (65, 48), (62, 48), (59, 48), (62, 48), (60, 192)]
sounds = {'game_theme': (0, tune), 'game_theme_short': (0, tune[:6]),
          'success': (11, [(72, 24), (76, 24), (79, 24), (84, 96)]), 'failure': (11, [(67, 48), (63, 48), (60, 144)]),
          'positive_1': (11, [(84, 24), (88, 48)]), 'positive_3': (11, [(76, 24), (79, 24), (84, 72)]),
          'negative_3': (11, [(52, 48), (46, 96)])}
for name, (prog, notes) in sounds.items():
    open(os.path.dirname(os.path.abspath(__file__)) + '/../src/main/resources/' + name + '.mid', 'wb').write(midi(prog, notes))
