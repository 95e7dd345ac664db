#!/usr/bin/env python3
"""Writes every resource the game reads into this folder: placeholder pictures (plain boxes),
silent sounds, short English texts and small areas with scripts. Run: python3 make_data.py
Formats: as GameCanvas.java, TileRenderer.java, Sprite.java and UiKit.java read them."""
import math
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


# ---- helpers ---------------------------------------------------------------------------------

def u8(*v): return bytes(x & 255 for x in v)
def s16(*v): return b''.join(struct.pack('<h', x) for x in v)
def u16(*v): return b''.join(struct.pack('<H', x) for x in v)
def s32(*v): return b''.join(struct.pack('<i', x) for x in v)
def words(v): return s16(*v)


def text(s):
    """str: u16 LE byte length + UTF-8 bytes."""
    b = s.encode('utf-8')
    return u16(len(b)) + b


def lib(name, entries):
    """.lib archive: u8 count, u8 size width, sizes (LE), entry data back to back."""
    width = 2 if max([len(e) for e in entries] + [0]) < 65536 else 4
    head = u8(len(entries), width) + b''.join(struct.pack('<I', len(e))[:width] for e in entries)
    write(name, head + b''.join(entries))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def plte(colours):
    return b''.join(bytes(c) for c in colours)


def png(pixels, colours):
    """8-bit paletted PNG, PLTE right after IHDR (so its payload starts at byte 41), colour 0 clear."""
    h, w = len(pixels), len(pixels[0])
    raw = b''.join(b'\0' + bytes(row) for row in pixels)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', plte(colours)) + chunk(b'tRNS', b'\0')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def palette_patch(colours):
    """Bytes pasted over the PNG at byte 41: the PLTE payload and its CRC (Java's decoder checks it)."""
    data = plte(colours)
    return data + struct.pack('>I', zlib.crc32(b'PLTE' + data))


def canvas(w, h):
    return [[0] * w for _ in range(h)]


def box(pix, x, y, w, h, fill, edge=None):
    for j in range(y, y + h):
        for i in range(x, x + w):
            border = i in (x, x + w - 1) or j in (y, y + h - 1)
            pix[j][i] = edge if border and edge is not None else fill


def header(tiles, frames, seqs=(), atlas=True):
    """Sheet header (TileRenderer.readHeader). tiles: (x, y, w, h); frames: lists of cells
    (dx, dy, tile, flags); seqs: lists of entries (dx, dy, frame, flags, transform)."""
    out = u8(0) + u16(len(tiles))
    if atlas:
        out += u8(*[t[0] for t in tiles]) + u8(*[t[1] for t in tiles])
    out += u8(*[t[2] for t in tiles]) + u8(*[t[3] for t in tiles])
    for groups, width in ((frames, 4), (seqs, 5)):
        items = [c for g in groups for c in g]
        out += u16(len(groups)) + u8(*[len(g) for g in groups]) + u16(len(items))
        out += b''.join(u8(*[c[k] for c in items]) for k in range(width))
    return out


# ---- tables copied from GameCanvas.java's static block ------------------------------------------

BYTE_MAP = [32, 32, 32, 32, 32, 33, 32, 32, 32, 32, 32, 0, 32, 32, 32, 16, 18, 32, 32, 32, 32, 16, 32, 32,
            32, 0, 32, 32, 32, 32, 32, 32, 32, 32, 32, 35, 0, 32, 32, 32, 32, 34, 32, 32, 32, 16, 33, 32, 32,
            32, 32, 32, 32, 0, 16, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 33, 0, 32, 32, 32, 32, 32, 32, 32,
            32, 32, 32, 32, 32, 32, 32]
ANIM_FRAMES2 = [  # per /sN.lib: (entry, sheet) pairs
    [0, 0, 2, 1, 4, 2, 6, 6, 8, 18, 10, 19, 12, 20],
    [0, 28, 2, 30, 4, 31, 6, 32, 8, 34, 10, 35, 15, 38, 17, 39, 19, 41],
    [0, 11, 1, 36, 2, 43, 4, 51, 6, 63, 8, 68, 10, 69, 12, 12, 14, 58],
    [0, 5, 3, 65, 6, 16, 8, 24, 10, 42, 12, 47, 14, 23, 16, 57, 18, 26],
    [0, 10, 2, 37, 4, 3, 6, 46, 9, 9, 11, 13, 13, 60, 15, 54, 17, 40, 19, 71],
    [0, 56, 2, 48, 4, 62, 6, 4, 8, 61, 10, 70, 12, 55, 14, 64, 16, 59, 18, 44, 20, 7, 22, 17, 24, 8, 26,
     14, 28, 22, 30, 72, 32, 52, 34, 29, 36, 75, 38, 76, 40, 77, 42, 78, 44, 79]]

