# Hardy Dave's twelve levels, written into m0..m3 by resources.py.
# Map characters are listed in TILES, with '.' for empty and '0'..'7' for hint tile n.
# Keys, items, spike traps, barriers, crumbling and appearing platforms and turrets are placed by tile;
# the start, enemies, falling blocks and moving platforms by pixel (a tile is 16 pixels).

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

HEALTH, LIFE, AMMO = 0, 1, 2
LEFT, RIGHT, UP, DOWN = 0, 1, 2, 3
# the height of each enemy type's sprite (Level.enemyTypes)
ENEMY_HEIGHT = [24, 24, 14, 8, 8, 24]


def start(tx, floor_row, facing=1):
    """Dave standing in column tx on the floor whose top is tile row floor_row."""
    return (tx * 16, floor_row * 16 - 24, facing)


def enemy(kind, slot, tx_min, tx_max, tx, top, direction=0):
    """An enemy patrolling columns tx_min..tx_max, its feet at pixel row top."""
    return (slot, tx_min * 16, tx_max * 16, tx * 16, top - ENEMY_HEIGHT[kind], direction)


LEVELS = [
    # 1: walk, jump, shots, a key, the high jump to a ledge for the golden key, back to the door
    dict(map=[
        "################",
        "#..............#",
        "#..............#",
        "#.........=====#",
        "#..............#",
        "#EE.0....2.1...#",
        "################",
    ], start=start(2, 6), exit=(1, 5), keys=[(8, 5)], final=(14, 2), items=[(6, 5, AMMO)]),

    # 2: down the shaft and back up; an enemy on the floor
    dict(map=[
        "########",
        "#......#",
        "#.7....#",
        "#====..#",
        "#......#",
        "#..____#",
        "#......#",
        "#......#",
        "#====..#",
        "#...3..#",
        "#..____#",
        "#......#",
        "#EE....#",
        "########",
    ], start=start(1, 3), exit=(1, 12), keys=[(6, 4), (6, 9)], final=(2, 7),
        items=[(3, 2, AMMO), (5, 12, LIFE)],
        enemy_set=(0, -1), enemies=[enemy(0, 0, 3, 5, 5, 208)]),

    # 3: a spike trap, a pit of spikes, a falling block
    dict(map=[
        "####################",
        "#..................#",
        "#..................#",
        "#..................#",
        "#..................#",
        "#..4...........EE..#",
        "##########^^########",
        "####################",
    ], start=start(1, 6), exit=(16, 5), keys=[(8, 5), (15, 5)], final=(18, 5),
        items=[(13, 5, HEALTH)], spikes=[(5, 5)], blocks=[(240, 16, 96)]),

    # 4: a flashing barrier, a bridge, a pit
    dict(map=[
        "################",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..5........EE.#",
        "####--####~~####",
        "################",
    ], start=start(1, 6), exit=(12, 5), keys=[(9, 5)], final=(14, 5),
        barriers=[(6, 5, 3, 40, 0)]),

    # 5: platforms that come and go, platforms that crumble
    dict(map=[
        "################",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#.6.........EE.#",
        "###.........####",
        "#..^^^^^^^^^...#",
        "################",
    ], start=start(1, 6), exit=(12, 5), keys=[(7, 5)], final=(14, 5),
        appearing=[(3, 6, 3, 60, 0, 1), (6, 6, 3, 60, 15, 1)], crumbling=[(9, 6), (10, 6), (11, 6)]),

    # 6: a shuttle over the pit and a lift up to the golden key
    dict(map=[
        "################",
        "#..............#",
        "#..............#",
        "#............###",
        "#..............#",
        "#..............#",
        "#..............#",
        "#EE............#",
        "#####^^^^^######",
        "################",
    ], start=start(1, 8), exit=(1, 7), keys=[(11, 7)], final=(14, 2),
        holding=[(64, 144, 64, 128, 1)], carrying=[(32, 128, 192, 128, 2)]),

    # 7: turrets on all four sides
    dict(map=[
        "################",
        "#..............#",
        "#..............#",
        "#....[.........#",
        "#..............#",
        "#.EE.....].....#",
        "################",
    ], start=start(4, 6), exit=(2, 5), keys=[(7, 5), (12, 5)], final=(12, 3),
        turrets=[(LEFT, 14, 5, 30, 31, 1), (RIGHT, 1, 3, 40, 31, 14), (UP, 7, 5, 35, 20, 1),
                 (DOWN, 10, 1, 30, 31, 5)]),


    # 8: quarter platforms up to a key; a walker and a flier
    dict(map=[
        "################",
        "#..............#",
        "#..............#",
        "#..............#",
        "#....pq........#",
        "#..............#",
        "#....bd........#",
        "#EE............#",
        "################",
    ], start=start(3, 8), exit=(1, 7), keys=[(6, 3), (12, 7)], final=(14, 7), items=[(4, 7, AMMO)],
        enemy_set=(2, 3), enemies=[enemy(2, 0, 8, 13, 10, 128), enemy(3, 1, 8, 13, 12, 64, 1)]),

    # 9: a ledge over a big walker, a crawler on the ledge
    dict(map=[
        "################",
        "#..............#",
        "#..............#",
        "#..............#",
        "#....______....#",
        "#..............#",
        "#...........EE.#",
        "################",
    ], start=start(1, 7), exit=(12, 6), keys=[(8, 3), (13, 6)], final=(14, 6),
        items=[(2, 6, AMMO), (3, 6, LIFE)],
        enemy_set=(4, 5), enemies=[enemy(4, 0, 5, 9, 7, 72), enemy(5, 1, 6, 13, 10, 112)]),

    # 10: spikes, a crumbling bridge, a falling block and a guard
    dict(map=[
        "################",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..........EE..#",
        "#####...########",
        "#...^^^^^......#",
        "################",
    ], start=start(1, 6), exit=(11, 5), keys=[(6, 5), (13, 5)], final=(14, 5), items=[(9, 5, HEALTH)],
        spikes=[(3, 5), (10, 5)], crumbling=[(5, 6), (6, 6), (7, 6)], blocks=[(192, 16, 96)],
        enemy_set=(1, -1), enemies=[enemy(1, 0, 11, 14, 14, 96)]),

    # 11: a barrier, a platform that comes and goes up to a key, turrets above
    dict(map=[
        "################",
        "#..............#",
        "#..............#",
        "#..............#",
        "#..............#",
        "#...........EE.#",
        "#######~~#######",
        "################",
    ], start=start(1, 6), exit=(12, 5), keys=[(11, 2), (9, 5)], final=(14, 5), items=[(6, 5, HEALTH)],
        barriers=[(3, 5, 2, 30, 1)], appearing=[(10, 3, 3, 50, 0, 0)],
        turrets=[(DOWN, 8, 1, 40, 31, 5), (LEFT, 14, 3, 45, 20, 1)]),

    # 12: the last golden key
    dict(map=[
        "################",
        "#..............#",
        "#..............#",
        "#.........====.#",
        "#..............#",
        "#...........EE.#",
        "################",
    ], start=start(1, 6), exit=(12, 5), keys=[(5, 5)], final=(8, 5), items=[(3, 5, AMMO)],
        enemy_set=(5, -1), enemies=[enemy(5, 0, 10, 13, 11, 48)]),
]
