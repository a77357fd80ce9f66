#!/usr/bin/env python3
# Writes Hardy Dave's resource files into src/main/resources, in the formats the game's code reads
# (see GameCanvas, BitmapFont, TileMap, Player and Level). The art is a blank placeholder:
# a flat-coloured box per sprite, cell or tile. The levels are in levels.py beside this file.
# Run: python3 tools/resources.py
import os
import struct
import zlib

from levels import LEVELS, TILES

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

TEXTS = [
    "New game", "Select level", "Options", "High scores", "Help", "Exit",
    "Hints", "", "", "Vibration",
    "Choose the level to start from",
    "Level 00", "Loading...", "Press fire", "Game over", "Bonus ", "Score ",
    "Enter your name", "Back", "On", "Off", "", "", "Continue", "",
    "^ ^ ^", "v v v",
    # 27 + n: hint n
    "Walk with left and right. Up jumps, 1 and 3 jump to the left and to the right.",
    "Down makes a high jump. Jump at a ledge above you and Dave climbs up onto it.",
    "Take every key and the golden key shows up. Take it too, then go to the door.",
    "Fire shoots while you have shots left. Pick up shots on your way.",
    "Spikes come up when you step on them. Jump over them.",
    "A barrier hurts only while it is lit. Wait until it goes dark.",
    "Some platforms crumble, some come and go, some move. Ride the ones that move.",
    "Press * to look around: the arrows move the view, * or fire ends it. Hold 0 to look down.",
    # 35: the ending after level 12
    "Well done! Dave has taken the last golden key and walks out of the caves.>"
    "The keys are his, the doors are open, and the way home is clear.>Thanks for playing!",
    # 36: help
    "Left, right: walk>Up: jump>1, 3: jump left, right>Down: high jump, climb a ledge>"
    "Fire: shoot>0: look down>*: look around>Soft keys: pause>"
    "Take every key in a level: then the golden key shows up. Take it and go to the door. "
    "The arrows on the edge of the screen point the way.>"
    "Hearts are your health, shots are for your gun. Each heart and shot left is a bonus at the end of a level.",
    # 37: the story before level 1
    "Dave went down into the old caves to look for the golden keys.>"
    "Behind him the door fell shut. Twelve caves lie between him and the way out, "
    "each one locked by a golden key.>"
    "Find the keys, watch out for what lives down there, and get Dave home.",
]

# the HUD digits, one colour per digit (index k + 1 is digit k)
DIGITS = [0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00,
          0xFF00FF, 0x00FFFF, 0xFF8000, 0x8000FF, 0x808080]


def u8(v):
    return struct.pack(">B", v)


def s16(v):
    return struct.pack(">h", v)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def text_table():
    out = s16(len(TEXTS))
    for t in TEXTS:
        out += s16(len(t)) + t.encode("utf-16-be")
    return out


def pixels(w, h, cells, transparent=255):
    """An archive pixel entry: cells is a list of (x, y, w, h, index) boxes painted in order on index 0."""
    grid = bytearray(w * h)
    for (bx, by, bw, bh, index) in cells:
        for y in range(by, by + bh):
            for x in range(bx, bx + bw):
                grid[y * w + x] = index
    return struct.pack(">hhB", w, h, transparent) + bytes(grid)


def palette(colours):
    return b"".join(struct.pack(">I", c)[1:] for c in colours)


def archive(entries):
    out = struct.pack(">i", len(entries))
    offset = (len(entries) + 1) * 4
    for e in entries:
        offset += len(e)
        out += struct.pack(">i", offset)
    return out + b"".join(entries)


def strip(cw, ch, n, index):
    return [(k * cw, 0, cw, ch, index) for k in range(n)]


def png(w, h, boxes):
    """A truecolour PNG with alpha: boxes is a list of (x, y, w, h, rgb) painted on transparency."""
    rows = [bytearray(w * 4) for _ in range(h)]
    for (bx, by, bw, bh, rgb) in boxes:
        for y in range(by, by + bh):
            for x in range(bx, bx + bw):
                rows[y][x * 4:x * 4 + 4] = struct.pack(">I", rgb << 8 | 0xFF)
    raw = b"".join(b"\0" + bytes(r) for r in rows)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def tileset(columns, rows, tiles):
    """tiles maps a tile value (from 1) to a list of (x, y, w, h, rgb) boxes inside its 16x16 cell."""
    boxes = []
    for value, parts in tiles.items():
        tx, ty = (value - 1) % columns * 16, (value - 1) // columns * 16
        boxes += [(tx + x, ty + y, w, h, rgb) for (x, y, w, h, rgb) in parts]
    return png(columns * 16, rows * 16, boxes)


def full(rgb):
    return [(0, 0, 16, 16, rgb)]


def item(rgb):
    return [(2, 2, 12, 12, rgb)]


# the objects' tileset (30): values that Level, Flasher and ShimmerTile set in TileMap.baseLayer
OBJECTS = {
    1: item(0xFFE000), 2: item(0xFF9900),                                   # key, final key
    3: [(0, 12, 16, 4, 0xC0C0C0)], 4: [(0, 8, 16, 8, 0xC0C0C0)], 5: [(0, 2, 16, 14, 0xC0C0C0)],  # spikes
    6: full(0x404080), 7: full(0x8080FF), 8: [(0, 0, 16, 8, 0xFF40FF)], 9: [(0, 0, 16, 8, 0xFFA0FF)],  # barrier
    10: [(0, 0, 16, 8, 0x204020)], 11: [(0, 0, 16, 8, 0x306030)],           # appearing and crumbling
    12: [(0, 0, 16, 8, 0x409040)], 13: [(0, 0, 16, 8, 0x50C050)],
    14: full(0xA05000), 15: full(0xA06000), 16: full(0xA07000), 17: full(0xA08000),  # turrets
    18: item(0xFF3060), 19: item(0x30FF60), 20: item(0x00C0FF),             # health, life, ammo
}


