package unnamed;

/**
 * Tables indexed by map id 0 to 7. TileMap loads mapResourceNames as .bin files, and several ids
 * share one pak name.
 */
public interface MapConfig {

    public static final String[] mapFileNames =  {
                        "newmap0.pak","newmap1.pak" , "newmap0.pak", 
                        "newmap1.pak" , "newmap2.pak", "newmap2.pak",
                        "newmap2.pak", "newmap2.pak"};
    
    public static final String[] mapResourceNames = {"map0", "map1", "map2", "map3", "map5", "map6", "map7", "map8"};
}
