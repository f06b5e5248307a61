#!/usr/bin/env python3
"""Writes every resource file the game reads into src/main/resources/ (layouts: resources.md).

    python3 tools/make_resources.py

Art and sounds are PLACEHOLDERS: every image is a PNG of one flat opaque colour (heroes blue/purple/
teal, enemies red, people orange, chests gold, signs white, walls grey, the path sand, grass green)
and a0..a6 are the same silent MIDI file. The game data is the smallest set that reaches every job.

Walkthrough. The hero moves half a tile per key press: 1 = x-1, 3 = y-1, 7 = y+1, 9 = x+1.
A hit entry undoes the step, so the hero stays in front of it (1 press from half-x 8, 2 from 9);
kind 4 entries fire every time unless their script marks them done.

Level 0 (9x15, home). New game (title 新的冒险, story scrolls or -6) runs script 0: hero on (4,1).
The sand path is column x=4: press 7 twice per row to reach row y, then 1 (entry at x=3) or 9
(entry at x=5) until it fires. Walls: x=2 for y=8..14 and y=8 for x=0..2; gate at (2,11).
  (3,1) kind 0  dialog /t 0 (two speakers; the first segment fills two pages, 5 turns pages)
  (5,1) kind 2  pickup item 1 "得到竹剑" (once)
  (3,2) kind 4  script 5  elder: 1st visit talk + gift item 17, 2nd visit gift item 49, then
                          "礼物送完了" (scripts 5-8: ops 13/14/12/24/25/27/1/19)
  (5,2) kind 4  script 1  herb exchange (op 32); each material (ids 0..15) trades for 5 herbs
  (3,3) kind 4  script 2  training (op 50): 开始练习 = practice battle row 3, rows 2-4 = /t 133-135
  (5,3) kind 4  script 3  place list: unlock places 0 and 3 (op 41), list (op 40, cursor on 3):
                          5 on place 3 runs script 71 (level 1), on place 0 script 64 (home)
  (3,4) kind 4  script 9  hint battle: talk, op 45 (row 4), op 47 hero 1 joins in the battle,
                          op 46, caption after the reward, op 15 marks it done (party 1 -> 3)
  (5,4) kind 4  script 10 visitor: op 8 camera, op 17 shows hero 2 at (8,4), op 0 walks it left,
                          op 10 faces, op 9 wait, op 7 center, talk, op 18 hides it, op 28 party 7
                          (all three, healed), ops 11/48 waits, caption, op 15 marks it done
  (3,5) kind 4  script 11 bandit: talk, op 2 battle row 8 (acts first, one-shots a hero, dies to one
                          hit): alone = defeat (饮恨, -7 to title); with 2-3 members one falls,
                          the rest win ("险胜！"). Do 9/10 first to get a fallen member for 12.
  (5,5) kind 4  script 12 revive (op 44, then op 5): cost = levels of the fallen in herbs
                          (从了 -6 pays; 闪了/离开 -7); trade at (5,2) if herbs are short
  (3,6) kind 4  script 13 lever: op 37 makes gate tile 22 walkable, op 36 trigger 0 shows the open
                          gate, "门开了" the first time, later "门早已开了" (ops 13/14/19/29/24)
  (5,6) kind 5  stone: blocks the first step only
  (3,7) kind 4  script 4  ending: op 43 full-screen line, op 22 -> ending text -> title
  (7,9) kind 1  battle row 4 (wolf, one hit): row 9, press 9 until x=6 (it fires within 1 tile)
  (0,11) kind 2 pickup item 73 "得到竹环" behind the gate: pull the lever, then row 11, press 1
  (7,13) kind 1 battle row 6 (hp 100: the third hit opens the combo window): row 13, press 9
Level 1 (10x10, north; random encounters rows 4..5 on every 16th step). Arrive on (1,1).
  (1,0) kind 4  script 3  place list (press 3 once); place 0 goes home
  (0,1) kind 0  dialog /t 6 (press 1 once)
  (3,1) kind 4  script 14 boss (press 9 four times): talk, op 16 battle row 7 stage 1, op 36
                          trigger 1 hides the boss, op 6 hero onto (3,1), op 39 marks it done,
                          op 30 slot 1, op 41 unlocks place 5, message
Other scripts: 0 new game: op 3 level 0, op 6 hero (4,1), op 37 gate closed again, op 49 caption.
  64 place 0 (home): op 3 0, op 6 (4,1), op 33 0,0 (encounters off), op 20 re-arms both kind-1 battles.
  71 place 3 (north): op 43 title, op 35 slot 0, op 3 1, op 6 (1,1), op 33 1,2 (encounters on).
  99 place 5 (one-time shortcut): op 42 locks place 5 again, op 12 jumps to 64.
  Every other script number below 112 is a single op 5 (places 1,2,4,6,7 are never unlocked).
Menu and title jobs need no data of their own: -6 on the map opens the menu (save, status, items).
Counters: 1 elder met, 2 lever pulls, 3 gifts left. Speaker numbers in TEXT are arbitrary (<= 39).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- colours and picture sizes
GRASS, PATH, WALL, GATE, TILE = 0x3C8C3C, 0xC8B478, 0x505050, 0x8B5A2B, 0x707058
HERO = (0x2050FF, 0xA040D0, 0x00B0B0)
RED, DARKRED, YELLOW, CREAM, WHITE, GREY = 0xD02020, 0x901010, 0xFFE000, 0xFFF799, 0xFFFFFF, 0x909090

TILES = [(32, 16, {0: GRASS, 1: PATH, 20: WALL, 21: GATE}.get(i, TILE)) for i in range(80)]
ICONS = [(16, 8, WHITE), (18, 18, 0xFF8000), (18, 18, 0x40C040), (18, 18, 0x4080FF), (18, 18, CREAM),
         (20, 10, YELLOW), (20, 10, 0xFFB000), (20, 10, 0xFF6000), (7, 5, CREAM), (6, 9, CREAM),
         (6, 9, CREAM), (7, 5, CREAM), (10, 10, CREAM), (10, 10, 0xDC7C41)] + \
        [(8, 8, c) for c in HERO] + [(8, 8, RED), (6, 6, YELLOW), (8, 30, 0x606060), (18, 18, 0x00FF80),
         (32, 16, YELLOW), (12, 12, 0xFF80FF), (99, 15, YELLOW), (10, 7, WHITE)] + \
        [(8, 8, c) for c in HERO] + [(57, 6, WHITE), (1, 1, GREY), (8, 8, YELLOW), (8, 8, WHITE),
         (8, 8, RED), (21, 21, 0xFF40FF), (80, 5, 0x0539B0), (17, 17, 0x404040)]
SPRITES = ([(24, 24, (DARKRED, RED)[k % 2]) for k in range(28)]     # enemies: attack, idle frame per kind
           + [(16, 16, YELLOW)] * 11 + [(24, 24, 0x80C0FF)] * 16    # hit effects, combo poses
           + sum(([(16, 24, c)] * 12 + [(24, 24, c)] * 4 for c in HERO), []))   # per hero: walk, battle
BACKS = [(128, 128, 0x102050), (60, 47, 0x2E5E2E), (60, 47, 0x5E4E2E), (60, 47, 0x2E2E5E), (80, 40, 0x604020)]
BORDERS = [(80, 16, 0x404080), (96, 8, 0x408040), (43, 12, WHITE), (128, 25, 0x303030), (40, 15, 0xD0B080)]
LOGO = [(177, 77, 0x204080), (123, 127, GREY)]
# map objects: /m frames 0..7 and /r table 12 (name, w, h, anchorX, anchorY, colour)
OBJECTS = [('rock', 32, 24, 0, 7, GREY), ('person', 16, 24, -8, 15, 0xFF8000), ('chest', 16, 12, -8, 3, 0xFFD700),
           ('gate', 32, 24, 0, 7, GATE), ('open gate', 32, 8, 0, -5, 0xD2B48C), ('sign', 8, 16, -12, 7, WHITE),
           ('shrine', 16, 24, -8, 15, 0xFF80C0), ('portal', 24, 16, -4, 7, 0xFF00FF)]
ROCK, PERSON, CHEST, GATE_IMG, OPEN_GATE, SIGN, SHRINE, PORTAL = range(len(OBJECTS))

# ---------------------------------------------------------------- units and items (/r table 2)
#         str  vit agi int hp/5 exp gold - -  hp/lv exp/lv - - -
HEROES = [20, 5, 30, 2, 20, 0, 0, 0, 0, 5, 0, 0, 0, 0]
ENEMIES = {3: [5, 0, 0, 10, 4, 10, 0, 0, 0, 1, 1, 0, 0, 0],      # practice (training: -1/-1/-5)
           4: [5, 0, 0, 10, 2, 10, 0, 0, 0, 1, 1, 0, 0, 0],      # wolf: one hit
           5: [6, 0, 0, 10, 3, 12, 0, 0, 0, 1, 1, 0, 0, 0],      # boar: one hit
           6: [5, 0, 0, 10, 20, 20, 0, 0, 0, 1, 1, 0, 0, 0],     # tough: hp 100, for combos
           7: [8, 0, 0, 10, 6, 30, 0, 0, 0, 1, 2, 0, 0, 0],      # boss (op 16: +3/+3/+15)
           8: [200, 0, 0, 20, 2, 10, 0, 0, 0, 0, 1, 0, 0, 0]}    # bandit: acts first, one-shots a hero
CLASSES = [HEROES] * 3 + [ENEMIES.get(k, ENEMIES[4]) for k in range(3, 17)]
PREFIX = '木竹石铜铁钢银金玉青紫赤玄灵神圣'
GROUPS = [(0, 16, '剑刀枪'), (1, 8, '甲铠袍'), (2, 6, '环佩符')]   # category, per hero, suffix per hero
MATERIALS = '铜钱 狼牙 熊胆 鹰羽 蛇蜕 虎骨 鹿角 蜂蜜 灵芝 人参 雪莲 珍珠 琥珀 玛瑙 水晶 金砂'.split()
ITEMS, ITEM_NAMES = [], []
for cat, per, suffix in GROUPS:
    for owner in range(3):
        for n in range(per):
            bonus = [0, 0, 0, 0, 0]
            bonus[cat] = n * (5 if cat == 2 else 1)           # attack / defence / recovery %
            value = 5 if len(ITEMS) < 16 else 0             # rows 0..15: a material trades for 5 herbs
            ITEMS.append([cat, 1 << owner] + bonus + [0, value, 0])
            ITEM_NAMES.append(PREFIX[n] + suffix[owner])

# ---------------------------------------------------------------- text (/t) — id: [(speaker, text)]
FILLER = [(0, '……')]
T_VILLAGER, T_ELDER, T_SOLDIER, T_VISITOR, T_BANDIT, T_BOSS, T_SIGN, T_NO_GIFT, T_GATE, T_GATE_AGAIN, \
    T_LATER, T_NORTH, T_HOWTO, T_JOINED, T_WON, T_BOSS_WON, T_THREE = range(17)
TEXT = {T_VILLAGER: [(11, '欢迎来到小村！村里的人都很友善，四处走走吧。'), (0, '好的，谢谢！')],
        T_ELDER: [(11, '年轻人，我有两件礼物送给你。'), (0, '多谢老人家！')],
        T_SOLDIER: [(8, '前面有野狼！按5键攻击它。'), (0, '我来帮忙！')],
        T_VISITOR: [(1, '我也想和你们一起去冒险。'), (0, '欢迎！')],
        T_BANDIT: [(6, '此路是我开！'), (0, '休想！')],
        T_BOSS: [(23, '我就是这里的头领！'), (0, '看招！')],
        T_SIGN: [(35, '北方荒原，野兽出没。')],
        T_NO_GIFT: [(0, '礼物送完了')], T_GATE: [(0, '门开了')], T_GATE_AGAIN: [(0, '门早已开了')],
        T_LATER: [(0, '多年以后……')], T_NORTH: [(0, '来到北方荒原')],
        T_HOWTO: [(0, '按1379键行走'), (0, '左软键打开菜单')],
        T_JOINED: [(0, '同伴加入了队伍')], T_WON: [(0, '险胜！')], T_BOSS_WON: [(0, '打败了头领')],
        T_THREE: [(0, '三人同行')],
        133: [(0, '战斗中按5键攻击，第三击后可以连击。')],
        134: [(0, '装备用得越久，熟练度越高。')],
        135: [(0, '战斗中按1到3键用草药加血。')]}
TEXT_COUNT = 136

STORY = ['天下大乱，', '少年离开家乡，', '踏上了冒险之路。']
ENDING = ['冒险告一段落。', '谢谢游玩！', '（占位数据）']
HELP = [['这是一个小小的', '测试用冒险。', '图片和声音', '都是占位资源。', '走到人物旁边', '就会触发事件。'],
        ['1379键行走', '5键确认攻击', '左软键菜单', '右软键返回', '战斗中1-3加血'],
        ['占位数据', '由生成脚本写出']]

# ---------------------------------------------------------------- scripts (/r table 4)
OPS = dict(walk=0, talk=1, battle=2, level=3, nop=5, place=6, center=7, camera=8, wait=9, face=10,
           wait10=11, jump=12, if_=13, else_=14, done=15, battle4=16, show=17, hide=18, msg=19,
           undone=20, ending=22, add=24, sub=25, bag=27, party=28, msg2=29, lock=30, exchange=32,
           encounters=33, visit=35, trigger=36, walkable=37, done_here=39, places=40, unlock=41,
           relock=42, screen=43, revive=44, hint_battle=45, end_hint=46, join=47, wait4=48,
           caption=49, training=50)
GT, EQ = 0, 1                      # op 13 tests
GATE_TILE = 21                     # tileWalkable index of tile byte 22 (the gate)
HOME = [('level', 0), ('place', 0, 4, 1)]
SCRIPTS = {
    0: HOME + [('walkable', GATE_TILE, 0), ('caption', T_HOWTO)],
    1: [('exchange',)],
    2: [('training',)],
    3: [('unlock', 0), ('unlock', 3), ('places',)],
    4: [('screen', T_LATER), ('ending',)],
    5: [('if_', 1, EQ, 0), ('jump', 6), ('else_',), ('jump', 7)],
    6: [('talk', T_ELDER), ('add', 1, 1), ('add', 3, 2), ('jump', 7)],
    7: [('if_', 3, GT, 0), ('jump', 8), ('else_',), ('msg', T_NO_GIFT)],
    8: [('sub', 3, 1), ('if_', 3, EQ, 1), ('bag', 17, 1), ('else_',), ('bag', 49, 1)],
    9: [('talk', T_SOLDIER), ('hint_battle', 1, 1), ('join', 1), ('end_hint',), ('caption', T_JOINED),
        ('done', 0, 3, 4)],
    10: [('camera', 8, 4), ('show', 2, 8, 4), ('walk', 2, 0, 2), ('face', 0, 2), ('face', 3, 0), ('wait', 10),
         ('center',), ('talk', T_VISITOR), ('hide', 2), ('party', 7), ('wait10',), ('wait4',),
         ('caption', T_THREE), ('done', 0, 5, 4)],
    11: [('talk', T_BANDIT), ('battle', 5), ('msg', T_WON)],
    12: [('revive',), ('nop',)],
    13: [('walkable', GATE_TILE, 1), ('trigger', 0), ('if_', 2, EQ, 0), ('msg', T_GATE), ('else_',),
         ('msg2', T_GATE_AGAIN), ('add', 2, 1)],
    14: [('talk', T_BOSS), ('battle4', 4, 0, 1), ('trigger', 1), ('place', 0, 3, 1), ('done_here',),
         ('lock', 1), ('unlock', 5), ('msg', T_BOSS_WON)],
    64: HOME + [('encounters', 0, 0), ('undone', 0, 7, 9), ('undone', 0, 7, 13)],
    71: [('screen', T_NORTH), ('visit', 0), ('level', 1), ('place', 0, 1, 1), ('encounters', 1, 2)],
    99: [('relock', 5), ('jump', 64)],
}
SCRIPT_COUNT = 112                 # place list runs scripts up to 111

# ---------------------------------------------------------------- levels, entries, triggers
LEVELS = [['....=....'] * 8 + ['###.=....'] + ['..#.=....'] * 2 + ['..G.=....'] + ['..#.=....'] * 3,
          ['..........'] * 6 + ['.....#####'] + ['..........'] * 3]
TILE_BYTES = {'.': 1, '=': 2, '#': 21, 'G': 22}
# (level, x, y, kind, value, object picture or None)
ENTRIES = [(0, 3, 1, 0, T_VILLAGER, PERSON), (0, 5, 1, 2, 1, CHEST), (0, 3, 2, 4, 5, PERSON),
           (0, 5, 2, 4, 1, PERSON), (0, 3, 3, 4, 2, PERSON), (0, 5, 3, 4, 3, SIGN), (0, 3, 4, 4, 9, PERSON),
           (0, 5, 4, 4, 10, SIGN), (0, 3, 5, 4, 11, PERSON), (0, 5, 5, 4, 12, SHRINE), (0, 3, 6, 4, 13, SIGN),
           (0, 5, 6, 5, 0, ROCK), (0, 3, 7, 4, 4, PORTAL), (0, 7, 9, 1, 1, None), (0, 0, 11, 2, 73, CHEST),
           (0, 7, 13, 1, 3, None),
           (1, 1, 0, 4, 3, SIGN), (1, 0, 1, 0, T_SIGN, SIGN), (1, 3, 1, 4, 14, PERSON)]
EXTRA_OBJECTS = [(0, 2, 8, ROCK), (0, 2, 11, GATE_IMG), (0, 2, 14, ROCK), (1, 5, 6, ROCK), (1, 9, 6, ROCK)]
# (level, x, y, link = picture + 1, 0 hides); level -1 never matches
TRIGGERS = [(0, 2, 11, OPEN_GATE + 1), (1, 3, 1, 0)] + [(-1, 0, 0, 0)] * 5


# ---------------------------------------------------------------- writers
def png(w, h, rgb):
    """One flat colour: 1-bit palette PNG, IHDR, PLTE, IDAT, IEND."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes((w + 7) // 8)) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 1, 3, 0, 0, 0))
            + chunk(b'PLTE', rgb.to_bytes(3, 'big')) + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def container(frames):
    """u8 count, s32 offsets, data; one extra offset closes the last frame."""
    offsets, pos = [], 0
    for f in frames + [b'']:
        offsets.append(pos)
        pos += len(f)
    return bytes([len(offsets)]) + b''.join(struct.pack('>i', o) for o in offsets) + b''.join(frames)