WHITE, BLACK, YELLOW = (255, 255, 255), (0, 0, 0), (255, 230, 0)
HUES = [(200, 60, 60), (60, 170, 60), (70, 90, 210), (210, 160, 40), (160, 70, 190), (40, 170, 170)]


# ---- sheets -----------------------------------------------------------------------------------

# Sheets the loading steps read: the ones planSheetLoads always marks, the map tiles 75-79, and those
# Sprite asks for (1 the player, 18 every other actor). The other sheets archiveSheets lists stay
# empty entries, and sheet 80 is in /s6.lib.
READ_SHEETS = {0, 1, 2, 3, 7, 8, 14, 16, 18, 35, 40, 43, 54, 55, 69, 75, 76, 77, 78, 79}


def atlas(tiles, colours):
    """Lays tiles (w, h, fill, edge) out left to right in one PNG; answers their rects and the PNG."""
    pix = canvas(sum(t[0] for t in tiles), max(t[1] for t in tiles))
    rects, x = [], 0
    for w, h, fill, edge in tiles:
        box(pix, x, 0, w, h, fill, edge)
        rects.append((x, 0, w, h))
        x += w
    return rects, png(pix, colours)


def one_each(frames):
    """Sequence a shows frame a."""
    return [[(0, 0, f, 0, 0)] for f in range(len(frames))]


def sprite_sheet(n):
    """Any other sheet: a 16x24 box (feet at 0,0) in 64 frames and 64 one-frame sequences."""
    flags, hue = BYTE_MAP[n], HUES[n % len(HUES)]
    frames = [[(-8, -24, 0, 0)]] * 64
    if flags & 0x10:  # pixel data: 8 bits a pixel (format 24), one ARGB palette (format 129)
        pixels = bytes(1 if i in (0, 15) or j in (0, 23) else 2 for j in range(24) for i in range(16))
        colours = s32(0, -1, -16777216 | hue[0] << 16 | hue[1] << 8 | hue[2])
        return [header([(0, 0, 16, 24)], frames, one_each(frames), atlas=False),
                u8(24, 129, 1, 3) + colours + u16(len(pixels)) + pixels]
    variants = [[BLACK, WHITE, HUES[(n + k) % len(HUES)]] for k in range((flags & 7) + 1)]
    rects, image = atlas([(16, 24, 2, 1)], variants[0])
    return [header(rects, frames, one_each(frames)), image] + [palette_patch(v) for v in variants[1:]]


def player_sheet():
    """Sheet 1: the player, a box with a mark on the side it faces; animation a faces a % 4."""
    rects, image = atlas([(16, 24, 2, 1), (4, 4, 1, None)], [BLACK, WHITE, (60, 120, 220)])
    marks = [(-2, -24), (4, -14), (-2, -4), (-8, -14)]  # up, right, down, left
    frames = [[(-8, -24, 0, 0), marks[f % 4] + (1, 0)] for f in range(64)]
    return [header(rects, frames, one_each(frames)), image]


def actor_sheet():
    """Sheet 18: animation a (the actor type) shows a box; 27 a tile pair piece: entry 0 its back,
    entry 1 + group its face (groups 0-3); 29 a sparkle (type 200); 30 the focus frame (type 201)."""
    rects, image = atlas([(16, 24, 2, 1), (24, 24, 3, 1)] + [(24, 24, 4 + k, 1) for k in range(4)]
                         + [(6, 6, 8, None), (20, 28, 0, 1)],
                         [BLACK, WHITE, (200, 120, 60), (110, 110, 110), (220, 50, 50), (50, 200, 50),
                          (60, 60, 230), (230, 220, 40), (255, 255, 200)])
    frames = ([[(-8, -24, 0, 0)]] * 64 + [[(-12, -24, t, 0)] for t in range(1, 6)]
              + [[(-3, -3, 6, 0)], [(-10, -26, 7, 0)]])
    seqs = one_each(frames[:64])
    seqs[27], seqs[29], seqs[30] = [(0, 0, f, 0, 0) for f in range(64, 69)], [(0, 0, 69, 0, 0)], [(0, 0, 70, 0, 0)]
    return [header(rects, frames, seqs), image]


