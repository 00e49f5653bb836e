# Usage: python3 tools/pack.py  -- draws the placeholder images and packs them into src/main/resources/data.sfs
import os, struct, zlib

def png(w, h, px):  # px(x, y) gives 0xRRGGBB, or None for a transparent pixel
    rgba = lambda c: b'\0\0\0\0' if c is None else struct.pack('>I', c << 8 | 255)
    raw = b''.join(b'\0' + b''.join(rgba(px(x, y)) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def shape(w, h, inside, fill, line):  # inside(x, y) at pixel centres; its edge pixels take line
    ins = lambda x, y: 0 <= x < w and 0 <= y < h and inside(x + .5, y + .5)
    edge = lambda x, y: not all(ins(x + a, y + b) for a, b in ((1, 0), (-1, 0), (0, 1), (0, -1)))
    return png(w, h, lambda x, y: (line if edge(x, y) else fill) if ins(x, y) else None)

def poly(*p):  # even-odd test against a polygon
    def inside(x, y):
        r = False
        for (x1, y1), (x2, y2) in zip(p, p[-1:] + p[:-1]):
            if (y1 > y) != (y2 > y) and x < x1 + (y - y1) * (x2 - x1) / (y2 - y1):
                r = not r
        return r
    return inside

oval = lambda cx, cy, rx, ry: lambda x, y: ((x - cx) / rx) ** 2 + ((y - cy) / ry) ** 2 <= 1
ring = lambda cx, cy, rx, ry, t: lambda x, y: oval(cx, cy, rx, ry)(x, y) and not oval(cx, cy, rx - t, ry - t)(x, y)
box = lambda w, h, t: lambda x, y: min(x, y, w - x, h - y) < t
full = lambda x, y: True
panel = lambda w: shape(w, 18, full, 0xC89858, 0x3A2410)
star = poly(*[(6 + (5.9 if i % 2 == 0 else 2.5) * s, 6.3 - (5.9 if i % 2 == 0 else 2.5) * c) for i, (s, c) in
              enumerate([(0, 1), (.588, .809), (.951, .309), (.951, -.309), (.588, -.809),
                         (0, -1), (-.588, -.809), (-.951, -.309), (-.951, .309), (-.588, .809)])])
person = lambda x, y: oval(32, 17, 14, 14)(x, y) or oval(32, 80, 26, 47)(x, y)
board = lambda x, y: (0x976E1F if ((x - 4) // 20 + (y - 2) // 20) % 2 else 0xDAAE4F) if 4 <= x < 164 and 2 <= y < 162 else 0x5A3A1A
face = lambda c, r: None if c in (0, 22) and r in (0, 31) else 0x404040 if c in (0, 22) or r in (0, 31) else 0xFFFFFF
back = lambda c, r: face(c, r) if face(c, r) != 0xFFFFFF or c in (2, 20) or r in (2, 29) else 0x2040A0 if (c + r) // 3 % 2 else 0x3858B8

images = {
    'BG_Menu.png': shape(176, 176, full, 0x10205A, 0x10205A),
    'Panel_LightMain.png': panel(150), 'Panel_Title.png': panel(168), 'Panel_LightSmall_1.png': panel(88),
    'Panel_LightSmall_2.png': panel(60), 'Panel_LightSmall_3.png': panel(28), 'Panel_LightSmall_4.png': panel(120),
    'Menu_ArrowLeft.png': shape(12, 12, poly((1, 6), (11, 0.5), (11, 11.5)), 0xFFFFFF, 0x3A2410),
    'Menu_ArrowRight.png': shape(12, 12, poly((11, 6), (1, 0.5), (1, 11.5)), 0xFFFFFF, 0x3A2410),
    'Menu_Tick.png': shape(24, 14, ring(12, 7, 12, 7, 2), 0x00A000, 0x00A000),
    'Menu_StarEmpty.png': shape(12, 12, star, None, 0x404040),
    'Menu_StarFull.png': shape(12, 12, star, 0xFFD800, 0x000000),
    'map_light_yellow.png': shape(10, 10, oval(5, 5, 5, 5), 0xFFD800, 0),
    'map_light_green.png': shape(10, 10, oval(5, 5, 5, 5), 0x00C000, 0),
    'map_light_red.png': shape(10, 10, oval(5, 5, 5, 5), 0xE00000, 0),
    'map_crosshair2.png': shape(18, 18, ring(9, 9, 9, 9, 2), 0xFFFFFF, 0xFFFFFF),
    'map.png': shape(352, 176, full, 0x2A6030, 0x1A4020),
    'speech_bubble_tip.png': shape(10, 8, poly((0, 0), (10, 0), (9, 8)), 0xEEEEEE, 0),
    'Checkers_Board.png': png(168, 162, board),
    'Checkers_Highlight.png': shape(20, 20, box(20, 20, 2), 0xFF3030, 0xFF3030),
    'Checkers_Move.png': shape(10, 10, oval(5, 5, 5, 5), 0x30C030, 0x106010),
    'Checkers_PieceBlack.png': shape(16, 16, oval(8, 8, 8, 8), 0x202020, 0xFFFFFF),
    'Checkers_PieceWhite.png': shape(16, 16, oval(8, 8, 8, 8), 0xF0F0F0, 0),
    'Checkers_King.png': shape(10, 6, poly((0, 6), (0, 0), (2.5, 3), (5, 0), (7.5, 3), (10, 0), (10, 6)), 0xFFCC00, 0),
    'Checkers_Available.png': shape(100, 20, lambda x, y: ring(10, 11, 10, 9, 2)(x % 20, y), 0x00E0FF, 0x00E0FF),
    'SplashScreen-en.png': shape(176, 176, full, 0x272669, 0xFFFFFF),
    'cards.png': png(299, 128, lambda x, y: face(x % 23, y % 32)),
    'card_back.png': png(23, 32, back),
}
for i, c in enumerate((0x4060C0, 0x40A060, 0xA04060, 0x8060A0, 0x608080)):
    images['Char%d.png' % (i + 1)] = shape(64, 80, person, c, 0)

names = [n.encode('utf-8') for n in images]
offset = 2 + 4 * (len(names) + 1) + sum(2 + len(n) for n in names)
offsets = [offset]
for data in images.values():
    offsets.append(offsets[-1] + len(data))
out = struct.pack('>h', len(offsets)) + b''.join(struct.pack('>i', o) for o in offsets)
out += b''.join(struct.pack('>H', len(n)) + n for n in names) + b''.join(images.values())
assert len(out) == offsets[-1]
open(os.path.dirname(os.path.abspath(__file__)) + '/../src/main/resources/data.sfs', 'wb').write(out)