def pictures(table):
    return [png(w, h, c) for w, h, c in table]


def text_block(lines):
    return struct.pack('>H', len(lines)) + b''.join(
        struct.pack('>H', len(line.encode())) + line.encode() for line in lines)


def sbytes(values):
    return bytes(v & 0xFF for v in values)


def level_map(index):
    rows = LEVELS[index]
    tiles = bytes(TILE_BYTES[c] for row in rows for c in row)
    objects = sorted([(y, x, img) for lv, x, y, kind, v, img in ENTRIES if lv == index and img is not None]
                     + [(y, x, img) for lv, x, y, img in EXTRA_OBJECTS if lv == index])
    return (bytes([len(rows[0]), len(rows)]) + tiles + bytes([1] * len(OBJECTS))
            + struct.pack('>i', len(objects)) + b''.join(sbytes([x, y, img, 0]) for y, x, img in objects))


def scripts():
    starts, commands = [], []
    for n in range(SCRIPT_COUNT):
        starts.append(len(commands))
        for cmd in SCRIPTS.get(n, [('nop',)]):
            args = list(cmd[1:]) + [0] * (4 - len(cmd))
            commands.append(struct.pack('>bBbb', OPS[cmd[0]], *args))
    return struct.pack('>hh', len(commands), SCRIPT_COUNT) + struct.pack('>%dh' % len(starts), *starts) + b''.join(commands)