def ui_sheet():
    """Sheet 2 after loading: 6-9 arrows up, right, down, left; 10 separator line; 17 list mark;
    22 menu-bar end; 38 key mark; every other frame (the item icons 11-36) a 16x16 box."""
    rects, image = atlas([(16, 16, 2, 1), (7, 4, 1, None), (4, 7, 1, None), (7, 4, 1, None), (4, 7, 1, None),
                          (176, 1, 1, None), (4, 4, 1, None)], [BLACK, WHITE, (90, 90, 160)])
    special = {6: (-3, -2, 1), 7: (-2, -3, 2), 8: (-3, -2, 3), 9: (-2, -3, 4), 10: (-88, 0, 5),
               17: (-2, -2, 6), 22: (0, -2, 6), 38: (0, -4, 6)}
    return [header(rects, [[special.get(f, (-8, -8, 0)) + (0,)] for f in range(48)]), image]


def tile_sheet(n):
    """Map tiles 75-79: 32x32 floor, wall, pad and finish pad; frame f is tile f."""
    hue = HUES[n % len(HUES)]
    rects, image = atlas([(32, 32, 2 + t, 1) for t in range(4)],
                         [BLACK, (20, 20, 20), tuple(c // 3 for c in hue), (150, 150, 150), hue, (230, 230, 230)])
    return [header(rects, [[(0, 0, t, 0)] for t in range(4)]), image]


def s6_sheets():
    """/s6.lib: sheet 80 (frame 0 the title box, frame 1 + language its mark, a colour each) and
    sheet 2 before loading (frame 0 the title picture at 0,0, under the loading bar)."""
    rects, image = atlas([(140, 36, 2, 1)] + [(60, 8, 1 + k, None) for k in range(len(LANGUAGES))],
                         [BLACK, WHITE, (160, 40, 40)])
    title = [header(rects, [[(18, 10, 0, 0)]] + [[(58, 50, 1 + k, 0)] for k in range(len(LANGUAGES))]), image]
    rects, image = atlas([(176, 176, 2, 1)], [BLACK, WHITE, (30, 30, 90)])
    return title + [header(rects, [[(0, 0, 0, 0)]]), image]


def sheet_entries(n):
    if n not in READ_SHEETS:
        return [b'']
    if 75 <= n <= 79:
        return tile_sheet(n)
    return {1: player_sheet, 2: ui_sheet, 18: actor_sheet}.get(n, lambda: sprite_sheet(n))()


def s_libs():
    for k, row in enumerate(ANIM_FRAMES2):
        entries = []
        for entry, sheet in zip(row[::2], row[1::2]):
            assert len(entries) <= entry
            entries += [b''] * (entry - len(entries)) + sheet_entries(sheet)
        lib('s%d.lib' % k, entries)
    lib('s6.lib', s6_sheets())


def picture(name, w, h, fill):
    pix = canvas(w, h)
    box(pix, 0, 0, w, h, 2, 1)
    box(pix, w // 4, h // 3, w // 2, h // 3, 1)
    write(name, png(pix, [BLACK, WHITE, fill]))


# ---- texts ------------------------------------------------------------------------------------

def labels(ids, fmt): return {i: fmt % i for i in ids}


INFO_IDS = [285, 241, 242, 253, 278, 287, 239, 236, 254, 311, 312, 281, 313, 31, 32, 37, 33, 314, 315, 316]
SIDE_IDS = [124, 125, 126, 127, 128, 129, 131, 132, 133, 134, 135, 136, 137, 140, 141, 142, 143, 144, 310]
MENU_TEXTS = {  # bank 1
    0: 'Menu', 20: 'Yes', 21: 'No', 220: 'New game', 221: 'Start a new game?_The saved game is lost.',
    222: 'Options', 223: 'Info', 224: 'About', 225: 'Help', 226: 'Exit', 228: 'Continue', 229: 'Journal',
    248: 'Are you sure?', 249: 'Back', 255: 'Delete save', 263: 'Sound on?', 280: 'Loading',
    282: 'Main menu', 291: 'Select', 292: 'Sound: off', 293: 'Sound: on', 299: 'Vibration: off',
    300: 'Vibration: on', 304: 'About this game|Version %s|Placeholder data',
    **{152 + n: 'Level %d' % (n + 1) for n in range(7)},
    **labels(INFO_IDS, 'Info text %d')}
GAME_TEXTS = {  # bank 2
    93: 'Ball game', 94: 'Aim with left and right.', 95: 'Hold fire for power, let go to shoot.',
    105: 'Ball game 1', 102: 'Ball game 2', 99: 'Ball game 3', 96: 'Ball game 4',
    **labels([106, 103, 100, 97], 'Rules %d'), **labels([107, 104, 101, 98], 'Goal %d'),
    108: 'Mini-games', 109: 'Card game', 110: 'Card game: press fire when a card matches the one before.',
    111: 'Tile pairs', 112: 'Tile pairs: arrows move, fire turns a tile over. Find the pairs.',
    113: 'Match', 114: 'Winner: ', 115: 'Draw', 116: 'Score: ', 117: 'Failed', 257: 'Solved!',
    **labels(SIDE_IDS, 'Side %d'),
    **labels(range(195, 213), 'Action %d'), 245: 'Aim', **{214 + d: str(d) for d in range(4)},
    230: 'New quest', 233: 'Quest done', 267: 'Quit to menu', 271: 'Message', 272: 'Level complete',
    277: 'Paused', 283: 'Menu', 298: 'Time', 274: 'Combos', 268: 'Bonus A', 262: 'Bonus B', 261: 'Hints',
    260: 'Hint bonus', 264: 'Points', 276: 'Extras', 256: 'Time bonus', 290: 'Total', 273: 'Rating: A',
    297: 'Rating: B', 301: 'Rating: C', 302: 'Rating: A+'}
LEVEL_INTROS = [353, 410, 429, 488, 519, 535]  # levels 2-7: the intro's text id; the greeting's is the next
LEVEL_TEXTS = [  # banks 3-9, one per level: intro, then what its scripts show
    {318: 'Level 1.|Walk onto a pad to play a game.|The white pad ends the level.', 319: 'Play the pad games.',
     320: 'Play the card game?', 321: 'Play the tile pairs?', 322: 'Play the ball game?',
     323: 'Finish the level?', 324: 'Find the second room.',
     325: 'Reach the other pad within 5 seconds!', 326: 'In time!', 327: 'Target', 328: 'The target falls.'}] + [
    {intro: 'Level %d.' % (level + 1), intro + 1: 'Walk onto the pad to finish.'}
    for level, intro in enumerate(LEVEL_INTROS, 1)]
MENU_TEXTS_FR = {
    0: 'Menu', 20: 'Oui', 21: 'Non', 220: 'Nouvelle partie', 221: 'Nouvelle partie?_La partie gardee est perdue.',
    222: 'Reglages', 223: 'Infos', 224: 'A propos', 225: 'Aide', 226: 'Quitter', 228: 'Continuer',
    229: 'Carnet', 248: 'Vraiment?', 249: 'Retour', 255: 'Effacer la partie', 263: 'Avec le son?',
    280: 'Chargement', 282: 'Menu principal', 291: 'Choisir', 292: 'Son: non', 293: 'Son: oui',
    299: 'Vibreur: non', 300: 'Vibreur: oui', 304: 'A propos du jeu|Version %s|Donnees provisoires',
    **{152 + n: 'Niveau %d' % (n + 1) for n in range(7)},
    **labels(INFO_IDS, 'Texte info %d')}
GAME_TEXTS_FR = {
    93: 'Jeu de balle', 94: 'Visez avec gauche et droite.', 95: 'Tenez feu pour la force, lachez pour tirer.',
    105: 'Jeu de balle 1', 102: 'Jeu de balle 2', 99: 'Jeu de balle 3', 96: 'Jeu de balle 4',
    **labels([106, 103, 100, 97], 'Regles %d'), **labels([107, 104, 101, 98], 'But %d'),
    108: 'Mini-jeux', 109: 'Cartes', 110: 'Cartes: feu quand une carte est comme la precedente.',
    111: 'Paires', 112: 'Paires: les fleches bougent, feu retourne une tuile. Trouvez les paires.',
    113: 'Match', 114: 'Gagnant: ', 115: 'Egalite', 116: 'Score: ', 117: 'Perdu', 257: 'Reussi!',
    **labels(SIDE_IDS, 'Camp %d'),
    **labels(range(195, 213), 'Action %d'), 245: 'Viser', **{214 + d: str(d) for d in range(4)},
    230: 'Nouvelle quete', 233: 'Quete finie', 267: 'Retour au menu', 271: 'Message', 272: 'Niveau fini',
    277: 'Pause', 283: 'Menu', 298: 'Temps', 274: 'Combos', 268: 'Bonus A', 262: 'Bonus B', 261: 'Indices',
    260: 'Bonus indices', 264: 'Points', 276: 'Extras', 256: 'Bonus temps', 290: 'Total', 273: 'Note: A',
    297: 'Note: B', 301: 'Note: C', 302: 'Note: A+'}
LEVEL_TEXTS_FR = [
    {318: 'Niveau 1.|Une case lance un jeu.|La case blanche finit le niveau.', 319: 'Jouez aux jeux des cases.',
     320: 'Jouer aux cartes?', 321: 'Jouer aux paires?', 322: 'Jouer a la balle?', 323: 'Finir le niveau?',
     324: 'Trouvez la deuxieme salle.', 325: 'Atteignez l\'autre case en 5 secondes!', 326: 'A temps!',
     327: 'Cible', 328: 'La cible tombe.'}] + [
    {intro: 'Niveau %d.' % (level + 1), intro + 1: 'Marchez sur la case pour finir.'}
    for level, intro in enumerate(LEVEL_INTROS, 1)]
LANGUAGES = [  # name, left key, right key, options row; then its banks 0-9
    (['English', 'Select', 'Back', 'Language: English'], [{}, MENU_TEXTS, GAME_TEXTS] + LEVEL_TEXTS),
    (['Francais', 'Choisir', 'Retour', 'Langue: Francais'], [{}, MENU_TEXTS_FR, GAME_TEXTS_FR] + LEVEL_TEXTS_FR)]
HELP_PAGES = ['Help|Arrows or 2 4 6 8 move.|Fire or 5 acts.', 'Left soft key: menu.|* opens the journal.',
              'Walk onto a pad|to start a game.']


def text_table():
    """init.lib entry 0: u8 L; per language 4 str; u8 B; per language, per bank: u16 n, n x (u16 id, str)."""
    out = u8(len(LANGUAGES)) + b''.join(text(s) for names, _ in LANGUAGES for s in names)
    out += u8(len(LANGUAGES[0][1]))
    for _, banks in LANGUAGES:
        for bank in banks:
            out += u16(len(bank)) + b''.join(u16(i) + text(bank[i]) for i in sorted(bank))
    return out


def font(cell_w, cell_h, colours, highlight):
    """Glyph map (u8 cellW, cellH, firstChar, columns) + PNG of plain boxes for chars 32-127, and the
    palette patch that recolours it."""
    pix = canvas(cell_w * 16, cell_h * 6)
    for c in range(33, 128):
        x, y = (c - 32) % 16 * cell_w, (c - 32) // 16 * cell_h
        if chr(c).isalnum():
            top = cell_h // 3 if chr(c).islower() else 1
            box(pix, x + 1, y + top, cell_w - 2, cell_h - 1 - top, 1)
        else:
            box(pix, x + cell_w // 2 - 1, y + cell_h - 3, 2, 2, 1)
    return u8(cell_w, cell_h, 32, 16), png(pix, colours), palette_patch(highlight)


def sine_table():
    return s32(*[int(round(math.sin(math.radians(d)) * 65536)) for d in range(91)])


def sheet_layout(w, h):
    """Splash sheets 0 and 1 (init.lib 9 and 11): frame 0 is the whole picture, centred."""
    return header([(0, 0, w, h)], [[(-w // 2, -h // 2, 0, 0)]])


def init_lib():
    small = font(6, 8, [BLACK, WHITE], [BLACK, YELLOW])
    big = font(8, 10, [BLACK, (255, 190, 120)], [BLACK, YELLOW])
    help_text = u8(len(HELP_PAGES)) + b''.join(text(p) for p in HELP_PAGES)
    lib('init.lib', [text_table(), help_text, sine_table(), *small, *big, sheet_layout(120, 60), b'',
                     sheet_layout(100, 50)])


def wav():
    """RIFF WAV, PCM 8000 Hz, 8 bit, mono: a tenth of a second of silence."""
    data = b'\x80' * 800
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE' + chunk_le(b'fmt ', fmt) + chunk_le(b'data', data)


def chunk_le(kind, data):
    return kind + struct.pack('<I', len(data)) + data


# ---- scripts (bytecode GameCanvas.executeOp runs; a section is its id, then the code) -----

PLAYER = 16000  # actor id that always means the player
FLAG = 15003    # the slot's last local (15000-15003 are its locals; op 40 would use the first)
STARTED = 0     # script global 0: 1 once level 0's first quest has started
TARGET = 50     # id of level 0's target, an actor of type 12


def block(kind, conds, acts):
    """op 1: if every condition holds, run the actions; op 2: repeat the actions, one round a frame,
    while every condition holds. Words: op, length of the whole block, #conditions, #actions."""
    body = [w for o in conds + acts for w in o]
    return [kind, 4 + len(body), len(conds), len(acts)] + body


def at_once(ops):
    """op 0: runs the ops in one frame. Words: op, length of the whole block, #ops."""
    body = [w for o in ops for w in o]
    return [0, 3 + len(body), len(ops)] + body


def inside(zone):
    x0, y0, x1, y1 = zone
    return [[31, PLAYER, 2, x0, 5],  # op 31: player's x (property 2) >= x0 (comparison 5)
            [31, PLAYER, 2, x1, 4],  # op 31: player's x <= x1 (comparison 4)
            [31, PLAYER, 3, y0, 5],  # op 31: player's y (property 3) >= y0
            [31, PLAYER, 3, y1, 4]]  # op 31: player's y <= y1


def wait_inside(zone):
    return [[34, FLAG, 0],  # op 34: flag = 0
            block(2, [[33, FLAG, 0]],  # op 2: while flag == 0 (op 33), each frame:
                  [block(1, inside(zone), [[34, FLAG, 1]])])]  # op 1: if the player is in zone, flag = 1


def wait_outside(zone):
    return [[34, FLAG, 0],  # op 34: flag = 0
            block(2, [[33, FLAG, 0]],  # op 2: while flag == 0, each frame:
                  [[34, FLAG, 1],  # op 34: flag = 1
                   block(1, inside(zone), [[34, FLAG, 0]])])]  # op 1: if the player is in zone, flag = 0


def pad(sid, zone, question, actions):
    """On entering zone ask a yes/no question; on yes run actions; once the player has left the
    zone start this script again."""
    return (wait_inside(zone)
            + [[100, question, 1, 1],  # op 100: centre dialog (side 1), yes/no (left key = yes)
               block(1, [[31, PLAYER, 8, 1, 0]], actions)]  # op 1: if the answer (property 8) == 1
            + wait_outside(zone)
            + [[41, sid, 0, 0, 0, 0],  # op 41: start script sid again
               [52]])  # op 52: end


FINISH = (32, 32, 95, 95)  # the finish pad (tile 3) in the top left corner of every room
CARDS, PAIRS, BALL = (320, 64, 383, 127), (416, 160, 479, 223), (320, 256, 383, 319)
TIMER, GOAL = (32, 288, 95, 351), (128, 288, 191, 351)  # the timed task's start and goal pads
DOOR0, DOOR1 = (480, 288, 511, 351), (0, 128, 31, 191)

LEVEL0_SCRIPTS = [
    # level start: loadLevel runs its first op, before a saved game is read back (later ops would never run)
    (300, [at_once([[101, 0, 319, -1],  # op 101: quest 0 (the pads), text 319, no arrow target
                    [101, 0, 324, -1],  # op 101: quest 1 (the second room), text 324
                    [46, STARTED, 0]]),  # op 46: global STARTED = 0
           [52]]),  # op 52: end
    (301, [[40, 2],  # op 40: wait 2 frames (the area has finished loading and fading in)
           block(1, [[45, STARTED, 1]], [[100, 319, 1, 0]]),  # op 1: if STARTED (op 45), centre dialog 319
           block(1, [[45, STARTED, 0]], [[46, STARTED, 1],  # op 1: else STARTED = 1 (op 46) and
                                         [102, 0]]),  # op 102: start quest 0, its dialog
           [52]]),  # op 52: end
    (302, pad(302, CARDS, 320, [[118, 1, 100, 101, 0]])),  # op 118 kind 1: card game, sides 100/101, stage 0
    (303, pad(303, PAIRS, 321, [[118, 3, 0, 0, 0]])),  # op 118 kind 3: tile pairs, formation 0
    (304, pad(304, BALL, 322, [[118, 2, 102, 0, 0]])),  # op 118 kind 2: ball game type 0, side 102, stage 0
    (305, pad(305, FINISH, 323, [[137],  # op 137: end the chapter (endFlyOut)
                                 [114]])),  # op 114: level complete (next level opens, results)
    (306, wait_inside(DOOR0) + [[104, 1, 64, 176, 0],  # op 104: go to area code 1 at (64, 176), facing 0
                                [41, 306, 0, 0, 0, 0],  # op 41: start this script again
                                [52]]),  # op 52: end
    (307, wait_inside(DOOR1) + [[104, 0, 440, 250, 0],  # op 104: back to area code 0 at (440, 250)
                                [41, 307, 0, 0, 0, 0],  # op 41: start this script again
                                [52]]),  # op 52: end
    (308, [[40, 2],  # op 40: wait 2 frames
           [103, 1],  # op 103: quest 1 (the second room) done, its dialog
           [52]]),  # op 52: end
    (309, wait_inside(TIMER) + [[100, 325, 1, 0],  # op 100: centre dialog 325 (the task)
                                [133, 5000]]  # op 133: countdown of 5 s (flag 15); at 0 the area resets
     + wait_inside(GOAL) + [[134],  # op 134: stop the countdown
                            [100, 326, 1, 0],  # op 100: centre dialog 326 (in time)
                            [52]]),  # op 52: end
    # the target, on every entry (its health and name are not saved with the area)
    (310, [at_once([[32, TARGET, 101, 4],  # op 32: its variant (property 101) 4 answers to option 3, a shot
                    [32, TARGET, 104, 327],  # op 32: its name (property 104), text 327
                    [32, TARGET, 103, 48]]),  # op 32: its health (property 103), two full shots
           [52]]),  # op 52: end
    (311, [[34, FLAG, 0],  # op 34: flag = 0
           block(2, [[33, FLAG, 0]],  # op 2: while flag == 0, each frame:
                 [block(1, [[31, TARGET, 103, 0, 4],  # op 1: if the target's health <= 0 (op 31)
                            [31, TARGET, 102, -1, 1]],  # and a shot has reached it (property 102 != -1)
                        [[34, FLAG, 1]])]),  # flag = 1
           [14, TARGET],  # op 14: remove the target
           [100, 328, 1, 0],  # op 100: centre dialog 328 (it falls)
           [52]])]  # op 52: end


def level_scripts(level):
    """Levels 1-6: the level-start script, and one that greets and finishes on the pad."""
    sid, greeting = (level * 100 + 300 if level < 6 else 1000), list(LEVEL_TEXTS[level])[1]
    return [(sid, [[52]]),  # level start: end
            (sid + 1, [[40, 2],  # op 40: wait 2 frames
                       [100, greeting, 1, 0]]  # op 100: centre dialog (how to finish)
             + wait_inside(FINISH)
             + [[137],  # op 137: end the chapter (endFlyOut)
                [114],  # op 114: level complete
                [52]])]  # op 52: end


LEVEL_TABLE = [0, 34, 61, 99, 108, 131, 150, 152, 168]  # first section of each range (levelTable)


def scripts_lib():
    sections = [b''] * 168
    for level in range(7):
        for k, (sid, ops) in enumerate(LEVEL0_SCRIPTS if level == 0 else level_scripts(level)):
            assert LEVEL_TABLE[level + 1] + k < LEVEL_TABLE[level + 2]
            sections[LEVEL_TABLE[level + 1] + k] = words([sid] + [w for o in ops for w in o])
    groups = s16(*[0] * 56)  # 28 groups: first value 0, no entries
    lib('scripts.lib', sections + [groups])


# ---- areas ------------------------------------------------------------------------------------

ROOM = ['############',
        '#FF........#',
        '#FF........#',
        '#..........#',
        '...........#',
        '...........#',
        '#..........#',
        '#..........#',
        '#..........#',
        '############']
AREA0 = ['################',
         '#FF............#',
         '#FF.......CC...#',
         '#.........CC...#',
         '#..............#',
         '#............TT#',
         '#............TT#',
         '#..............#',
         '#.........BB...#',
         '#SS.GG....BB....',
         '#SS.GG..........',
         '################']
MENU = ['#' * 16] + ['#' + ('.P' * 7) + '#'] * 12 + ['#' * 16]
ARENA = ['......'] * 6
TILE = {'.': 0, '#': 1, 'C': 2, 'T': 2, 'B': 2, 'P': 2, 'S': 2, 'G': 2, 'F': 3}


def tilemap(sel, rows):
    """u8 sheet (75 + sel), u8 n, s16 frame[n], u8 w, u8 h, w*h x (u8 tile, u8 transform)."""
    cells = b''.join(u8(TILE[c], 0) for row in rows for c in row)
    return u8(sel, 4) + s16(0, 1, 2, 3) + u8(len(rows[0]), len(rows)) + cells


def walls(rows):
    """Entity op 1 per wall run in each row: s16 x, s16 y, s8 0 (fills 1), s16 w, s16 h."""
    out = b''
    for y, row in enumerate(rows):
        x = 0
        while x < len(row):
            end = x
            while end < len(row) and row[end] == '#':
                end += 1
            if end > x:
                out += u8(1) + s16(x * 32, y * 32) + u8(0) + s16((end - x) * 32, 32)
            x = end + 1
    return out


def player(x, y): return u8(0) + s16(x, y) + u8(0) + s16(1)  # op 0: x, y, facing, id


# op 50: key 0, script, x y w h, mode (0: not when the area is entered again, its saved scripts go on; 1: always)
def run(sid, mode=0): return u8(50) + s16(0, sid, 0, 0, 0, 0) + u8(mode)


def actor(kind, x, y, id): return u8(kind) + s16(x, y) + u8(0) + s16(id)  # type, x, y, facing, id


def tile_pairs():  # 4 tiles (actor type 27), 2 by 2, so a blast reaches them all; the last s16 is 0 for a blast tile
    return b''.join(u8(27) + s16(68 + 40 * (k % 2), 60 + 50 * (k // 2)) + u8(0) + s16(101 + k, 0 if k == 0 else 1)
                    for k in range(4))  # the first a blast tile


LEVEL_STARTS = {1: (0, 1), 2: (24, 52), 3: (1, 6), 4: (6, 20), 5: (17, 48), 6: (15, 44)}  # tilemap, entities


def area_libs():
    maps, ents = [b''] * 35, [b''] * 69
    maps[0], maps[34] = tilemap(0, AREA0), tilemap(2, MENU)
    ents[0] = (player(200, 200) + walls(AREA0) + actor(12, 200, 120, TARGET)
               + b''.join(run(s) for s in (301, 302, 303, 304, 305, 306, 309, 311)) + run(310, 1))
    maps[1], ents[4] = tilemap(1, ROOM), walls(ROOM) + run(308) + run(307) + run(305)
    for level, (m, e) in LEVEL_STARTS.items():
        if not maps[m]:
            maps[m] = tilemap(level % 5, ROOM)
        rows = AREA0 if m == 0 else ROOM
        ents[e] = player(200, 200) + walls(rows) + run(level * 100 + 301 if level < 6 else 1001)
    for m in range(28, 34):
        maps[m] = tilemap(3, ARENA)
    for e in range(55, 63):
        ents[e] = tile_pairs()
    ents[68] = player(326, 300)
    lib('tilemap.lib', maps)
    lib('entities.lib', ents)
    lib('gates.lib', [u8(255, 255, 255)] * 8 + [b''] * 14)  # palettes (B, G, R) 0-7, edges, trees


def main():
    picture('logo.png', 120, 60, (40, 60, 160))
    picture('wb.png', 100, 50, (160, 60, 40))
    init_lib()
    s_libs()
    lib('sounds.lib', [wav()] * 12)
    scripts_lib()
    area_libs()


if __name__ == '__main__':
    main()
