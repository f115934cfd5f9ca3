#!/usr/bin/env python3
"""Writes every numbered resource of the game into src/main/resources.

Plain files "/N" are a u16 length and the payload. Block files "/K" are an s32 count (at most
18), count x (s32 absolute offset, s32 size) and the entries; entry i is read as id K<<16|i.
Run:  python3 tools/make_resources.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(fmt, *values):
    return b''.join(struct.pack('>' + fmt, v) for v in values)


def plain(n, payload):
    assert len(payload) < 65536
    with open(os.path.join(OUT, str(n)), 'wb') as f:
        f.write(pack('H', len(payload)) + payload)


def block(n, entries):
    assert 1 <= len(entries) <= 18
    head, pos = pack('i', len(entries)), 4 + 8 * len(entries)
    for e in entries:
        assert len(e) <= 34816
        head += pack('i', pos, len(e))
        pos += len(e)
    with open(os.path.join(OUT, str(n)), 'wb') as f:
        f.write(head + b''.join(entries))


# ---------------------------------------------------------------- images
def chunk(tag, data):
    return pack('I', len(data)) + tag + data + pack('I', zlib.crc32(tag + data) & 0xFFFFFFFF)


def png(w, h, clear=True, bits=None):
    """1-bit palette PNG, colour 0 level byte 0 (black); clear adds tRNS alpha 0 for it. Blank with
    that one colour, or with bits (one int per row, high bit left) set in a colour 1 of level 255."""
    rows = b''.join(b'\0' + (r << -w % 8).to_bytes((w + 7) // 8, 'big') for r in bits or [0] * h)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', pack('I', w, h) + bytes([1, 3, 0, 0, 0]))
            + chunk(b'PLTE', bytes(3) + (b'\xff' * 3 if bits else b''))
            + (chunk(b'tRNS', b'\0') if clear else b'')
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


IMAGES = {  # id: (width, height, transparent)
    6: (96, 61, False), 7: (6, 30, True), 9: (40, 8, True), 11: (5, 40, True), 12: (30, 5, True),
    13: (15, 8, True), 15: (22, 11, True), 16: (16, 8, True), 17: (25, 16, True),
    18: (102, 18, True), 19: (100, 13, True), 21: (48, 6, True), 22: (7, 45, True),
    23: (7, 45, True), 24: (4, 23, True), 25: (12, 6, True), 26: (149, 49, False),
    27: (120, 10, True), 28: (30, 100, True), 29: (40, 12, True), 30: (40, 12, True),
    31: (150, 9, True), 32: (32, 9, True), 33: (176, 16, False), 43: (300, 30, True),
    44: (176, 208, False), 45: (176, 208, False), 46: (176, 208, False), 47: (100, 40, False),
    49: (176, 20, False), 52: (8, 8, True), 53: (8, 8, True), 54: (176, 208, False),
    55: (176, 208, False)}

# raw palettes: 8 = 3 x 16 colours, 10 = 3 x 4, 14 = 3 x 5 (RGB triplets)
def ramp(rgb, n):
    return bytes(min(255, c * (i + 2) // (n + 1)) for i in range(n) for c in rgb)


PALETTES = {8: ramp((160, 90, 40), 16) + ramp((200, 200, 200), 16) + ramp((230, 180, 60), 16),
            10: ramp((255, 255, 0), 4) + ramp((0, 255, 0), 4) + ramp((255, 0, 0), 4),
            14: ramp((255, 255, 255), 5) + ramp((255, 200, 0), 5) + ramp((255, 60, 60), 5)}

# font "/1" #3: s32 strip id, u8 count, count x (u8 char-32, s16 x<<5|width); glyphs as high as the strip.
# The generator's own pixel font for characters 32..126: a word per glyph, an octal digit per row
# (4 left, 2 middle, 1 right pixel) from the cap line down, 5 rows and 2 for descenders, missing
# rows blank. Each glyph is 3 wide in a 4-pixel cell, under one blank row; white on transparent,
# so loadShaded's tint colours it.
GLYPHS = ('0 22202 55 57575 36236 51245 25253 22 24442 21112 0525 0272 000024 007 00002 11244 '
          '75557 26227 61247 71317 55711 74616 34757 71122 75757 75716 0202 02024 12421 0707 42124 '
          '61202 25743 25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 '
          '65555 25552 65644 255521 65655 34216 72222 55557 55552 55775 55255 55222 71247 64446 44211 '
          '31113 25 000007 42 06353 46556 03443 13553 03743 32722 0355316 46555 20627 1011152 45655 '
          '62227 07755 06555 02552 0655644 0355311 05644 03616 27223 05553 05552 05577 05225 0555316 '
          '07367 32623 22222 62326 036').split()
FONT_IMAGE, CELL = 37, 4
assert len(GLYPHS) == 95
FONT = pack('i', FONT_IMAGE) + bytes([95]) + b''.join(
    bytes([i]) + pack('h', CELL * i << 5 | CELL) for i in range(95))   # x stays below 1024
FONT_BITS = [0] + [int(''.join('%x' % (2 * int(g.ljust(7, '0')[y])) for g in GLYPHS), 16) for y in range(7)]
IMAGES[FONT_IMAGE] = (CELL * 95, len(FONT_BITS), True, FONT_BITS)

# ---------------------------------------------------------------- strings (page "/1" #0)
TEXT = {
    0: 'Loading...', 3: 'Press any key', 5: 'The game data could not be loaded.', 6: 'Are you sure?',
    9: 'OK', 10: 'Select', 11: 'Continue match', 12: 'Continue season', 13: 'Continue',
    14: 'New game', 15: 'Options', 16: 'Quick game', 17: 'Exit', 18: 'Settings', 19: 'Sound',
    20: 'Instructions', 21: 'Reset stats', 22: 'About', 23: 'Vibration', 24: 'Back', 25: 'Squad',
    26: 'Statistics', 27: 'Help', 28: 'On', 29: 'Off', 31: 'Played', 32: 'Won', 33: 'Lost',
    34: 'Win %', 35: 'Points for', 36: 'Points against', 37: 'Reset all statistics?', 38: 'Yes',
    39: 'No', 40: 'Play', 41: 'Single game', 42: '5-game season', 43: '12-game season',
    44: '3 min', 45: '7 min', 46: '2 rounds', 47: '4 rounds', 48: '-', 52: 'Team',
    53: 'Opponent', 54: 'Mode', 55: 'Playoffs', 56: 'Quarter', 58: 'Wins: ',
    59: 'Season over.', 60: 'Season over. You missed the playoffs and finished',
    63: 'You won the regular season!', 65: 'You made the playoffs!', 67: 'vs',
    68: 'This ends your season. Start anyway?', 72: 'This ends your saved match. Start anyway?',
    79: 'Standings', 80: 'Info', 81: 'Speed', 82: 'Agility', 83: 'Awareness', 84: 'Power',
    85: 'Hands', 86: 'Routes', 87: 'Blocking', 88: 'Strength', 89: 'Pass rush', 90: 'Tackling',
    91: 'Coverage', 92: 'Kick power', 93: 'Accuracy', 96: 'Penalties',
    97: 'Press any key to toss the coin', 98: 'You won the toss!', 99: 'Kick off', 100: 'Receive',
    101: 'won the toss', 102: 'and will receive.', 103: 'Quit', 104: 'Toss', 105: 'Run',
    106: 'Short pass', 107: 'Long pass', 108: 'Special teams', 109: 'Run defense',
    110: 'Pass defense', 111: 'Deep defense', 112: 'Kickoff',
    113: 'The extra point is good.', 114: 'The two-point try is good.', 115: 'The try fails.',
    117: 'Pass to #in# complete for #g# yards.', 118: 'Pass to #in# complete, no gain.',
    119: 'Pass to #in# complete for a loss of #g#.', 120: '#c# runs for #g# yards.',
    121: '#c# runs for no gain.', 122: '#c# is stopped for a loss of #g#.',
    123: 'Incomplete pass.', 124: 'Fumble by #fu# at the #fs#.', 125: 'Broken up by #b#.',
    126: 'Turnover on downs.', 127: 'First down!', 128: 'Change of possession.',
    129: 'Tackled by #t# at the #s#.', 130: 'Intercepted by #id#!',
    131: 'Recovered by #re# at the #rs#.', 132: 'Down at the #s#.', 133: 'Timeout.',
    134: '#c# returns the kick.', 135: 'Delay of game.', 136: 'Score', 137: 'Total',
    138: 'Pass', 139: 'Rush', 140: 'Time', 141: 'End of 1st quarter', 142: 'Halftime',
    143: 'End of 3rd quarter', 144: 'End of regulation', 145: 'Final',
    148: 'The field goal is good!', 149: 'The field goal is no good.',
    150: 'The extra point is no good.', 151: 'Touchback.', 152: 'Kick out of bounds. Ball on the',
    153: 'Ball downed at the #s#.', 154: 'Out of bounds at the #s#.', 155: 'Intercepted!',
    156: 'Fumble!', 157: 'Touchdown! #c# scores.', 158: 'Safety!', 159: '#c# recovers the kick.',
    160: 'Offside. 5 yards.', 161: 'Offside. 5 yards and a first down.', 162: 'Offside, defense.',
    164: '5 yard penalty.', 165: '5 yards, first down.', 166: 'Penalty accepted.',
    167: 'Penalty accepted. Replay the try.', 168: 'Penalty declined.',
    169: 'Penalty declined. The score stands.', 170: 'Pass interference.',
    171: 'Ball at the spot, first down.', 172: 'Half the distance to the goal.',
    173: 'Half the distance, first down.', 174: 'Offside. Half the distance.',
    175: 'Offside. Half the distance, first down.', 176: 'Final (OT)',
    177: 'Champions! You won the final.', 178: 'You are out of the playoffs.',
    179: 'The regular season is over. You made the playoffs and finished', 180: 'Rival',
    181: 'More games', 182: 'Find more games on our website.'}
PAGE_SIZE = 183
texts = [TEXT.get(n, '') for n in range(PAGE_SIZE)]
starts = [0]
for t in texts:
    starts.append(starts[-1] + len(t))
PAGE = pack('h', PAGE_SIZE) + pack('h', *starts) + ''.join(texts).encode('latin-1')

INSTRUCTIONS = ('New game: pick your team, the opponent, a single game or a season of 5 or 12 '
                'games, and the difficulty. Quick game picks a random opponent.\n'
                'Coin toss: the winner chooses to kick or to receive.\n'
                'Pick a play on the card: up and down change the row, left and right the play, '
                'fire calls it.\nOn offense fire snaps the ball. Fire, *, 0 and # pass to '
                'receivers 1 to 4.\nThe ball carrier runs with the direction keys; fire makes a '
                'move or a dive.\nOn defense * switches player and fire dives to tackle.\n'
                'Kicks: fire starts the meter, fire again stops it.\n# calls a timeout before '
                'the snap.\nScoring: touchdown 6, field goal 3, safety 2, conversion 1 or 2.\n'
                'With penalties on, 5 accepts a penalty and 0 declines it.\n'
                'A tied game goes to overtime from the 25.\n'
                'In a season the rest of the round is played after each of your games; the best '
                'teams of the standings go on to the play-offs.\n'
                'The left soft key leaves a match; continue it from the main menu.')
ABOUT = 'American college football.\nAll teams and players are fictional.'
HELP = ('2 4 6 8: move\n5 or fire: snap, pass, move, tackle\n*, 0, #: pass to receivers 2 to 4\n'
        '*: switch defender\n#: timeout\n5: accept penalty\n0: decline penalty\n'
        'Fire: start and stop the kick meter\nLeft soft key: menu, quit match\n'
        'Right soft key: back\nUp, down: scroll text\nLeft, right: change a setting\n'
        'Sound, vibration and penalties are in Settings.\nCareer statistics are in Options.')

# ---------------------------------------------------------------- animation scripts (AnimationPlayer)
FLAGS, STOP, RISE, GOTO, LAND, SHOVE, WAITBALL, THROW, KICK, MOVE, LOOP, HALT = (
    16384, 16385, 16387, 16390, 16392, 16395, 16396, 16397, 16405, 16408, 16389, 16409)
LOCK, DOWN, NOHIT, GUARD, HOLDING = 1, 2, 8, 0x80, 0x400
RUN, DIVE, JUKE = 64, 96, 80


def pose(group, row):  # group 0 stand, 1 run, 2 action, 3 down (rows: see FRAMES)
    return ((group + 1) << 8) | row


CROUCH, BLOCK, WRAP, PASS, PUNT, JUMP, LUNGE, CHEER = range(8)  # rows of action group 2
STAND = [FLAGS, 0, STOP, pose(0, 0), 0, 1, HALT]
STUMBLE = [FLAGS, LOCK, STOP, pose(2, BLOCK), 1, 8, FLAGS, 0] + STAND[2:]
# a DOWN flag ends the play only for the ball carrier (16384 clears it for the others)
GET_UP = [pose(3, 1), 0, 12, FLAGS, 0] + STAND[2:]
JUMPING = [FLAGS, LOCK, RISE, 48, pose(2, JUMP), 0, 1, LAND, FLAGS, 0] + STAND[2:]
G_RUN = 41
SCRIPTS = {
    16: STAND, 17: [FLAGS, 0, STOP, pose(2, CROUCH), 0, 1, HALT],
    18: [FLAGS, 0, STOP, pose(2, CROUCH), 0, 1, HALT], 19: [FLAGS, 0, STOP, pose(2, CROUCH), 1, 1, HALT],
    20: [FLAGS, 0, STOP, pose(0, 4), 0, 1, HALT], 21: STAND, 22: STAND,
    23: [FLAGS, LOCK, STOP, pose(2, WRAP), 0, 12, FLAGS, LOCK | NOHIT] + GET_UP,
    24: [FLAGS, LOCK, STOP, pose(2, WRAP), 1, 12, FLAGS, LOCK | NOHIT] + GET_UP,
    25: [FLAGS, LOCK, STOP, pose(2, WRAP), 1, 6, FLAGS, 0] + STAND[2:],
    26: [FLAGS, LOCK, MOVE, -1, DIVE, pose(2, LUNGE), 0, 4, STOP, FLAGS, LOCK | DOWN | NOHIT] + GET_UP,
    27: [FLAGS, LOCK, MOVE, -1, DIVE, pose(2, LUNGE), 1, 4, FLAGS, 0] + STAND[2:],
    28: [FLAGS, LOCK, MOVE, -1, JUKE, pose(2, BLOCK), 0, 4, FLAGS, 0, GOTO, G_RUN],
    29: [FLAGS, LOCK, pose(2, BLOCK), 1, 6, FLAGS, 0, GOTO, G_RUN],
    30: STUMBLE, 31: [FLAGS, 0, pose(2, BLOCK), 0, 2, SHOVE, pose(2, BLOCK), 1, 4, LOOP],
    32: [FLAGS, LOCK, pose(2, BLOCK), 1, 8, FLAGS, 0] + STAND[2:],
    33: [FLAGS, 0, STOP, pose(2, WRAP), 1, 3, FLAGS, LOCK | DOWN | NOHIT] + GET_UP,   # under 4: Unit.updateAI re-locks every 4-8 frames
    34: [FLAGS, LOCK | DOWN | NOHIT, STOP, pose(3, 0), 0, 3, pose(3, 1), 0, 20, FLAGS, 0] + STAND[2:],
    35: [FLAGS, LOCK | NOHIT, STOP, pose(3, 1), 0, 6, FLAGS, 0] + STAND[2:],
    36: JUMPING, 39: [FLAGS, LOCK, STOP, pose(2, PASS), 0, 4, THROW, pose(2, PASS), 1, 4, FLAGS, 0] + STAND[2:],
    40: [FLAGS, LOCK, STOP, pose(2, PASS), 1, 6, THROW, pose(2, PASS), 0, 2, FLAGS, 0] + STAND[2:],
    G_RUN: [FLAGS, 0, MOVE, -1, RUN, pose(1, 0), 0, 4, pose(1, 0), 1, 4, LOOP],
    117: STUMBLE, 125: STUMBLE, 137: [FLAGS, 0, GOTO, G_RUN],
    126: [FLAGS, LOCK | GUARD, pose(2, BLOCK), 0, 6, FLAGS, 0, GOTO, G_RUN],
    127: [FLAGS, LOCK | GUARD, pose(2, BLOCK), 1, 6, FLAGS, 0, GOTO, G_RUN],
    128: [FLAGS, 0, STOP, pose(2, CROUCH), 0, 1, HALT],
    129: [FLAGS, 0, STOP, pose(0, 0), 0, 1, WAITBALL, pose(0, 0), 0, 6, KICK, pose(2, PUNT), 0, 6,
          pose(0, 0), 0, 1, HALT],
    130: [FLAGS, LOCK, STOP, pose(2, CHEER), 0, 6, pose(2, CHEER), 1, 6, LOOP],
    135: JUMPING, 136: JUMPING,
    146: [FLAGS, 0, STOP, pose(2, CROUCH), 0, 1, WAITBALL, FLAGS, HOLDING, pose(2, CROUCH), 1, 1, HALT]}
for d in range(8):
    SCRIPTS[d] = [FLAGS, 0, STOP, pose(0, d), 0, 1, HALT]                                   # stand
    SCRIPTS[8 + d] = [FLAGS, 0, MOVE, -1, RUN, pose(1, d), 0, 4, pose(1, d), 1, 4, LOOP]  # run
ANIM = [SCRIPTS.get(n, [HALT]) for n in range(147)]

# sprite frames "/20": group -> (frames per row, rows, width, height); records x, y, w, h, anchor x, y
FRAMES = [(1, 8, 16, 24), (2, 8, 16, 24), (2, 8, 16, 24), (1, 2, 24, 16)] + [(1, 1, 16, 24)] * 14
GROUP_ENTRY = [12, 14, 11, 0, 17, 16, 2, 4, 1, 8, 10, 9, 13, 6, 5, 15, 3, 7]  # FrameTable.imageIds

# ---------------------------------------------------------------- tables ("/1" #1)
dirs = [(math.sin(d * math.pi / 4), -math.cos(d * math.pi / 4)) for d in range(8)]  # 0 = up = -z


def vec(r, axis):
    return [int(round(v[axis] * r)) for v in dirs]


TABLES = [
    [min(255, int(round(16 * math.sqrt(i)))) for i in range(256)],  # 0 sqrt, 16 x root
    [2, 1, 0, 2, 3, 4, 6, 5, 4, 6, 7, 0],                           # 1 direction by quadrant, steepness
    [23] * 8 + [24] * 8 + [25] * 8 + [26] * 8 + [27] * 8,           # 2 actionFrames
    [28] * 8 + [29] * 8,                                            # 3 passFrames (moves)
    list(range(8)), list(range(8, 16)),                             # 4 standFrames, 5 runFrames
    [30] * 8, [31] * 8, [32] * 8, [],                               # 6 bounce, 7 clash, 8 push, 9 unused
    [33] * 8 + [34] * 8, [35] * 8, [36] * 8,                        # 10 tackle, 11 recover, 12 shoot
    [10, 14], [39, 40],                                             # 13 dodge, 14 throws
    [49, -6, 49, 73, -7, 34, 104, 34],                              # 15 ChoiceMenu arrow offsets
    [3, -5, 10, -5, 11, 3, 10, 10, 3, 11, -5, 10, -5, 3, -5, -5],   # 16 SelectionMarker arrow offsets
    vec(256, 1), vec(256, 0),                                       # 17 sine (z), 18 cosine (x)
    [176 + 12 * r for r in range(16)],                              # 19 baseSpeeds
    [160 + 16 * r for r in range(16)], [160 + 16 * r for r in range(16)],  # 20, 21 scales
    [min(255, 80 + 20 * r) for r in range(16)], [min(255, 100 + 16 * r) for r in range(16)],  # 22, 23
    [27] * 8, [30] * 8, [34] * 8,                                   # 24-26 (no reader)
    [2560 + 384 * r for r in range(16)],                            # 27 turnRates: pass range, open radius
    vec(8, 0), vec(8, 1), vec(144, 0), vec(144, 1),                 # 28, 29 bias, 30, 31 pair spacing
    vec(16, 0), vec(16, 1)]                                         # 32, 33 push motion
assert len(TABLES) == 34
fmt = ['B'] * 15 + ['b'] * 2 + ['h'] * 11 + ['i'] * 6
TABLE_DATA = b''.join(pack('h', len(t)) + pack(f, *t) for t, f in zip(TABLES, fmt))
TABLE_DATA += b''.join(pack('h', len(s)) + pack('h', *s) for s in ANIM)

# ---------------------------------------------------------------- plays ("/2", "/3")
# route opcodes (MobController.runScript; 4110/4114/4117 only draw on the play card)
SNAP, STEP, ARRIVE, MODE, HALTR, LINE, ZONE, BOX, DEEP = (
    4096, 4097, 4099, 4101, 4109, 4110, 4114, 4106, 4133)
ROUTES_O = {  # unit bank 131072 (offense); 0..4 = shared animFrames
    0: [HALTR], 1: [MODE, 2, HALTR], 2: [MODE, 3, HALTR], 3: [MODE, 8, HALTR], 4: [HALTR],
    'qb_run': [SNAP, STEP, -3, 0, ARRIVE, HALTR], 'qb_kneel': [HALTR], 'hold': [HALTR],
    'qb_pass': [SNAP, STEP, -6, 0, ARRIVE, MODE, 7, HALTR],
    'qb_deep': [SNAP, STEP, -9, 0, ARRIVE, MODE, 7, HALTR],
    'block': [MODE, 3, HALTR], 'cover': [SNAP, MODE, 3, HALTR],
    'dive': [MODE, 5, SNAP, STEP, 6, 0, ARRIVE, HALTR],
    'sweep': [MODE, 5, SNAP, STEP, 3, 18, ARRIVE, STEP, 9, 6, ARRIVE, HALTR],
    'slant_r': [MODE, 5, SNAP, STEP, 6, 0, ARRIVE, STEP, 9, 12, ARRIVE, DEEP, HALTR],
    'slant_l': [MODE, 5, SNAP, STEP, 6, 0, ARRIVE, STEP, 9, -12, ARRIVE, DEEP, HALTR],
    'curl': [MODE, 5, SNAP, STEP, 15, 0, ARRIVE, STEP, -3, 0, HALTR],
    'flat_r': [MODE, 5, SNAP, STEP, 2, 12, ARRIVE, STEP, 2, 12, HALTR],
    'flat_l': [MODE, 5, SNAP, STEP, 2, -12, ARRIVE, STEP, 2, -12, HALTR],
    'screen': [MODE, 5, SNAP, STEP, -3, 12, ARRIVE, HALTR],
    'streak': [MODE, 5, SNAP, LINE, 25, 0, DEEP, HALTR],
    'post_r': [MODE, 5, SNAP, STEP, 24, 0, ARRIVE, STEP, 30, 12, ARRIVE, DEEP, HALTR],
    'post_l': [MODE, 5, SNAP, STEP, 24, 0, ARRIVE, STEP, 30, -12, ARRIVE, DEEP, HALTR],
    'fg_kicker': [SNAP, MODE, 13, HALTR], 'return': [MODE, 12, HALTR]}
ROUTES_D = {  # sprite bank 131073 (defense and kicking team)
    'rush': [SNAP, MODE, 2, LINE, -8, 0, HALTR], 'blitz': [SNAP, MODE, 2, LINE, -14, 0, HALTR],
    'pursue': [SNAP, MODE, 2, HALTR], 'man': [SNAP, MODE, 4, LINE, 8, 0, HALTR],
    'zone_mid': [BOX, -15, 15, 10, 25, SNAP, MODE, 10, ZONE, 22, 0, HALTR],
    'zone_l': [BOX, -50, -5, 25, 60, SNAP, MODE, 10, ZONE, 35, -25, HALTR],
    'zone_r': [BOX, 5, 50, 25, 60, SNAP, MODE, 10, ZONE, 35, 25, HALTR],
    'zone_deep': [BOX, -25, 25, 30, 70, SNAP, MODE, 10, ZONE, 36, 0, HALTR],
    'returner': [MODE, 12, HALTR], 'kick_team': [SNAP, LINE, 30, 0, MODE, 12, HALTR]}
NAMES = [k for k in ROUTES_O if not isinstance(k, int)] + list(ROUTES_D)
FI = {name: 5 + i for i, name in enumerate(NAMES)}   # frameIndex of each route, same in both banks
NSCRIPTS = 5 + len(NAMES)


def bank(routes):
    scripts = [routes.get(k, [HALTR]) for k in range(5)] + [routes.get(n, [HALTR]) for n in NAMES]
    offsets, pos = [], 2 + NSCRIPTS
    for s in scripts:
        offsets.append(pos)
        pos += len(s)
    return pack('H', 4, NSCRIPTS) + pack('H', *offsets) + b''.join(pack('h', *s) for s in scripts)


def flag(v):
    return bytes([0xC0 | v]) if v < 16 else pack('I', v)


def play(label, width, height, nodes, grid_x, grid_y, cost):
    assert 2 <= len(label) <= 20 and len(nodes) == 8
    data = bytes([len(label)]) + label.encode('latin-1') + bytes([width << 4 | height])
    for x, y, slot, route, fl in nodes:
        data += pack('b', x, y, slot, FI[route]) + flag(fl)
    return data + pack('b', grid_x) + bytes([grid_y, cost])


def defs(plays):
    return bytes([len(plays), 0, 0]) + b''.join(play(*p) for p in plays)


# node: (x, y, roster slot, route, flags); x, y in 1/3 yard. Hand-off targets line up 5 beside the
# QB and run straight, so ShotController.fire never aims at less than 196 units (ratio 0).
# Offense y > 0 is behind the line,
# defense y > 0 is downfield (both mirrored for the kick teams, which line up on the other side).
# Flags: 1 down stance, 2 holds blocks (Unit.startClash), 8..0x40 receiver 1..4 to cover, 0x200 snapper, 0x1000 QB, 0x2000 punter,
# 0x80|0x2000 holder, 0x4000 place kicker, 0x8000..0x40000 pass/hand-off keys 1..4,
# 0x100000 / 0x80000 kick left / right, top bits: CPU passer's wait.
C, LG, RG = (0, 1, 10, 'block', 0x202), (-5, 1, 11, 'block', 3), (5, 1, 12, 'block', 3)
LT, RT = (-10, 1, 13, 'block', 3), (10, 1, 14, 'block', 3)
KC, KLG, KRG, KLT, KRT = [(x, y, s, 'cover', f) for x, y, s, r, f in (C, LG, RG, LT, RT)]
SHORT, LONG = 0x10000000, 0x20000000   # MobController.chooseStance: wait 16 / 32 ticks
def QB(route, wait=0):   # under centre, 5/3 yards deep; wait: the CPU passer's delay bits
    return (0, 5, 0, route, 0x1000 | wait)


OFFENSE = [
    ('HB DIVE', 0, 0, [QB('qb_run'), C, LG, RG, (10, 1, 8, 'block', 3), (-5, 15, 2, 'dive', 0x8000),
                       (-40, 1, 4, 'block', 8), (40, 1, 5, 'block', 0x10)], 0, 3, 1),
    ('HB SWEEP', 0, 0, [QB('qb_run'), C, LG, RG, (10, 1, 8, 'block', 3), (-5, 15, 2, 'sweep', 0x8000),
                        (-40, 1, 4, 'block', 8), (40, 1, 5, 'block', 0x10)], 0, 4, 1),
    ('FB DIVE', 0, 0, [QB('qb_run'), C, LG, RG, (10, 1, 8, 'block', 3), (5, 10, 3, 'dive', 0x8000),
                       (-5, 15, 2, 'block', 0), (-40, 1, 4, 'block', 8)], 0, 2, 1),
    ('SLANTS', 0, 1, [QB('qb_pass', SHORT), C, LG, RG, (0, 15, 2, 'flat_r', 0x40040),
                      (-40, 1, 4, 'slant_r', 0x8008), (40, 1, 5, 'slant_l', 0x10010),
                      (10, 1, 8, 'curl', 0x20020)], 1, 5, 2),
    ('HB SCREEN', 0, 1, [QB('qb_pass', SHORT), C, LG, RG, (0, 15, 2, 'screen', 0x8040),
                         (-40, 1, 4, 'streak', 0x10008), (40, 1, 5, 'streak', 0x20010),
                         (10, 1, 8, 'curl', 0x40020)], 1, 4, 2),
    ('CURLS', 0, 1, [QB('qb_pass', SHORT), C, LG, RG, (0, 15, 2, 'flat_l', 0x40040),
                     (-40, 1, 4, 'curl', 0x8008), (40, 1, 5, 'curl', 0x10010),
                     (10, 1, 8, 'curl', 0x20020)], 1, 5, 2),
    ('STREAKS', 0, 1, [QB('qb_deep', LONG), C, LG, RG, (0, 15, 2, 'block', 0),
                       (-40, 1, 4, 'streak', 0x8008), (40, 1, 5, 'streak', 0x10010),
                       (10, 1, 8, 'post_l', 0x20020)], 2, 10, 4),
    ('DEEP POST', 0, 1, [QB('qb_deep', LONG), C, LG, RG, (0, 15, 2, 'flat_r', 0x40040),
                         (-40, 1, 4, 'post_r', 0x10008), (40, 1, 5, 'post_l', 0x8010),
                         (10, 1, 8, 'streak', 0x20020)], 2, 8, 4),
    ('FIELD GOAL', 2, 0, [(0, 21, 1, 'hold', 0x2080), KC, KLG, KRG, KLT, KRT,
                          (15, 1, 8, 'cover', 1), (-6, 25, 31, 'fg_kicker', 0x4000)], 3, 0, 8),
    ('FAKE FG', 0, 1, [(0, 21, 1, 'qb_pass', 0x80 | SHORT), C, LG, RG, LT, RT,
                       (15, 1, 8, 'flat_r', 0x8008), (-6, 25, 31, 'block', 0)], 3, 2, 24),
    ('PUNT', 2, 0, [(0, 36, 32, 'hold', 0x2000), KC, KLG, KRG, KLT, KRT,
                    (-40, 1, 4, 'cover', 0), (40, 1, 5, 'cover', 0)], 3, 0, 16),
    ('PUNT LEFT', 2, 0, [(0, 36, 32, 'hold', 0x102000), KC, KLG, KRG, KLT, KRT,
                         (-40, 1, 4, 'cover', 0), (40, 1, 5, 'cover', 0)], 3, 0, 16),
    ('PUNT RIGHT', 2, 0, [(0, 36, 32, 'hold', 0x82000), KC, KLG, KRG, KLT, KRT,
                          (-40, 1, 4, 'cover', 0), (40, 1, 5, 'cover', 0)], 3, 0, 16),
    ('QB KNEEL', 0, 0, [QB('qb_kneel'), C, LG, RG, LT, RT, (0, 12, 2, 'block', 0),
                        (15, 1, 8, 'block', 3)], 3, 0, 32),
    # last two: kick return teams (BattleEngine.enemyGroups), "offense" when receiving a kickoff
    ('KICK RETURN', 1, 0, [(0, -128, 34, 'return', 0), (-30, -90, 33, 'return', 0),
                           (30, -90, 2, 'return', 0), (-45, -45, 4, 'return', 0),
                           (45, -45, 5, 'return', 0), (-15, -40, 8, 'return', 0),
                           (15, -40, 9, 'return', 0), (0, -50, 3, 'return', 0)], 3, 0, 0),
    ('HANDS TEAM', 1, 0, [(0, -90, 34, 'return', 0), (-40, -35, 4, 'return', 0),
                          (40, -35, 5, 'return', 0), (-20, -30, 6, 'return', 0),
                          (20, -30, 7, 'return', 0), (0, -30, 8, 'return', 0),
                          (-30, -60, 33, 'return', 0), (30, -60, 2, 'return', 0)], 3, 0, 0)]
DL = [(-10, 7, 18, 'rush', 1), (0, 7, 15, 'rush', 1), (10, 7, 19, 'rush', 1)]
KT = lambda slot, x: (x, -3, slot, 'kick_team', 0)
KICK_TEAM = [KT(25, -60), KT(23, -40), KT(21, -20), KT(22, 20), KT(24, 40), KT(26, 60), KT(29, -5)]
DEFENSE = [
    ('RUN STOP', 1, 0, DL + [(0, 16, 21, 'pursue', 0), (-12, 15, 23, 'pursue', 0),
                             (-40, 18, 25, 'man', 8), (40, 18, 26, 'man', 0x10),
                             (0, 30, 29, 'zone_deep', 0)], 0, 0, 1),
    ('4-3 BASE', 1, 0, DL + [(0, 16, 21, 'zone_mid', 0), (12, 15, 24, 'zone_mid', 0),
                             (-40, 18, 25, 'man', 8), (40, 18, 26, 'man', 0x10),
                             (0, 36, 30, 'zone_deep', 0)], 0, 0, 3),
    ('COVER 2', 1, 0, DL + [(0, 18, 21, 'zone_mid', 0), (-40, 15, 25, 'man', 8),
                            (40, 15, 26, 'man', 0x10), (-20, 40, 29, 'zone_l', 0),
                            (20, 40, 30, 'zone_r', 0)], 1, 0, 2),
    ('MAN BLITZ', 1, 0, DL + [(0, 15, 21, 'blitz', 0), (-12, 14, 23, 'man', 0x40),
                              (-40, 18, 25, 'man', 8), (40, 18, 26, 'man', 0x10),
                              (10, 20, 29, 'man', 0x20)], 1, 0, 3),
    ('COVER 3', 1, 0, DL + [(0, 18, 21, 'zone_mid', 0), (-40, 25, 25, 'zone_l', 0),
                            (40, 25, 26, 'zone_r', 0), (0, 45, 30, 'zone_deep', 0),
                            (15, 20, 29, 'man', 0x20)], 2, 0, 4),
    ('PREVENT', 1, 0, DL + [(0, 25, 21, 'zone_mid', 0), (-40, 35, 25, 'zone_l', 0),
                            (40, 35, 26, 'zone_r', 0), (-15, 55, 29, 'zone_deep', 0),
                            (15, 55, 30, 'zone_deep', 0)], 2, 0, 4),
    # labels "PU..." with no 'B' at index 5 send node 7 30 yards deep (BattleEngine.isSpecialType)
    ('PUNT RETURN', 1, 0, DL + [(0, 15, 21, 'pursue', 0), (-40, 12, 25, 'pursue', 0),
                                (40, 12, 26, 'pursue', 0), (0, 30, 29, 'pursue', 0),
                                (0, 90, 33, 'returner', 0)], 3, 0, 16),
    ('PUNT BLOCK', 1, 0, DL + [(0, 12, 21, 'blitz', 0), (-15, 7, 20, 'blitz', 1),
                               (15, 7, 22, 'blitz', 1), (-40, 15, 25, 'pursue', 0),
                               (0, 40, 33, 'returner', 0)], 3, 0, 16),
    ('PUNT SAFE', 1, 0, DL + [(0, 15, 21, 'pursue', 0), (-40, 15, 25, 'man', 8),
                              (40, 15, 26, 'man', 0x10), (0, 40, 29, 'zone_deep', 0),
                              (0, 90, 33, 'returner', 0)], 3, 0, 16),
    ('GOAL LINE', 1, 0, [(-15, 7, 18, 'rush', 1), (-5, 7, 16, 'rush', 1), (5, 7, 17, 'rush', 1),
                         (0, 12, 21, 'pursue', 0), (15, 7, 19, 'rush', 1), (-12, 12, 23, 'blitz', 0),
                         (-40, 10, 25, 'man', 8), (40, 10, 26, 'man', 0x10)], 3, 0, 1),
    ('FG SAFE', 1, 0, DL + [(0, 15, 21, 'zone_mid', 0), (-20, 8, 20, 'rush', 1),
                            (20, 8, 22, 'rush', 1), (0, 30, 29, 'zone_deep', 0),
                            (0, 50, 33, 'returner', 0)], 3, 0, 8),
    ('FG BLOCK', 1, 0, DL + [(0, 12, 21, 'blitz', 0), (-15, 7, 20, 'blitz', 1),
                             (15, 7, 22, 'blitz', 1), (-25, 7, 23, 'blitz', 0),
                             (0, 40, 33, 'returner', 0)], 3, 0, 8),
    # last four: kickoffs (BattleEngine.spawnGroups); node 0 kicks, label 'O' marks the onside kick
    ('KICKOFF', 1, 0, [(0, -15, 31, 'kick_team', 0)] + KICK_TEAM, 3, 0, 0),
    ('KICKOFF LEFT', 1, 0, [(0, -15, 31, 'kick_team', 0x100000)] + KICK_TEAM, 3, 0, 0),
    ('KICKOFF RIGHT', 1, 0, [(0, -15, 31, 'kick_team', 0x80000)] + KICK_TEAM, 3, 0, 0),
    ('ONSIDE KICK', 5, 0, [(-5, -10, 31, 'kick_team', 0), KT(25, -60), KT(23, -50), KT(21, -40),
                           KT(22, -30), KT(24, -20), KT(26, 20), KT(29, 40)], 3, 0, 0)]
OFF_IDS, DEF_IDS = list(range(len(OFFENSE) - 2)), list(range(len(DEFENSE) - 4))


def playbook(ids, weights, teams=32):
    """s32 offset per team (every team shares one list here), then u8 n and the ids."""
    head = 4 * teams
    body = bytes([len(ids)]) + b''.join(bytes([i, 10]) if weights else bytes([i]) for i in ids)
    return pack('i', *[head] * teams) + body


# ---------------------------------------------------------------- play calling ("/4")
# 8-byte situation records: (op, score margin, -, down, op, yards to goal, op, yards to go);
# ops 5 = at least, 6 = at most, 0 = any. The six banks (by quarter and clock) are the six
# length-prefixed banks GameLoop reads into ChoiceMenu.recordOffsets and recordCounts (len / 8).
SITUATIONS = [((0, 0, 0, 0, 0, 0, 0, 0), 1), ((0, 0, 0, 1, 0, 0, 0, 0), 1),
              ((0, 0, 0, 2, 0, 0, 5, 7), 2), ((0, 0, 0, 2, 0, 0, 0, 0), 1),
              ((0, 0, 0, 3, 6, 30, 0, 0), 4), ((0, 0, 0, 3, 6, 45, 6, 1), 1),
              ((0, 0, 0, 3, 0, 0, 0, 0), 3)]
BANKS_USED = [0, 2, 3, 5]   # ChoiceMenu.findRecordIndex never picks banks 1 and 4
CELLS = [[(1, 0, 50), (2, 0, 30), (4, 0, 20)], [(2, 0, 50), (4, 0, 35), (1, 0, 15)],
         [(16, 0, 100)], [(8, 0, 100)], [(1, 1, 40), (2, 1, 60)]]  # (cost mask, min gain, weight)
records, keys, table_index = b'', [], [1] * 281
for b in range(6):
    data = b''
    if b in BANKS_USED:
        for rec, cell in SITUATIONS:
            data += pack('b', *rec)
            table_index[len(keys)] = cell
            keys.append(0)
    records += pack('h', len(data)) + data
table_index[280] = 5    # conversion try
CALLING = [records, bytes(keys + [0] * (281 - len(keys))) + bytes(table_index),
           bytes([len(CELLS)]) + b''.join(bytes([len(c)]) + bytes(v for e in c for v in e) for c in CELLS)]

# ---------------------------------------------------------------- league ("/40", "/41", "/5", "/34")
TEAMS = ['Hawk Valley', 'Palm Shore', 'Sand Hills', 'Iron Hill', 'Lake City', 'Fort Moss', 'Gray Rock',
         'Pine Bluff', 'Gold Coast', 'Blue Mesa', 'Twin Lakes', 'East Ford', 'West Dale',
         'Cove Point', 'Dune City', 'Port Ellis', 'Rock Falls', 'Cape Hale', 'Mill Creek',
         'Glen Park', 'Hill Top', 'Bear Lake', 'Vale Tech', 'Crow Creek', 'Rose Hill', 'Star City',
         'High Plains', 'Cole Tech', 'Long Bay', 'Wolf River', 'Deer Park', 'Salt Flats']
names, records40 = '', b''
for i, name in enumerate(TEAMS):
    rank = (i * 13) % 32 + 1                       # distinct base ranks 1..32
    strength = 32 - rank
    records40 += bytes([i, i // 16, (i // 4) % 4, rank, 60 + strength, 25 + strength])
    records40 += pack('H', len(names)) + bytes([len(name), 6, (i * 3 + 1) % 8, i % 6, (i * 3 + 1) % 8,
                                                 (i + 2) % 8])   # away jersey/trim, home jersey/trim, helmet
    names += name
LEAGUE = pack('h', len(TEAMS), len(names)) + records40 + names.encode('latin-1')

order, pairs = list(range(32)), []
for r in range(12):                                  # circle method: 12 rounds of 16 pairs
    for i in range(16):
        a, b = order[i], order[31 - i]
        pairs += [b, a] if (r + i) % 2 else [a, b]
    order = [order[0], order[-1]] + order[1:-1]
FIXTURES = pack('h', len(pairs) // 2) + bytes(2) + bytes(pairs)

# roster rating groups: size and ratings 1..8 (speed, agility, throw/kick, tackle, skill,
# strength, control, stamina/kick range); slots follow LeagueData.positionGroups
GROUPS = [(2, (6, 8, 8, 3, 7, 5, 8, 5)), (1, (8, 7, 5, 3, 5, 6, 7, 5)), (1, (6, 5, 4, 4, 4, 8, 6, 5)),
          (4, (9, 7, 7, 2, 5, 4, 8, 7)), (2, (6, 5, 6, 4, 5, 7, 7, 6)), (1, (3, 4, 6, 4, 4, 8, 6, 5)),
          (4, (3, 4, 6, 4, 4, 9, 5, 5)), (3, (4, 5, 4, 7, 4, 9, 4, 5)), (3, (6, 6, 5, 7, 5, 7, 5, 5)),
          (4, (6, 6, 6, 8, 6, 7, 6, 6)), (4, (9, 7, 5, 5, 7, 4, 7, 7)), (2, (8, 7, 5, 6, 7, 5, 6, 6)),
          (2, (3, 3, 5, 2, 3, 5, 4, 9)), (2, (9, 8, 3, 2, 5, 4, 7, 6))]
assert sum(g[0] for g in GROUPS) == 35
RATINGS = bytes([len(GROUPS)]) + b''.join(bytes([n, *r]) for n, r in GROUPS)
SURNAMES = ['Adams', 'Baker', 'Brown', 'Carter', 'Clark', 'Davis', 'Evans', 'Foster', 'Green',
            'Hall', 'Harris', 'Hill', 'Hughes', 'Jackson', 'James', 'Johnson', 'Jones', 'King',
            'Lewis', 'Martin', 'Miller', 'Moore', 'Morris', 'Nelson', 'Parker', 'Reed', 'Roberts',
            'Scott', 'Smith', 'Taylor', 'Thomas', 'Turner', 'Walker', 'Ward', 'White', 'Wilson',
            'Wood', 'Young']
rosters = b''
offsets5 = []
for t in range(32):
    offsets5.append(64 + len(rosters))
    for s in range(34):                              # slot 34 copies slot 33
        surname = SURNAMES[(t * 11 + s * 7) % len(SURNAMES)]
        rosters += bytes([ord('ABCDEFGHJKLMNPRSTW'[(t * 5 + s * 3) % 18]), len(surname)]) + surname.encode()
ROSTERS = pack('H', *offsets5) + rosters

COLOURS = [(200, 30, 30), (30, 60, 200), (30, 150, 50), (230, 190, 40), (240, 120, 20),
           (120, 40, 160), (235, 235, 235), (40, 40, 40)]
KITS = ramp((128, 128, 128), 16) + ramp((230, 170, 120), 16) + b''.join(ramp(c, 16) for c in COLOURS)

# ---------------------------------------------------------------- music ("/57")
def midi(notes):
    track = bytes([0, 0xC0, 56])
    for n in notes:
        track += bytes([0, 0x90, n, 100, 48, 0x80, n, 0])
    track += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + pack('I', 6) + pack('H', 0, 1, 96) + b'MTrk' + pack('I', len(track)) + track


TRACKS = [[60], [40, 36], [72], [67, 72], [60, 64, 67, 72], [60], [67, 64, 60], [84, 84],
          [60, 64, 67, 72, 76], [60, 67], [64, 60]]


def main():
    os.makedirs(OUT, exist_ok=True)
    for n, (w, h, clear, *bits) in IMAGES.items():
        plain(n, png(w, h, clear, *bits))
    for n, data in PALETTES.items():
        plain(n, data)
    plain(36, INSTRUCTIONS.encode('latin-1'))
    plain(38, ABOUT.encode('latin-1'))
    plain(39, HELP.encode('latin-1'))
    plain(42, bytes(range(10)))
    plain(40, LEAGUE)
    plain(41, FIXTURES)
    plain(20, b''.join(pack('H', 6 * per * rows) + bytes([per]) +
                       bytes(v for r in range(rows) for c in range(per)
                             for v in (c * w, r * h, w, h, w // 2, h - 1))
                       for per, rows, w, h in FRAMES))
    sheets = [None] * 18
    for g, (per, rows, w, h) in enumerate(FRAMES):
        sheets[GROUP_ENTRY[g]] = png(per * w, rows * h)
    block(1, [PAGE, TABLE_DATA, b'', FONT])
    block(2, [bank(ROUTES_O), bank(ROUTES_D), defs(OFFENSE), defs(DEFENSE)])
    block(3, [playbook(DEF_IDS, False), playbook(OFF_IDS, True)])
    block(4, CALLING)
    block(5, [RATINGS, ROSTERS])
    block(34, [KITS])
    block(35, sheets)
    block(57, [midi(t) for t in TRACKS])


if __name__ == '__main__':
    main()