def game_data():
    # combo hits: 3 heroes all start at index 0; 4 indexes -> cell 0, 2 impact frames each; 2 cells
    # (hero pose 39+A, offsets 0, effect 28+D or none)
    ranges = (struct.pack('>bh', 3, 2) + bytes([0, 0, 0]) + struct.pack('>b4h', 4, 0, 0, 0, 0) + bytes([2] * 4)
              + struct.pack('>bhhbhh', 0, 0, 0, -1, 0, 0) + struct.pack('>bhhbhh', 1, 0, 0, 0, 0, 0))
    units = sbytes([len(CLASSES), len(ITEMS)] + sum(CLASSES, []) + sum(ITEMS, []))
    slots = bytes([4] + [0] * 16)                                   # 4 slots, fields unused
    triggers = struct.pack('>h', len(TRIGGERS)) + b''.join(sbytes(t) for t in TRIGGERS)
    names = ITEM_NAMES + MATERIALS
    frames = bytes([len(OBJECTS)]) + b''.join(sbytes([w, h, 0, ax, ay, 0]) for _, w, h, ax, ay, _ in OBJECTS)
    rows = sorted((e[:5] for e in ENTRIES), key=lambda e: (e[0], e[2], e[1]))     # by level, then (y, x)
    entries = bytes([len(rows)]) + b''.join(sbytes(e) for e in rows)
    return (b'\0' + ranges + units + slots + scripts() + triggers + text_block(ENDING)
            + b''.join(text_block(h) for h in HELP) + text_block(names) + text_block(STORY) + frames + entries)


