#!/usr/bin/env python3
"""Writes the data the game loads, in its plainest working form: placeholder art (coloured boxes),
silent sounds, level 0, the patrol paths and the billing library's files. Run from the project root;
it needs ImageMagick's `convert` for the two text images (digits and labels)."""
import struct, zlib, subprocess, os

R = 'src/main/resources'
def out(path, data):
    path = os.path.join(R, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

def png(width, height, pixels, palette):
    """An indexed PNG with a PLTE chunk; index 0 is transparent."""
    raw = b''.join(b'\0' + bytes(pixels[y * width:(y + 1) * width]) for y in range(height))
    plte = b''.join(struct.pack('>BBB', c >> 16, c >> 8 & 255, c & 255) for c in palette)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte) + chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

S = lambda *v: struct.pack('>' + 'h' * len(v), *v)

def ev(hits=0, rng=0, trig=0, reached=True):
    return hits << 12 | rng << 8 | trig if (hits or rng or trig or not reached) else 1

def sheet(items, actions, body, reach):
    """items: (w, h, colour); actions: list of (speed, steps), a step being (frame kind, duration, event word).
    Frame kinds: 's' stand, 'a' attack, 'h' hurt, 'd' down. body and reach are the body and attack rects."""
    palette = [0] + [c for _, _, c in items] + [0x101010]
    width = sum(w for w, _, _ in items)
    height = max(h for _, h, _ in items)
    pix = [0] * (width * height)
    x0, offs = 0, []
    for i, (w, h, _) in enumerate(items):
        for y in range(h):
            for x in range(w):
                edge = x in (0, w - 1) or y in (0, h - 1)
                pix[y * width + x0 + x] = len(palette) - 1 if edge else i + 1
        offs.append(x0)
        x0 += w
    img = png(width, height, pix, palette)
    part = S(len(items)) + b''.join(S(w, h) for w, h, _ in items) + b''.join(S(o, 0) for o in offs)
    part += struct.pack('>bbh', 1, 1, len(palette) * 3)
    part += b''.join(struct.pack('>BBB', c >> 16, c >> 8 & 255, c & 255) for c in palette)
    part += struct.pack('>i', len(img)) + img
    bw, bh = items[0][0], items[0][1]
    def cmd(item, dx, dy):
        return item << 18 | (dx & 511) << 9 | (dy & 511)
    kinds = {'s': [cmd(0, -bw // 2, -bh), cmd(2, -bw // 2 + 2, -bh + 4)],
             'a': [cmd(0, -bw // 2, -bh), cmd(2, -bw // 2 + 2, -bh + 4), cmd(1, reach[0], reach[1])],
             'h': [cmd(3, -bw // 2, -bh)],
             'd': [cmd(4, -items[4][0] // 2, -items[4][1])]}
    order = 'sahd'
    if len(items) > 5:  # a carried thing lying on the ground
        kinds['g'] = [cmd(5, -items[5][0] // 2, -items[5][1])]
        order += 'g'
    frames = b''.join(bytes([0, 1 if k == 'a' else (2 if k == 's' else 0)]) for k in order)
    data = bytes([1]) + part + S(len(items)) + S(*range(len(items)))
    data += S(len(order)) + frames + bytes(len(kinds[k]) for k in order)
    starts, n = [], 0
    for k in order:
        starts.append(n); n += len(kinds[k])
    data += S(*starts, n) + S(n) + b''.join(struct.pack('>i', c) for k in order for c in kinds[k])
    entries, astart = [], []
    for speed, steps in actions:
        astart.append(len(entries))
        for kind, dur, word in steps:
            entries += [order.index(kind) | dur << 10, word]
    data += S(len(actions)) + bytes(range(len(actions))) + bytes(len(s) for _, s in actions)
    data += S(*astart, len(entries)) + S(len(entries) // 2) + S(*entries)
    grab = (reach[0] + 12, reach[1] + 4, reach[2] - 4, 0)
    data += S(1, 3) + S(*body) + S(0, 0, 0, 0) + S(*reach) + S(*grab)
    data += S(len(actions)) + b''.join(bytes([s, 0, 0, 0, 0]) for s, _ in actions)
    return data

def fighter(colour, w=16, h=40):
    return [(w, h, colour), (14, 8, 0xffe0c0), (4, 6, 0x000000), (w, h, 0xffffff), (h, 12, colour)]

STAND = [('s', 4, ev())]
def walk(speed): return (speed, [('s', 2, ev()), ('s', 2, ev())])
def hit(hits, trig=0, speed=0, dur=2): return (speed, [('s', 1, ev()), ('a', dur, ev(hits, 0, trig)), ('s', 2, ev())])
def hurt(speed, n=3): return (speed, [('h', 2, ev())] * n)
def down(n, speed=0): return (speed, [('d', 3, ev())] * n)
IDLE = (0, STAND)
BODY, REACH = (-8, -40, 8, 0), (-30, -34, -6, -14)

# the player: one action per frame id of BattleUnit.stateFrames
player = [IDLE, walk(3), walk(6), (3, [('s', 2, ev())] * 3), (5, [('s', 2, ev())] * 3),
          hit(1), hit(1), hit(1, 1), hit(2, 0, 4), hit(2, 0, 5), hit(2, 1), hit(3, 1), hit(2, 0, 4), hit(2, 1),
          (0, [('s', 4, ev())]), (0, [('s', 2, 0), ('a', 2, ev(trig=0))]), (0, [('s', 2, 0), ('a', 2, ev(trig=0))]),
          (0, [('s', 2, 0), ('a', 2, ev(trig=1))]), (0, [('s', 2, 0), ('a', 3, ev()), ('s', 2, 0)]),
          (0, [('s', 3, ev())]), hit(3, 1), (0, [('s', 4, ev()), ('s', 4, ev())]), down(3), hurt(3), hurt(3),
          IDLE, IDLE, down(4, 3), IDLE, IDLE, IDLE, down(4, 3), IDLE, IDLE, down(6), IDLE, hit(1, 0, 12), hit(3, 1)]
enemy = [IDLE, walk(3), walk(3), hit(1), hit(1), hit(1, 1), hit(1), hit(1, 0, 6), (0, [('s', 4, ev())]),
         hurt(0, 4), IDLE, down(4, 2), hurt(3), hurt(3), down(4, 4), down(3), down(3), down(3, 3), down(4, 4),
         IDLE, (0, [('s', 4, ev())]), (0, [('s', 4, ev())]), (0, [('s', 2, 0), ('a', 2, ev()), ('s', 2, 0)]), IDLE, down(4)]
hunter = [IDLE, hurt(0), walk(4), hit(2, 1, 6), hurt(3), hurt(3), walk(6), hurt(0)]
item = [IDLE, (0, [('s', 2, ev())] * 3), (0, [('h', 2, ev())] * 3)]
box = lambda c, w, h: [(w, h, c), (6, 6, 0xffffff), (4, 4, 0x000000), (w, h, 0xffffff), (h, w // 2, c)]
sheets = [
    sheet(box(0x4080ff, 24, 6), [IDLE] * 10 + [(0, [('s', 3, ev()), ('h', 3, ev())])] * 2, (-12, -6, 12, 0), (0, 0, 0, 0)),
    sheet(fighter(0x2060e0), player, BODY, REACH),
    sheet(fighter(0xc03030), enemy, BODY, REACH),
    sheet(fighter(0x802080, 24, 56), enemy, (-12, -56, 12, 0), (-40, -44, -10, -20)),
    sheet(box(0x806040, 40, 24), [(1, STAND)], (-20, -24, 20, 0), (0, 0, 0, 0)),
    sheet(fighter(0x20a0a0), [IDLE, walk(12), IDLE, IDLE], BODY, REACH),
    sheet(fighter(0x607020), hunter, BODY, REACH),
    sheet(box(0xa06020, 20, 24), [IDLE, hurt(0), (0, [('h', 2, ev()), ('d', 2, ev(1, 1)), ('d', 2, ev())])], (-10, -24, 10, 0), (-30, -30, 30, 4)),
    sheet(box(0x50a050, 24, 32), [IDLE], (-12, -32, 12, 0), (0, 0, 0, 0)),
    sheet(box(0xff4040, 12, 12), item, (-10, -14, 10, 2), (0, 0, 0, 0)),
    sheet(box(0xffd700, 12, 12), item, (-10, -14, 10, 2), (0, 0, 0, 0)),
    sheet(box(0x40ff40, 12, 12), item, (-10, -14, 10, 2), (0, 0, 0, 0)),
    sheet(fighter(0x2060e0)[:1] + [(20, 6, 0x303030)] + fighter(0x2060e0)[2:] + [(20, 6, 0x303030)],
          [(0, [('g', 4, ev())]), (0, [('g', 2, ev())] * 3), (0, [('g', 2, ev()), ('h', 2, ev())] * 2), IDLE] + player, BODY, REACH),
]
for i, data in enumerate(sheets):
    out('bin/anim%d.bin' % i, data)

# level 0: a map of 60 x 20 tiles of 16 pixels
COLS, ROWS = 60, 20
ground, block, zone = bytearray(COLS * ROWS), bytearray(COLS * ROWS), bytearray(COLS * ROWS)
for r in range(ROWS):
    for c in range(COLS):
        i = r * COLS + c
        if r < 9 or r == ROWS - 1:
            block[i] = 1
        else:
            ground[i] = 1
        if 10 <= c <= 13 and 15 <= r <= 17:
            ground[i], zone[i] = 2, 3
        if c in (22, 23) and r == 11:
            ground[i], block[i] = 3, 1
KINDS = {'unit': 0, 'enemy': 1, 'enemy2': 2, 'hero': 3, 'hunter': 4, 'companion': 5, 'idle': 6, 'item': 7, 'leader': 8, 'rule': 9}
classes = [KINDS[k] for k in ['unit', 'enemy', 'enemy', 'enemy', 'enemy2', 'hero', 'companion', 'idle', 'item', 'leader', 'rule']]
classes += [KINDS['rule']] * (52 - len(classes)) + [KINDS['hunter']]
ON, FOE = 8 | 16, 8 | 16 | 512

def attrs(cls, ident, flags, sheet_id, frame, x, y, n=48, wave=-1, face=0, rect=(0, 0, 0, 0), **extra):
    a = [0] * n
    a[0:16] = [cls, ident, flags, 0, 0, wave, sheet_id, frame, x, y, *rect, face, face]
    for k, v in extra.items():
        a[int(k[1:])] = v
    return a

def enemy_row(cls, ident, flags, sheet_id, x, y, hp, wave=-1, patrol=-1, bullet=-1, drop=-1, shoot=0, **extra):
    e = dict(_16=0, _20=drop, _21=100 if drop >= 0 else 0, _22=patrol, _23=bullet, _24=hp, _25=40, _26=10, _27=hp // 2,
             _30=300, _31=60, _32=40, _33=12, _34=160, _35=20, _36=600, _37=200, _38=400, _39=30,
             _40=60, _41=5 if shoot == 0 else 0, _42=40, _43=40, _44=80, _45=shoot, _46=60, _47=1)
    e.update(extra)
    return attrs(cls, ident, flags, sheet_id, 0, x, y, wave=wave, **e)

def item_row(ident, flags, sheet_id, x, y, weapon=0, code=0, amount=0, ammo=0):
    return attrs(8, ident, flags, sheet_id, 0, x, y, 34, _20=weapon, _21=-1, _22=1, _23=ammo, _24=1, _25=0, _26=0,
                 _27=0, _28=0, _29=0, _30=0, _31=0 if weapon else -1, _32=code, _33=amount)

ENEMIES = 1
# an actor's id is its place in this list, as Game keeps it: actors[id] is getActor(id)
IDS = dict(player=0, patrol=1, shooter=2, dropper=3, boss=4, member=5, hunter=6, cart=7, hero=8, barrel=9, decor=10,
           heal=11, points=12, gun=13, life=14, healDrop=15, pointsDrop=16, wave=17, clear=18, lose=19)
W, HD, PD = IDS['wave'], IDS['healDrop'], IDS['pointsDrop']
actors = [  # (group, script, attrs)
    (0, -1, attrs(0, 0, ON, 1, 0, 40, 230, 24, face=1, _20=600, _21=30, _22=3, _23=0)),
    (ENEMIES, -1, enemy_row(1, 1, FOE, 2, 240, 200, 200, patrol=0)),
    (ENEMIES, -1, enemy_row(2, 2, FOE, 2, 380, 260, 200, bullet=0, shoot=40)),
    (ENEMIES, -1, enemy_row(3, 3, FOE, 2, 460, 220, 200, drop=HD)),
    (ENEMIES, -1, enemy_row(1, 4, 512, 3, 900, 230, 900, wave=W, _25=60)),
    (ENEMIES, -1, enemy_row(1, 5, 512, 2, 940, 270, 200, wave=W, rect=(820, 0, 960, 320), _16=1)),
    (0, -1, attrs(52, 6, 0, 6, 2, 940, 250, 24, wave=W, _16=3, _17=3, _20=300, _21=20, _22=30, _23=0)),
    (0, -1, attrs(4, 7, ON, 4, 0, 300, 168, 16, face=1)),
    (0, 0, attrs(5, 8, 8, 5, 1, 0, 180, 16, face=1)),
    (0, -1, attrs(6, 9, ON, 7, 0, 280, 240, 24, _20=PD, _21=100, _22=50)),
    (0, -1, attrs(7, 10, ON, 8, 0, 120, 160, 16)),
    (0, -1, item_row(11, ON, 9, 160, 250, code=2, amount=300)),
    (0, -1, item_row(12, ON, 10, 520, 280, code=4, amount=500)),
    (0, -1, item_row(13, ON, 12, 560, 230, weapon=1, ammo=10)),
    (0, -1, item_row(14, ON, 11, 700, 200, code=1, amount=1)),
    (0, -1, item_row(15, 0, 9, 8, 8, code=2, amount=200)),
    (0, -1, item_row(16, 0, 10, 8, 8, code=4, amount=300)),
    (0, -1, attrs(9, 17, 0, -1, 0, 840, 230, 24, rect=(720, 0, 960, 320), _17=0, _18=0, _20=1)),
    (0, -1, attrs(10, 18, 8, -1, 0, 0, 0, 34, _18=-1, _20=0, _21=0, _22=-1, _24=-1, _26=-1, _28=-1, _30=-1, _32=-1)),
    (0, -1, attrs(10, 19, 8, -1, 0, 0, 0, 34, _18=-1, _20=-1, _22=-1, _24=-1, _26=-1, _28=-1, _30=-1, _32=-1)),
]
assert all(a[1] == i for i, (_, _, a) in enumerate(actors))
def key(t, frame, x, y, flags):
    return struct.pack('>hbbhhb', t, frame, 0, x, y, flags)
scripts = [key(0, 1, 0, 180, 1) + key(20, 1, 150, 180, 1) + key(22, 0, 150, 180, 8)]
lv = S(COLS, ROWS, 16, 16) + bytes(ground) + bytes(block) + bytes(zone)
lv += S(len(classes)) + b''.join(struct.pack('>bi', k, 0) for k in classes)
lv += bytes([len(sheets)]) + S(0) + bytes([len(scripts)]) + b''.join(S(len(s)) + s for s in scripts)
lv += S(len(actors)) + b''.join(struct.pack('>bhh', g, s, len(a)) + S(*a) for g, s, a in actors)
out('bin/level0.bin', lv)

# patrol paths (GameDataLoader): path 0 walks 40 pixels left, path 1 back; the patrol is both, once each
rows = [[(0, 0)] + [(-2, 0)] * 20, [(0, 0)] + [(2, 0)] * 20]
flyer = S(0) + S(0) + S(0) + S(len(rows)) + b''.join(S(len(r)) + b''.join(struct.pack('>bb', *p) for p in r) for r in rows)
flyer += S(1) + S(2) + S(0, 1, 1) + S(1, 1, 1)
out('bin/flyer.bin', flyer)

# images and sounds
out('res/ui/menu.png', png(240, 320, [1] * (240 * 320), [0, 0x1a2a40]))
def text_png(path, size, texts, stack):
    """One cell of the given size a text, side by side (+append) or stacked (-append)."""
    cells = []
    for t in texts:
        cells += ['(', '-size', size, 'xc:none', '-fill', 'white', '-pointsize', '11', '-gravity', 'West',
                  '-annotate', '+0+0', t, ')']
    subprocess.run(['convert'] + cells + [stack, '+repage', 'PNG32:' + os.path.join(R, path)], check=True)
text_png('res/shizi.png', '8x12', list('0123456789'), '+append')
text_png('res/font.png', '55x12', ['Qua man', 'Thua'], '-append')
wav = lambda n: b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', n) + b'\x80' * n
for i in range(1, 8):
    out('res/good%d.wav' % i, wav(400))

# the billing library: its configuration, the fee info and the icon
utf = lambda s: struct.pack('>H', len(s.encode())) + s.encode()
out('com/garsario/channel/bin/active.bin', utf('1001') + utf('2002') + utf('3003') + utf('400') + utf('Mở khóa trò chơi'))
out('com/garsario/channel/bin/fee.bin', struct.pack('>??', False, True) + utf('KH') + utf('10086') + utf('Trả 2 để mở toàn bộ trò chơi.') + struct.pack('>i', 200) + utf('3003'))
out('com/garsario/channel/bin/ltcharge.png', png(32, 32, [1] * 1024, [0, 0xff8000]))
