/*
 * Lists sprite key names in one array, beside a second array of integers that all lie within 0 to
 * 30, the index range of the 31 names.
 */
package unnamed;

// Sprite key definitions
public interface SpriteKeys {
    String[] keyNames = {
        "force_creeping",
        "force_changeDirect",
        "force_stage",
        "player",
        "mapEat_coin",
        "mapEat_Moneybag",
        "effect_hit",
        "effect_hit2",
        "effect_getMapThing",
        "effect_smoke",
        "effect_vertigo",
        "effect_dust",
        "effect_levin",
        "cameraMove",
        "dailog",
        "stage",
        "enemy2",
        "enemy3",
        "enemy_bullet_dart",
        "enemy_bullet_stone",
        "mapAdorning_direction",
        "mapAdorning_tree",
        "mapAdorning_flower3",
        "organ_awl",
        "organ_lift",
        "stools_jump_stool2",
        "stools_jump_stool3",
        "stools_jump_stone",
        "stools_jump_cannon",
        "stools_jump_door",
        "key"
    };

    /**
     * Holds 28 distinct values in a fixed order; 2, 12 and 19 are the only keyNames indices not
     * among them.
     */
    int[] keyIndices = {
        0, 1, 13, 14, 15, 3, 6, 8, 9,
        10, 7, 16, 17, 18, 30, 23, 11, 4,
        5, 20, 21, 22, 24, 28, 27, 29,
        25, 26
    };
}
