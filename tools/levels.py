# Hardy Dave's twelve levels, written into m0..m3 by resources.py.
# Map characters are listed in TILES (plus '.' for empty and '0'..'7' for hint tiles);
# positions of things are tiles, except the start, enemies, falling blocks and moving platforms (pixels).

def box(x, y, w, h, rgb):
    return [(x, y, w, h, rgb)]

# tile of tileset 25: (boxes, {map character: collision code})
TILES = {
    1: (box(0, 0, 16, 16, 0x607080), {"#": 0x01}),
    2: (box(0, 0, 16, 8, 0x996633), {"=": 0x02}),
    3: (box(0, 8, 16, 8, 0x996633), {"_": 0x03}),
    4: (box(0, 0, 8, 8, 0x996633), {"q": 0x04}),
    5: (box(8, 0, 8, 8, 0x996633), {"p": 0x05}),
    6: (box(0, 8, 8, 8, 0x996633), {"d": 0x06}),
    7: (box(8, 8, 8, 8, 0x996633), {"b": 0x07}),
    8: (box(0, 0, 16, 16, 0xC02020), {"^": 0x08}),
    9: (box(4, 4, 8, 8, 0x30C0C0), {}),
    10: (box(0, 0, 16, 8, 0xC02020), {"~": 0x09}),
    11: (box(0, 0, 16, 4, 0x60A0A0), {"-": 0x40}),
    12: (box(0, 0, 4, 16, 0x60A0A0), {"[": 0x20}),
    13: (box(12, 0, 4, 16, 0x60A0A0), {"]": 0x10}),
    14: (box(0, 0, 16, 16, 0x008000), {"E": 0x00}),
}

SIMPLE = dict(
    map=[
        "################",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..0..........E#",
        "################",
    ],
    start=(16, 72, 1), exit=(13, 5), keys=[(6, 5)], final=(9, 5),
)

LEVELS = [SIMPLE] * 12
