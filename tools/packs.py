#!/usr/bin/env python3
"""Writes the game's resource packs to src/main/resources: blank placeholder art, the texts and the world data.

A pack is an int count, count + 1 int offsets from the start of the file, then the entries (DrawUtil).
Every image is a blank rectangle of one colour with a darker border, sized for its place on the screen.
Run from the repository root: python3 tools/packs.py
"""
import colorsys, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rgb):
    """A w x h rectangle of one colour with a darker 1 px border."""
    dark = bytes(c * 3 // 5 for c in rgb) + b'\xff'
    fill = bytes(rgb) + b'\xff'
    edge = b'\0' + dark * w
    middle = b'\0' + dark + fill * (w - 2) + dark if w > 1 else edge
    rows = b''.join(edge if y in (0, h - 1) else middle for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def pack(name, entries):
    entries = [e.encode('utf-8') if isinstance(e, str) else e for e in entries]
    offsets, at = [], 4 + 4 * (len(entries) + 1)
    for e in entries:
        offsets.append(at)
        at += len(e)
    offsets.append(at)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('>%di' % (len(entries) + 2), len(entries), *offsets) + b''.join(entries))


def hue(i, n, v=0.9):
    return tuple(int(c * 255) for c in colorsys.hsv_to_rgb(i / float(n), 0.6, v))


GREY, WHITE, GOLD, RED, BLUE, GREEN, DARK = (128, 128, 128), (230, 230, 230), (230, 190, 60), (210, 50, 50), (60, 90, 210), (60, 180, 80), (50, 50, 60)

# /cover.pak: background, title, blinking prompt
pack('cover.pak', [png(208, 220, (40, 50, 90)), png(160, 40, GOLD), png(96, 14, WHITE)])

# /menu.pak: labels of menu actions 0-13, select and back soft keys, arrow, label frame, help text
pack('menu.pak', [png(64, 16, hue(i, 14)) for i in range(14)]
     + [png(36, 16, GREEN), png(36, 16, RED), png(8, 12, GOLD), png(72, 20, WHITE),
        '方向键移动，5键或确定键攻击、对话。\n0键用药，#键加力，*键解毒。\n'
        '左软键查看物品，右软键暂停。\n完成每个任务，追查白莲教的阴谋。'])

# /main.pak: digits, HUD, buttons, item icons, panel parts, gauges, portraits (RESOURCES.md lists each entry)
MAIN = [(6, 9, WHITE)] * 10 + [
    (24, 24, GOLD), (30, 16, GREEN), (30, 16, RED), (30, 16, GREEN), (30, 16, BLUE),       # 10-14
    ] + [(15, 17, hue(i, 6)) for i in range(6)] + [                                         # 15-20 items
    (100, 28, GREY), (44, 20, DARK), (80, 26, DARK), (8, 8, GOLD), (6, 18, BLUE), (50, 5, RED),  # 21-26
    (4, 4, GREY), (4, 4, WHITE), (6, 6, WHITE), (6, 6, GREY), (4, 4, GREY), (15, 17, GOLD),     # 27-32
    (24, 24, GOLD), (2, 2, GREY), (2, 2, GREY), (10, 12, GOLD), (6, 9, GOLD), (9, 9, GOLD),     # 33-38
    (8, 8, GOLD)] + [(56, 72, hue(i, 7, 0.7)) for i in range(6)] + [                          # 39, 40-45 portraits
    (4, 4, GREY), (4, 4, GREY), (60, 4, RED), (64, 8, DARK)] + [(20, 20, hue(i, 4, 0.6)) for i in range(4)] + [
    (56, 72, hue(6, 7, 0.7)), (24, 24, GOLD), (24, 24, GOLD), (24, 24, GOLD)]               # 54 portrait D, 55-57
pack('main.pak', [png(*m) for m in MAIN])

# /talk.pak: mission scripts 0-61, ending 62, shop lines 63-69, labels 80-88, item texts 89-95,
# help pages 96, shop rows 97, NPC scripts 98-101, hints 103-108.  ` separates lines.
GOAL = {0: '去找下一位乡亲问问。', 1: '四处走走，熟悉一下。', 2: '打倒这里的白莲教众！', 3: '打倒他们的头目！',
        4: '打倒这里的白莲教众！', 5: '把这里的白莲教众清除干净！', 6: '抓住白莲教众，把他们摔出去！',
        7: '敌人太多了……', 8: '（过了些时日）', 9: '小心脚下。'}
# the missions' table (BattleScene.missionTable): type of each mission, and where its talk moves the player
TYPES = [5, 8, 0, 0, 0, 9, 5, 0, 0, 7, 0, 0, 6, 6, 0, 0, 8, 0, 5, 0, 0, 5, 0, 8, 0, 0, 2, 0, 0, 8, 0, 4,
         0, 0, 0, 8, 0, 0, 0, 6, 0, 0, 0, 8, 3, 8, 0, 2, 0, 8, 0, 4, 4, 4, 4, 0, 0, 0, 8, 0, 3, 0]
MOVES = {10: '100`36`8', 37: '100`36`8', 47: '116`3`10', 52: '100`36`8'}


def script(m):
    return '`'.join(['-1', '-1', MOVES.get(m, '-1'), 'S', '', '', '', 'S', '任务%d：%s' % (m + 1, GOAL[TYPES[m]])])


TALK = [script(m) for m in range(62)] + [
    '白莲教的阴谋终于被粉碎了。\n乡亲们又过上了太平日子。\n\n全剧终',
    '兵器可以加强一级，要付出材料。', '兵器可以再加强一级。', '护身可以加强一级，要付出材料。', '护身可以再加强一级。',
    '银两或材料不够啊。', '加强好了！', '已经是最强了。'] + [''] * 10 + [
    '伤药', '力丸', '解毒散', '铁块', '皮革', '灵石', '银两', '', '目标达成！',
    '伤药：恢复体力。', '力丸：一段时间内力气大增。', '解毒散：解除中毒。', '铁块：加强兵器的材料。',
    '皮革：加强护身的材料。', '灵石：加强用的稀有材料。', '银两：在店里买东西。',
    '上下键翻页，左右键滚动。`打倒白莲教众会掉落物品。`0键使用伤药。`#键使用力丸。`*键使用解毒散。`在镇上找店主买卖。',
    '买伤药`加强兵器`买力丸`加强护身`买解毒散',
    '-1`-1`-1`S```B`客官，看看需要些什么？',
    '-1`-1`-1`S```B`客官慢走！',
    '-1`-1`-1`S```C`镇上最近不太平啊。',
    '-1`-1`-1`S```M`孩子，路上小心。',
    '',
    'S`我中毒了，得用解毒散（*键）。', 'S`体力不多了，用伤药（0键）。', 'S`这家伙会扔东西，小心！',
    'S`这家伙会投掷，躲开它！', 'S`力气满了，可以使出绝招！', 'S`我……还不能倒下……']
pack('talk.pak', TALK)

# /OhterTalk.pak: read by talk source 1 at entry missionTable[mission][0][1]
pack('OhterTalk.pak', ['-1`-1`-1`S```S`这里好像没什么了。'])

# /world.pak: sprite images, templates (Sprite.fromData), maps.
IMAGES = []


def images(*specs):
    first = len(IMAGES)
    IMAGES.extend(png(*s) for s in specs)
    return first, len(specs)


def box(ident, x, y, z, w, d, h):
    return struct.pack('>i', ident) + struct.pack('bbbBBB', x, y, z, w, d, h)


def body(w, h, reach, attack):
    """Hit boxes of a figure: 0 feet (id 1), 1 body, 2 reach in front (id attack), 3 hand, 4 raised hand, 5 head."""
    return [box(1, -w // 2 + 2, -3, 0, w - 4, 6, h - 4), box(1, -w // 2, -4, 0, w, 8, h),
            box(attack, 2, -5, 4, reach, 10, h - 8), box(0, w // 2, 0, h // 2, 1, 1, 1),
            box(0, w // 2, 0, h - 8, 1, 1, 1), box(0, 0, 0, h, 1, 1, 1)]


def sprite(ident, layer, imgs, poses, seqs, sets):
    """Sprite.readData format: images, poses (hit set, parts), sequences, hit box sets, mirror built, layer, id, data sizes."""
    first, count = imgs
    out = bytes([count, 0, first, count, len(poses)])
    for hit, parts in poses:
        out += struct.pack('bB', hit, len(parts)) + b''.join(struct.pack('Bbbb', *p) for p in parts)
    out += bytes([len(seqs)]) + b''.join(bytes([len(s)] + s) for s in seqs)
    out += bytes([len(sets)]) + b''.join(bytes([len(s)]) + b''.join(s) for s in sets)
    return out + bytes([4, layer << 4, ident, 20, 4, 10])


def figure(ident, layer, w, h, rgb, nseq, attacks, lengths={}):
    """A fighter: pose 0 standing (reach id 2, can be grabbed), 1 attacking (reach id 1), 2 otherwise."""
    imgs = images((w, h, rgb), (w + 10, h, tuple(min(255, c + 60) for c in rgb)), (w, h - 4, tuple(c // 2 for c in rgb)))
    poses = [(0, [(0, -w // 2, -h, 0)]), (1, [(1, -w // 2, -h, 0)]), (2, [(2, -w // 2, -h + 4, 0)])]
    seqs = [[1 if s in attacks else 0 if s < 2 else 2] * lengths.get(s, 6) for s in range(nseq)]
    return sprite(ident, layer, imgs, poses, seqs, [body(w, h, 18, 2), body(w, h, 18, 1), body(w, h, 18, 0)])


def thing(ident, layer, w, h, rgb, nseq, attacks=(), frames=4, z=0):
    imgs = images((w, h, rgb))
    poses = [(0, [(0, -w // 2, -h - z, 0)]), (1, [(0, -w // 2, -h - z, 0)])]
    seqs = [[1 if s in attacks else 0] * frames for s in range(nseq)]
    return sprite(ident, layer, imgs, poses, seqs, [body(w, h, w, 0), body(w, h, w, 1)])


ENEMY_ATTACKS = (2, 7, 9, 10, 11, 12, 13, 14, 15)
ENEMY_LENGTHS = {2: 12, 10: 22, 11: 17}
NONE = box(0, 0, 0, 0, 0, 0, 0)
door_imgs = images((12, 12, GOLD), (16, 32, (150, 80, 200)), (16, 32, (40, 150, 150)), (16, 32, (220, 230, 80)))
TEMPLATES = [
    figure(0, 3, 20, 36, BLUE, 30, (2, 4, 5, 6, 7, 9, 11, 13, 14, 21, 23, 26, 27), {8: 24}),
    figure(1, 5, 20, 36, RED, 16, ENEMY_ATTACKS, ENEMY_LENGTHS),
    figure(2, 5, 20, 36, (200, 110, 40), 16, ENEMY_ATTACKS, ENEMY_LENGTHS),
    figure(3, 5, 20, 36, (170, 60, 120), 16, ENEMY_ATTACKS, ENEMY_LENGTHS),
    thing(4, 8, 16, 16, (250, 240, 120), 5),
    # exits and mission triggers: 0 guide arrow (left, up, right, down), 1-4 triggers (1, 2, 4 walked into, 3 talked to),
    # 5 exit, 6 exit to take now
    sprite(5, 7, door_imgs,
           [(3, [(0, -6, -20, 2)]), (3, [(0, -6, -20, 6)]), (3, [(0, -6, -20, 0)]), (3, [(0, -6, -20, 5)]),
            (1, [(1, -8, -32, 0)]), (2, [(1, -8, -32, 0)]), (0, [(2, -8, -32, 0)]), (0, [(3, -8, -32, 0)])],
           [[0, 1, 2, 3], [4], [4], [5], [4], [6], [7]],
           [[box(1, -8, -24, 0, 16, 48, 32)] + [NONE] * 5, [NONE, box(1, -16, -24, 0, 32, 48, 40)] + [NONE] * 4,
            [NONE, box(0, -12, -12, 0, 24, 24, 40)] + [NONE] * 4, [NONE] * 6]),
    sprite(6, 4, images((16, 5, DARK)), [(0, [(0, -8, -2, 0)])], [[0, 0]], [[NONE] * 6]),
    thing(7, 6, 10, 10, (160, 120, 80), 8, (2, 6)),
    figure(8, 5, 20, 36, (120, 160, 40), 16, ENEMY_ATTACKS, ENEMY_LENGTHS),
    thing(9, 6, 10, 10, (120, 120, 120), 4, (1,)),
    thing(10, 6, 10, 10, (200, 60, 60), 8, (0, 1, 3, 4, 5, 6, 7)),
    figure(11, 5, 28, 44, (120, 20, 20), 16, ENEMY_ATTACKS, ENEMY_LENGTHS),
    figure(12, 5, 28, 44, (90, 20, 110), 16, ENEMY_ATTACKS, ENEMY_LENGTHS),
    ] + [thing(i, 9 if i in (17, 19) else 1, 20 if i in (17, 19) else 16, 36 if i in (17, 19) else 16,
               (80, 200, 220) if i in (17, 19) else GREY, 1) for i in range(13, 22)] + [
    thing(22, 8, 8, 8, GOLD, 1, z=40)]


def door(col, row, way, target):
    """An exit taken with the key of its way: 0 down, 1 right, 2 up, 3 left."""
    return (5, col, row, way, target)


def trigger(col, row, group):
    return (5, col, row, 0, 0x80 | group)


def wave(col, row, template, count, repeats):
    return (template, col, row, 0, 0x80 | (count - 1) << 4 | repeats << 1)


def lock(col, row, half, most):
    """Holds the view within half x half a view height of this column while at most `most` enemies fight."""
    return (1, col, row, 0, half << 4 | most)


def place(col, row, template):
    return (template, col, row, 3, 0x81)


LANES = [(6, 12), (7, 9), (7, 12), (6, 13), (4, 11), (4, 10), (7, 9), (5, 10), (3, 13), (3, 13), (4, 10), (7, 12),
         (3, 13), (7, 9), (6, 13), (6, 13), (6, 13), (7, 12), (7, 12), (4, 10), (3, 13), (3, 13)]


def fight(home, waves, cols=44, extra=()):
    """A map with its exit to the town on the left at `home` and waves of enemies held in view around column 20."""
    row = home[1]
    recs = [door(0, row, 3, home[0]), lock(18, row, 1, 3)] + [wave(20 + i, row, t, n, r) for i, (t, n, r) in enumerate(waves)]
    return cols, recs + list(extra)


MAPS = [
    (70, [door(0, 8, 3, 1), door(0, 11, 3, 4), door(19, 13, 0, 2), door(11, 13, 0, 8), door(41, 13, 0, 5),
          trigger(4, 8, 3), trigger(4, 11, 15), trigger(36, 6, 4), trigger(19, 6, 8), trigger(50, 6, 9), trigger(28, 6, 10)]),
    (40, [door(39, 8, 1, 0), trigger(1, 8, 0), lock(14, 8, 1, 3), wave(16, 8, 1, 2, 2)]),
    (70, [door(0, 10, 3, 0), door(67, 13, 0, 3), trigger(3, 10, 5), lock(20, 10, 1, 3), wave(22, 10, 2, 2, 2),
          lock(44, 10, 1, 3), wave(46, 10, 1, 3, 2)]),
    (60, [door(0, 10, 3, 2), trigger(3, 10, 6), trigger(45, 9, 7), lock(43, 10, 1, 4), wave(47, 10, 3, 2, 3), wave(48, 10, 8, 2, 3)]),
    fight((0, 8), [(1, 2, 4), (2, 2, 4)], extra=[trigger(3, 8, 11)]),
    (50, [door(0, 7, 3, 0), trigger(3, 7, 19), lock(36, 7, 1, 3), place(40, 6, 12)]),
    (40, [door(0, 8, 3, 0), door(39, 8, 1, 7)]),
    (55, [door(0, 7, 3, 1), trigger(3, 8, 16), trigger(47, 9, 17)]),
    fight((0, 8), [(1, 2, 2), (2, 1, 2)], extra=[trigger(3, 8, 12)]),
    fight((0, 8), [(2, 2, 2), (3, 1, 2)], extra=[trigger(3, 8, 13)]),
    fight((0, 7), [(1, 2, 3)]),
    fight((0, 10), [(1, 2, 3), (2, 2, 2)], extra=[trigger(3, 10, 14)]),
    fight((0, 8), [(1, 2, 3)]),
    (40, [door(0, 8, 3, 0), door(39, 8, 1, 7)]),
    (40, [door(0, 9, 3, 1), trigger(3, 9, 20)]),
    fight((1, 9), [(2, 2, 3)]),
    fight((17, 10), [(3, 2, 2)]),
    (40, [door(0, 10, 3, 0), door(39, 10, 1, 3)]),
    fight((0, 10), [(1, 2, 3), (2, 2, 2), (3, 2, 2)], extra=[door(43, 10, 1, 16)]),
    (40, [door(0, 7, 3, 0), trigger(3, 7, 18)]),
    fight((0, 8), [(2, 2, 3)]),
    fight((0, 8), [(3, 2, 3)]),
]


def blocks(cols, lanes, recs):
    """The map's picture: a wall over the lanes, the floor, a post every 8 columns, and each talking place."""
    top, bottom = lanes
    out = [(0, top - 3, cols, 3, 70, 60, 70), (0, top, cols, bottom - top + 1, 128, 96, 64)]
    out += [(c, top - 2, 1, 2, 100, 90, 100) for c in range(4, cols, 8)]
    out += [(r[1], r[2] - 1, 1, 2, 200, 160, 220) for r in recs if r[0] == 5 and r[4] & 0x80 and r[2] and r[4] & 0x3f in (3, 4, 8, 9, 10)]
    return out


def level(m, cols, recs):
    data = struct.pack('>BBH', cols, 14, len(recs)) + b''.join(struct.pack('>5h', *r) for r in recs)
    pic = blocks(cols, LANES[m], recs)
    return data + bytes([len(pic)]) + b''.join(bytes(b) for b in pic)


pack('world.pak', [bytes([len(IMAGES), len(TEMPLATES)])] + IMAGES + TEMPLATES + [level(m, *spec) for m, spec in enumerate(MAPS)])