def main():
    os.makedirs(OUT, exist_ok=True)
    write("Txt", text_table())
    write("1.fnt", bytes([48, 10, 7, 10, 1, 0]) + struct.pack(">I", 0xFFC00000))
    write("0", archive([
        pixels(70, 10, [(k * 7, 0, 7, 10, k + 1) for k in range(10)]),
        palette(DIGITS), palette(DIGITS)]))
    write("3", archive([
        pixels(24, 6, [(0, 0, 6, 6, 1), (6, 0, 6, 6, 2), (12, 0, 6, 6, 3), (18, 0, 6, 6, 4)]),
        palette([0, 0xFFFF00, 0xFFA000, 0xFF5000, 0x802000]),
        pixels(48, 12, [(0, 0, 12, 12, 1), (12, 0, 12, 12, 2), (24, 0, 12, 12, 3), (36, 0, 12, 12, 4)]),
        palette([0, 0xFF2020, 0xFF2040, 0xFF2060, 0xFF2080]),
        pixels(16, 16, [(0, 0, 16, 16, 1)]), palette([0, 0x806040]),
        pixels(16, 8, [(0, 0, 16, 8, 1)]), palette([0, 0x00A0A0]),
        pixels(128, 16, [(0, 0, 128, 16, 1)]), palette([0, 0x202840])]))
    write("28", archive([
        pixels(208, 24, [b for k in range(13) for b in ((k * 16, 0, 16, 24, 1), (k * 16 + 11, 3, 4, 4, 2))]),
        palette([0, 0xF0F0F0, 0x3060FF]),
        pixels(128, 24, strip(16, 24, 8, 1)), palette([0, 0xD0D0F0]),
        pixels(4, 4, [(0, 0, 4, 4, 1)]), palette([0, 0xFFFFFF])]))
    write("2", archive([
        pixels(48, 24, strip(16, 24, 3, 1)), palette([0, 0xE04040]), palette([0, 0xE08040]),
        pixels(48, 14, strip(16, 14, 3, 1)), palette([0, 0x40E040]),
        pixels(48, 8, strip(16, 8, 3, 1)), palette([0, 0x9040E0]), palette([0, 0xE040E0]),
        pixels(48, 24, strip(16, 24, 3, 1)), palette([0, 0xE0E040])]))
    write("29", png(128, 45, [(0, 0, 128, 34, 0xC08030)]))
    write("30", tileset(10, 3, OBJECTS))
    write("25", tileset(8, 2, {value: parts for value, (parts, _) in TILES.items()}))
    for f in range(4):
        data = [level_bytes(level) for level in LEVELS[f * 3:f * 3 + 3]]
        offsets, at = [], 0
        for d in data:
            offsets.append(at + 6 - 2 * len(offsets) - 2)
            at += len(d)
        write("m%d" % f, b"\0" + b"".join(s16(o) for o in offsets) + b"".join(data))


def level_bytes(level):
    rows = level["map"]
    width, height = len(rows[0]), len(rows)
    overlay, collision = bytearray(), bytearray()
    for row in rows:
        assert len(row) == width, row
        for ch in row:
            value, code = CHARS[ch]
            overlay.append(value)
            collision.append(code)
    out = u8(width) + u8(height) + b"\0\0" + bytes(overlay) + bytes(collision)
    x, y, facing = level["start"]
    out += s16(x) + s16(y) + u8(facing)
    out += u8(level["exit"][0]) + u8(level["exit"][1])
    keys = level["keys"]
    out += u8(len(keys) + 1) + b"".join(u8(a) + u8(b) for a, b in keys + [level["final"]])
    items = level.get("items", [])
    out += u8(len(items)) + b"".join(u8(a) + u8(b) + u8(k) for a, b, k in items)
    out += struct.pack(">bb", *level.get("enemy_set", (-1, -1)))
    enemies = level.get("enemies", [])
    out += u8(len(enemies)) + b"".join(u8(s) + struct.pack(">hhhh", lo, hi, a, b) + u8(d)
                                      for s, lo, hi, a, b, d in enemies)
    blocks = level.get("blocks", [])
    out += u8(len(blocks)) + b"".join(struct.pack(">hhh", *b) for b in blocks)
    spikes = level.get("spikes", [])
    out += u8(len(spikes)) + b"".join(u8(a) + u8(b) for a, b in spikes)
    barriers = level.get("barriers", [])
    out += u8(len(barriers)) + b"".join(bytes(b) for b in barriers)
    crumbling = level.get("crumbling", [])
    out += u8(len(crumbling)) + b"".join(u8(a) + u8(b) for a, b in crumbling)
    holding, carrying = level.get("holding", []), level.get("carrying", [])
    out += u8(len(holding)) + u8(len(carrying))
    out += b"".join(struct.pack(">hhhh", lo, hi, a, b) + u8(p) for lo, hi, a, b, p in holding + carrying)
    appearing = level.get("appearing", [])
    out += u8(len(appearing)) + b"".join(bytes(a) for a in appearing)
    turrets = level.get("turrets", [])
    out += u8(len(turrets)) + b"".join(bytes(t) for t in turrets)
    return out


# map characters: (tile of tileset 25, collision code)
CHARS = {ch: (value, code) for value, (_, chars) in TILES.items() for ch, code in chars.items()}
CHARS["."] = (0, 0)
for n in range(8):
    CHARS[str(n)] = (9, 0x80 | n)

if __name__ == "__main__":
    main()