def dialog_text():
    """u8 N, u16 pairs, N x (s16 firstPair, s8 pairCount, u16 textOffset, u16 textBytes), pairs, UTF-8."""
    seen, pairs, body, table = {}, [], b'', []
    for i in range(TEXT_COUNT):
        segments = tuple(TEXT.get(i, FILLER))
        if segments not in seen:
            data = ''.join(t for _, t in segments).encode()
            seen[segments] = struct.pack('>hbHH', len(pairs), len(segments), len(body), len(data))
            pairs += [(len(t), speaker) for speaker, t in segments]
            body += data
        table.append(seen[segments])
    return struct.pack('>BH', TEXT_COUNT, len(pairs)) + b''.join(table) + b''.join(bytes(p) for p in pairs) + body


MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000460FF2F00')   # silent, 26 bytes


def main():
    files = {'l': container(pictures(LOGO)), 'r': game_data(), 'c': container(pictures(TILES)),
             'm': container(pictures([(w, h, c) for _, w, h, _, _, c in OBJECTS] + [(8, 8, GREY)] * (52 - len(OBJECTS)))
                            + [level_map(i) for i in range(len(LEVELS))]),
             'u': container(pictures(SPRITES)), 'b': container(pictures(BACKS)),
             'f': container(pictures(BORDERS)), 'i': container(pictures(ICONS)), 't': dialog_text()}
    files.update({'a%d' % n: MIDI for n in range(7)})
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-3s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
