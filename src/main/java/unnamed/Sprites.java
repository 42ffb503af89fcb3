/*
 * Loads, caches and draws the game's images, bitmap-font tables and wrapped text, and runs a small
 * particle system, all through static state. loadTables must run before anything else: it fills
 * the glyph tables, reads each PNG's IHDR size to get a sort key and indexes the palette blocks in
 * /pal.png. A load cycle is markNeeded, which sets a bitmask of resource ids, then releaseUnused,
 * which frees what is no longer marked, loads new entries largest first through loadResource or
 * loadFrames, and rolls the masks and frame lists forward. The draw methods read resources,
 * spriteDefs and fonts, and particles live in parallel slot arrays reached through particleIds.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Sprites
{
    /**
     * Bit r of word r>>5 is set for each resource id loaded by the last releaseUnused; four words
     * cover ids 0 to 127, more than the 55 entries of resourcePaths.
     */
    private static int[] prevMask = new int[4];
    /**
     * Same layout as prevMask, filled by markNeeded for the next load and cleared again at the end
     * of releaseUnused.
     */
    private static int[] neededMask = new int[4];
    /**
     * Number of distinct ids set in neededMask; it sizes the load order arrays in releaseUnused.
     */
    private static int neededCount;
    /**
     * Holds a whole PNG file while loadFrames replaces its palette; it only grows, so it fits the
     * largest file seen, and releaseUnused drops it before and after each load pass.
     */
    private static byte[] buffer = null;
    /**
     * The last six bytes scanned by findTag; after a match, slots ringPos and ringPos+1 hold the
     * two bytes that came just before the four-byte tag.
     */
    private static byte[] ringBuffer = new byte[6];
    /**
     * Offset in buffer just past the PLTE tag, where the palette bytes begin and where a
     * replacement palette is written.
     */
    private static int matchPos;
    /**
     * PLTE data length built from the two bytes before the tag; it stays valid together with
     * matchPos while the same file remains in buffer.
     */
    private static int dataLength;
    /**
     * Resource id whose bytes are now in buffer; releaseUnused sets it to 65535, which matches no
     * id, so the first palette swap of a pass always rereads its file.
     */
    private static int lastLoaded;
    /**
     * The array loadFrames fills and then installs as the frame array of one resource.
     */
    private static Object[] frameBuffer;
    private static byte[] plteTag = new byte[] { 'P', 'L', 'T', 'E' };
    private static byte[] ihdrTag = new byte[] { 'I', 'H', 'D', 'R' };
    /**
     * Pixel width of the most recently created image of each resource, read by drawSprite to
     * measure source offsets from the right edge when mirroring.
     */
    private static short[][] frameWidths;
    /**
     * Per resource, slot 0 lists the palette of each frame now held in resources and slot 1 the
     * list wanted for the next load; -1 means the file's own palette, any other value indexes a
     * block in /pal.png. releaseUnused moves slot 1 into slot 0 when it finishes.
     */
    private static byte[][][] frameIndex;
    /**
     * Running character total used by drawWrappedText to cut the text at charLimit.
     */
    private static short charsDrawn;
    /**
     * The index is the resource id used by spriteDefs, the masks, spriteFlags and resources; null
     * entries are never measured and keep an area of 0.
     */
    private static String[] resourcePaths = {"/logo.png", "/LogoPlayerX.png", null,null, "/null.png", "/null.png", "/GUI_Elems.png", "/null.png", "/Xango_worldmap.png", "/Xango_splash.png", "/null.png", "/Xango_menubox.png", 
"/Xango_menubutton.png", "/Xango_world1.png", "/Xango_world1.png", "/Xango_world1.png", "/Xango_world1.png", "/Xango_world1.png", "/Xango_world1.png", "/Xango_boxes.png",
"/Xango_crane.png", "/Xango_chara.png", "/Xango_wmelem.png", "/Xangos_upgrades.png", "/Xango_comic_backg.png", "/Xango_comic_boxes.png", "/Xango_comic_chars.png", "/Xango_comic_elems.png", 
        "/Xango_tinx.png", "/Xango_coin1.png", "/Xango_coin2.png", "/Xango_finalscreen.png", "/Xango_char_skates.png", "/Xango_char_skies1.png", "/Xango_char_skies2.png", 
         "/Xango_menuicons.png", "/Xango_container.png", "/Xango_flechasmenu.png", "/Xango_discolights.png", "/Xango_suelomadera.png", "/Xango_suelomadera.png", 
         "/Xango_suelomadera.png", "/Xango_suelomadera.png","/GMG/img1.png","/GMG/img2.png","/GMG/img3.png","/GMG/imgt.png",
            "/Xango_map_00.PNG", "/Xango_map_01.PNG", "/Xango_map_02.PNG", "/Xango_map_03.PNG","/Xango_splash.png","/null.png","/null.png","/null.png"};
    private static boolean busy = false;
    static boolean reversed;
    /**
     * Indexed by resource id, with one entry per resourcePaths entry; loadResource, loadFrames,
     * releaseUnused and drawSprite all choose between Sprite and Image from bit 0.
     */
    private static byte[] spriteFlags;
    static
    {
        // [Flags]
        // 0x01: true for sprites, false for Images.
        spriteFlags = new byte[]
        {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 1, 0, 
            0, 1, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
    }
    private static int[] resourceSizes = new int[resourcePaths.length];
    /**
     * Indexed by the id passed to drawSprite. Element 0 is a resource id. One element draws the
     * whole image at x,y; five add a source rectangle x,y,w,h whose top-left lands on x,y; seven
     * also add an anchor dx,dy that is subtracted from x,y. null entries make drawSprite throw
     * inside its try, so nothing is drawn.
     */
    static final short[][] spriteDefs = { new short[] { 0 }, new short[] { 1 }, new short[] { 2 }, new short[] { 3 }, new short[] { 4 }, new short[] { 5 }, new short[] { 31 }, new short[] { 7, 0, 0, 240, 89 }, new short[] { 8 }, new short[] { 9 }, new short[] { 6, 27, 0, 13, 14, -2, 18 }, new short[] { 6, 40, 0, 12, 15, 14, 19 }, new short[] { 6, 52, 0, 16, 10, 18, 14 }, new short[] { 6, 81, 0, 15, 15, -2, 19 }, new short[] { 6, 0, 8, 6, 10, 7, 3 }, new short[] { 6, 6, 8, 6, 10, -2, 3 }, new short[] { 10, 0, 0, 56, 47 }, new short[] { 10, 56, 0, 56, 47 }, new short[] { 10, 112, 0, 56, 47 }, new short[] { 10, 0, 47, 56, 47 }, new short[] { 10, 56, 47, 56, 47 }, new short[] { 11, 0, 0, 180, 58, 90, 58 }, new short[] { 11, 0, 58, 180, 20, 90, 0 }, new short[] { 11, 0, 78, 180, 14, 90, 0 }, new short[] { 12, 0, 0, 131, 27, 65, 14 }, new short[] { 12, 0, 27, 131, 27, 65, 14 }, null, new short[] { 13 }, new short[] { 14 }, new short[] { 15 }, new short[] { 16 }, new short[] { 17 }, new short[] { 18 }, new short[] { 19, 0, 0, 22, 22 }, new short[] { 19, 22, 0, 22, 22 }, new short[] { 19, 44, 0, 22, 22 }, new short[] { 19, 66, 0, 22, 22 }, new short[] { 19, 88, 0, 22, 22 }, new short[] { 19, 110, 0, 22, 22 }, new short[] { 19, 132, 0, 22, 22 }, new short[] { 20, 0, 0, 32, 163, 16, 163 }, new short[] { 21, 0, 0, 38, 66, 19, 58 }, new short[] { 21, 38, 0, 34, 68, 17, 60 }, new short[] { 21, 72, 0, 42, 66, 24, 61 }, new short[] { 21, 114, 0, 43, 61, 25, 58 }, new short[] { 21, 157, 0, 38, 68, 21, 63 }, new short[] { 21, 0, 68, 39, 71, 16, 61 }, new short[] { 21, 39, 68, 47, 69, 20, 62 }, new short[] { 21, 87, 66, 50, 65, 27, 60 }, new short[] { 21, 137, 68, 46, 61, 25, 56 }, new short[] { 21, 0, 139, 48, 57, 28, 52 }, new short[] { 21, 49, 137, 51, 57, 29, 52 }, new short[] { 21, 100, 131, 61, 57, 29, 52 }, new short[] { 21, 161, 129, 67, 57, 29, 52 }, new short[] { 21, 178, 186, 49, 76, 28, 68 }, new short[] { 21, 184, 68, 51, 61, 25, 54 }, new short[] { 21, 0, 196, 45, 67, 24, 63 }, new short[] { 21, 45, 195, 45, 71, 25, 64 }, new short[] { 21, 90, 194, 44, 77, 25, 66 }, new short[] { 21, 134, 188, 44, 80, 26, 68 }, new short[] { 22, 0, 0, 14, 22, 7, 17 }, new short[] { 22, 14, 0, 14, 20, 7, 17 }, new short[] { 22, 28, 0, 14, 22, 7, 17 }, new short[] { 22, 42, 0, 16, 18, 8, 13 }, new short[] { 22, 58, 0, 11, 11, 5, 5 }, new short[] { 19, 0, 22, 16, 15, -3, -3 }, new short[] { 19, 100, 22, 17, 15, -2, -3 }, new short[] { 19, 49, 22, 15, 15, -3, -3 }, new short[] { 19, 79, 22, 21, 15, 0, -3 }, new short[] { 19, 16, 22, 18, 15, -2, -3 }, new short[] { 19, 34, 22, 15, 15, -3, -3 }, new short[] { 19, 64, 22, 15, 15, -3, -3 }, null, new short[] { 19, 132, 22, 22, 22, 0, 0 }, new short[] { 19, 154, 22, 22, 22, 0, 0 }, new short[] { 19, 176, 22, 12, 16, -11, -11 }, new short[] { 19, 188, 22, 12, 16, -11, -11 }, new short[] { 23, 0, 0, 80, 80 }, new short[] { 23, 80, 0, 80, 80 }, new short[] { 23, 160, 0, 80, 80 }, new short[] { 23, 0, 80, 80, 80 }, new short[] { 23, 80, 80, 80, 80 }, new short[] { 23, 160, 80, 80, 80 }, new short[] { 23, 0, 160, 80, 80 }, new short[] { 23, 80, 160, 80, 80 }, new short[] { 23, 160, 160, 80, 80 }, new short[] { 23, 0, 240, 80, 80 }, new short[] { 23, 80, 240, 80, 80 }, new short[] { 23, 160, 240, 80, 80 }, null, null, null, null, new short[] { 24, 0, 0, 240, 161 }, new short[] { 25, 0, 0, 108, 99, -57, -45 }, new short[] { 26, 0, 0, 82, 140, 0, 140 }, new short[] { 26, 154, 0, 28, 47, -54, 116 }, new short[] { 26, 82, 0, 72, 108, 0, 108 }, new short[] { 26, 154, 47, 42, 43, -12, 71 }, new short[] { 26, 0, 140, 71, 108, 0, 108 }, new short[] { 26, 82, 108, 111, 73, 39, 48 }, new short[] { 27, 0, 0, 49, 45, 25, 27 }, new short[] { 27, 49, 0, 17, 30, 10, 21 }, new short[] { 27, 62, 21, 12, 30, 3, 21 }, new short[] { 28, 0, 0, 49, 57, 24, 28 }, new short[] { 29, 0, 0, 28, 31, 14, 31 }, new short[] { 29, 28, 0, 26, 27, 13, 27 }, new short[] { 29, 54, 0, 22, 23, 11, 22 }, new short[] { 29, 76, 0, 18, 19, 9, 18 }, new short[] { 29, 94, 0, 14, 15, 7, 14 }, new short[] { 29, 108, 0, 12, 12, 6, 12 }, new short[] { 30, 0, 0, 22, 22, 11, 0 }, new short[] { 30, 23, 0, 22, 22, 11, 0 }, new short[] { 30, 45, 0, 21, 22, 11, 0 }, new short[] { 30, 66, 0, 18, 22, 9, 0 }, new short[] { 30, 84, 0, 11, 22, 6, 0 }, new short[] { 30, 95, 0, 6, 22, 3, 0 }, new short[] { 30, 0, 22, 22, 22, 11, 0 }, new short[] { 30, 23, 22, 22, 22, 11, 0 }, new short[] { 30, 45, 22, 21, 22, 11, 0 }, new short[] { 30, 66, 22, 18, 22, 9, 0 }, new short[] { 30, 84, 22, 11, 22, 6, 0 }, new short[] { 30, 95, 22, 6, 22, 3, 0 }, new short[] { 22, 69, 0, 11, 11, 5, 5 }, new short[] { 20, 32, 0, 32, 163, 16, 163 }, new short[] { 32, 0, 0, 38, 66, 19, 58 }, new short[] { 32, 38, 0, 35, 70, 17, 62 }, new short[] { 32, 73, 0, 45, 69, 24, 64 }, new short[] { 32, 0, 70, 45, 69, 21, 63 }, new short[] { 32, 118, 0, 43, 64, 25, 58 }, new short[] { 32, 45, 71, 50, 72, 16, 61 }, new short[] { 32, 95, 71, 51, 72, 20, 61 }, new short[] { 32, 146, 70, 50, 68, 26, 59 }, new short[] { 32, 0, 143, 47, 64, 24, 56 }, new short[] { 32, 47, 143, 46, 66, 24, 58 }, new short[] { 32, 93, 143, 38, 66, 24, 59 }, new short[] { 32, 131, 143, 46, 66, 24, 59 }, new short[] { 32, 0, 207, 45, 66, 24, 59 }, new short[] { 32, 45, 209, 46, 74, 35, 67 }, new short[] { 32, 91, 209, 48, 58, 24, 50 }, new short[] { 33, 0, 0, 38, 75, 19, 58 }, new short[] { 33, 38, 0, 34, 75, 17, 62 }, new short[] { 33, 72, 0, 81, 74, 47, 61 }, new short[] { 33, 153, 0, 74, 72, 42, 60 }, new short[] { 33, 0, 75, 49, 80, 27, 62 }, new short[] { 33, 49, 75, 66, 76, 29, 62 }, new short[] { 33, 115, 74, 42, 89, 23, 59 }, new short[] { 33, 157, 72, 49, 90, 25, 61 }, new short[] { 33, 0, 155, 49, 77, 25, 50 }, new short[] { 34, 0, 0, 45, 78, 24, 52 }, new short[] { 34, 45, 0, 57, 82, 23, 56 }, new short[] { 34, 102, 0, 75, 86, 23, 59 }, null, new short[] { 33, 49, 151, 66, 102, 36, 63 }, new short[] { 33, 115, 163, 88, 62, 44, 52 }, new short[] { 35, 0, 0, 80, 84, 40, 42 }, new short[] { 35, 80, 0, 80, 81, 40, 41 }, new short[] { 35, 160, 0, 80, 71, 40, 36 }, new short[] { 35, 0, 84, 80, 73, 40, 37 }, new short[] { 35, 80, 81, 80, 72, 40, 36 }, new short[] { 35, 160, 71, 80, 81, 40, 41 }, new short[] { 35, 0, 157, 87, 80, 44, 40 }, new short[] { 7, 0, 89, 100, 89, 0, 0 }, new short[] { 7, 100, 89, 41, 46, -73, -13 }, new short[] { 7, 141, 89, 37, 79, -105, -8 }, new short[] { 7, 178, 89, 57, 79, -123, -10 }, new short[] { 7, 190, 244, 48, 76, -168, -8 }, new short[] { 7, 0, 178, 100, 89, 0, 0 }, new short[] { 7, 100, 135, 41, 46, -73, -13 }, new short[] { 7, 100, 181, 37, 79, -105, -8 }, new short[] { 7, 141, 168, 57, 79, -123, -10 }, new short[] { 7, 137, 247, 48, 76, -168, -8 }, new short[] { 36 }, new short[] { 37, 0, 0, 31, 18 }, new short[] { 37, 0, 18, 31, 18 }, new short[] { 38 }, new short[] { 19, 84, 37, 17, 15, -2, -3 }, new short[] { 19, 33, 37, 15, 15, -3, -3 }, new short[] {19, 63, 37, 21, 15, 0, -3 }, new short[] { 19, 0, 37, 18, 15, -2, -3 }, new short[] { 19, 18, 37, 15, 15, -3, -3 }, new short[] { 19, 48, 37, 15, 15, -3, -3 }, new short[] { 19, 0, 52, 26, 26 }, new short[] { 19, 26, 52, 26, 26 }, new short[] { 19, 52, 52, 26, 26 }, new short[] { 19, 78, 52, 26, 26 }, new short[] { 19, 104, 44, 26, 26 }, new short[] { 19, 130, 44, 26, 26 }, new short[] { 19, 156, 44, 26, 26 }, new short[] { 19, 208, 52, 26, 26 }, new short[] { 19, 200, 0, 26, 26 }, new short[] { 38, 0, 0, 31, 26, 13, 81 }, new short[] { 38, 31, 0, 22, 25, 10, 81 }, new short[] { 38, 53, 0, 33, 24, 16, 81 }, new short[] { 38, 86, 0, 22, 26, 12, 81 }, new short[] { 38, 108, 0, 32, 26, 17, 81 }, new short[] { 38, 140, 0, 23, 26, 12, 81 }, new short[] { 38, 163, 0, 32, 26, 16, 81 }, new short[] { 38, 195, 0, 24, 26, 11, 81 }, new short[] { 39, 0, 0, 60, 160 }, new short[] { 40, 0, 0, 60, 160 }, new short[] { 41, 0, 0, 60, 160 }, new short[] { 42, 0, 0, 60, 160 }, new short[] { 43 }, new short[] { 44 }, new short[] { 45 }, new short[] { 46 }, new short[] { 6, 15, 0, 10, 13, 17, 19 } , new short[] { 6, 27, 0, 13, 14, 17, 18 } };
    /**
     * Per font and per row of the font image: element 0 is the row height, element 1 is subtracted
     * from the font's baseline to give the glyph's vertical shift.
     */
    private static byte[][][] glyphMetrics = { new byte[][] { new byte[] { 19, 17 }, new byte[] { 19, 17 }, new byte[] { 19, 17 }, new byte[] { 16, 14 }, new byte[] { 27, 22 }, new byte[] { 23, 18 }, new byte[] { 24, 22 }, new byte[] { 19, 17 } }, new byte[][] { new byte[] { 15, 15 }, new byte[] { 17, 15 }, new byte[] { 21, 16 }, new byte[] { 19, 14 }, new byte[] { 22, 18 }, new byte[] {19, 15 }, new byte[] { 18, 18 }, new byte[] { 18, 16 } } };
    /**
     * Per font and per row: the x boundaries of the glyphs in that row, so a row with n+1 numbers
     * holds n glyphs. The rows of each font hold 99 glyphs in total, so glyph indexes 0 to 98 all
     * resolve.
     */
    private static short[][][] glyphOffsets = { new short[][] { new short[] { 0, 15, 26, 39, 53, 63, 73, 87, 99, 104, 111, 124, 135, 151 }, new short[] { 0, 13, 28, 39, 54, 67, 79, 91, 103, 117, 136, 151 }, new short[] { 0, 14, 27, 40, 49, 60, 71, 79, 87, 99, 109, 113, 119, 130, 138, 152 }, new short[] { 0, 11, 22, 32, 45, 55, 65, 75, 85, 97, 113, 125, 137, 147 }, new short[] { 0, 12, 19, 30, 41, 53, 63, 76, 88, 99, 111, 124, 136, 149 }, new short[] { 0,11, 22, 26, 32, 39, 47, 51, 55, 63, 67, 71, 79, 89, 93, 102, 114, 119, 130, 143 }, new short[] { 0, 13, 26, 39, 52, 57, 70, 83, 91, 104, 118, 129, 142 }, new short[] { 0, 17, 32, 37 } }, new short[][] { new short[] { 0, 9, 17, 25, 33, 40, 47, 56, 63, 67, 74, 83, 90, 99 }, new short[] { 0, 8, 16, 24, 33, 41, 49, 56, 63, 72, 83, 91, 100 }, new short[] { 0, 9, 16, 23, 30, 37, 43, 50, 56, 63, 67, 73, 80, 84, 93, 99 }, new short[] { 0, 6, 13, 20, 26, 32, 39, 46, 53, 62, 70, 78, 85, 93, 98 }, new short[] { 0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 78, 86, 93 }, new short[] { 0, 8, 12,18, 24, 29, 33, 38, 46, 51, 55, 63, 73, 78, 86, 95 }, new short[] { 0, 4, 14, 24, 34, 44, 54, 64, 70, 79, 89, 97 }, new short[] { 0, 11, 19, 27, 35, 45, 55, 59 } } };
    private static byte fontCount = (byte) Sprites.glyphMetrics.length;
    /**
     * Built by loadTables: per font and glyph index, the x, width, y, height and vertical shift of
     * the glyph within the font image.
     */
    private static short[][][] glyphTable;
    /**
     * Index 0 is the bold font and index 1 the plain one; drawWrappedText always uses index 1.
     */
    private static Font[] fonts = new Font[] { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
    static final int[] fontHeights = new int[] { Sprites.fonts[0].getHeight(), Sprites.fonts[1].getHeight() };
    private static int[] fontBaselines = new int[] { Sprites.fonts[0].getBaselinePosition(), Sprites.fonts[1].getBaselinePosition() };
    /**
     * Per resource id, the frames now loaded as Image or Sprite objects, or null while the
     * resource is not loaded; drawSprite only ever uses frame 0.
     */
    public static Object[][] resources;
    /**
     * Width times height from each PNG's IHDR, used only to order loads in releaseUnused.
     */
    private static int[] resourceArea;
    private static int[] resourceBytes;
    private static byte resourceCount;
    private static byte paletteCount;
    /**
     * paletteCount+1 byte offsets of palette blocks in /pal.png; entries i and i+1 bound palette
     * i, and paletteLengths holds their differences.
     */
    private static int[] paletteOffsets;
    private static int[] paletteLengths;
    /**
     * visibleCount and loadProgress describe load progress for a loading screen; loadProgress is
     * the index of the load step just finished.
     */
    static int visibleCount;
    static int loadProgress;
    /**
     * When set, releaseUnused repaints after each load step, then clears this flag and firstLoad
     * when the pass is done.
     */
    static boolean progressVisible;
    static boolean firstLoad = true;
    /**
     * Target of drawSprite; setGraphics must be called before drawing.
     */
    private static Graphics graphics;
    private static int ringPos;
    /**
     * The textIds array last wrapped. It is compared by reference, so changed contents in the same
     * array object are not rewrapped.
     */
    static short[] lastText;
    /**
     * Wrapped lines of lastText, at most sixteen; the first null slot ends the draw loop.
     */
    private static String[] textLines ;


    /**
     * Number of lines wrapped for lastText, blank lines included.
     */
    static int textLineTotal;
    private static int stripeHeight ;
    /**
     * Two colours that drawLightning alternates between on even and odd frames.
     */
    private static int[] lightningColors;
    private static byte defaultLife ;
    private static byte defaultSpeed ;
    /**
     * Permutation of particle slots: the first particleCount entries are live slots and the rest
     * are free, so spawning and removal never move particle data.
     */
    private static char[] particleIds ;
    private static int particleCount ;
    /**
     * Particle state in parallel arrays indexed by slot, 255 slots each.
     */
    private static int[] particleAge ;
    private static int[] particleLifetime ;
    private static int[] particleX ;
    private static int[] particleY;
    private static byte[] particleVx ;
    private static byte[] particleVy ;
    private static byte[] particleAx ;
    private static byte[] particleAy ;
    private static byte[] particleWidth ;
    private static byte[] particleHeight ;
    private static int[] particleColor ;
    /**
     * Index into frameOffsets of the particle's current frame; updateParticles advances it twice
     * over the particle's life.
     */
    private static int[] particleFrame;
    /**
     * Vertical offset into the star image, ten pixels per colour set.
     */
    private static int[] particleOffset ;
    /**
     * X boundaries of the star image frames: frame f spans frameOffsets[f] to frameOffsets[f+1],
     * so ten numbers give nine frames.
     */
    private static byte[] frameOffsets;

    static {
            
            textLines = new String[16];
            lightningColors = new int[] { 0xffffff, 0x00aaff };
            defaultLife = 50;
            defaultSpeed = 2;
            particleIds = new char[255];
            int n;
            // Starts as the identity permutation, slot n at position n.
            for (n = 0; n < 255; ++n) {
                Sprites.particleIds[n] = (char)n;
            }
            Sprites.particleCount = 0;
            Sprites.particleAge = new int[255];
            Sprites.particleLifetime = new int[255];
            Sprites.particleX = new int[255];
            Sprites.particleY = new int[255];
            Sprites.particleVx = new byte[255];
            Sprites.particleVy = new byte[255];
            Sprites.particleAx = new byte[255];
            Sprites.particleAy = new byte[255];
            Sprites.particleWidth = new byte[255];
            Sprites.particleHeight = new byte[255];
            Sprites.particleColor = new int[255];
            Sprites.particleFrame = new int[255];
            Sprites.particleOffset = new int[255];
            frameOffsets = new byte[] { 0, 11, 18, 23, 34, 41, 46, 57, 64, 68 };
        
    }

    /**
     * Fills glyphTable, resourceArea and the palette index, and must run once before any load or
     * text call. Each of the three stages swallows its own exceptions, so a failure leaves that
     * stage partly filled while the next stage still runs.
     */
    static void loadTables() {
        byte[] header = new byte[100];
        try {
            // 255 rows per font leave room for any masked index, but the mapping below only
            // produces indexes 0 to 98.
            glyphTable = new short[glyphMetrics.length][255][5];
            int font = 0;
            while (font < fontCount) {
                try {
                    int code = 0;
                    while (code < 255) {
                        int glyph = code;
                        // Maps a character code to a glyph index: A-Z to 0-25, a-z to 26-51,
                        // digits to 52-61, the listed symbols to fixed indexes and anything else
                        // to 98. The table is keyed by glyph index, not by code, so codes that
                        // share an index write the same entry.
                        if (glyph >= 65 && glyph <= 90) {
                            glyph -= 65;
                        } else if (glyph >= 97 && glyph <= 122) {
                            glyph = glyph - 97 + 26;
                        } else if (glyph >= 48 && glyph <= 57) {
                            glyph = glyph - 48 + 52;
                        } else if (glyph >= 192 && glyph <= 196) {
                            // Shifted values keep only their low byte after the mask below: 192
                            // gives (83<<8)+0 = 21248, which masks to 0, so it fills the same
                            // entry as A.
                            glyph = ((glyph - 192 + 83) << 8) + 0;
                        } else if (glyph >= 200 && glyph <= 202) {
                            glyph = ((glyph - 200 + 83) << 8) + 4;
                        } else if (glyph == 203) {
                            glyph = 22276;
                        } else if (glyph >= 204 && glyph <= 206) {
                            glyph = ((glyph - 204 + 83) << 8) + 8;
                        } else if (glyph == 207) {
                            glyph = 22280;
                        } else if (glyph >= 210 && glyph <= 214) {
                            glyph = ((glyph - 210 + 83) << 8) + 14;
                        } else if (glyph >= 217 && glyph <= 219) {
                            glyph = ((glyph - 217 + 83) << 8) + 20;
                        } else if (glyph == 220) {
                            glyph = 22292;
                        } else if (glyph >= 224 && glyph <= 228) {
                            glyph = ((glyph - 224 + 83) << 8) + 26;
                        } else if (glyph >= 232 && glyph <= 234) {
                            glyph = ((glyph - 232 + 83) << 8) + 30;
                        } else if (glyph == 235) {
                            glyph = 22302;
                        } else if (glyph >= 236 && glyph <= 238) {
                            glyph = ((glyph - 236 + 83) << 8) + 81;
                        } else if (glyph == 239) {
                            glyph = 22353;
                        } else if (glyph >= 242 && glyph <= 246) {
                            glyph = ((glyph - 242 + 83) << 8) + 40;
                        } else if (glyph >= 249 && glyph <= 251) {
                            glyph = ((glyph - 249 + 83) << 8) + 46;
                        } else if (glyph == 252) {
                            glyph = 22318;
                        } else if (glyph == 209) {
                            glyph = 62;
                        } else if (glyph == 241) {
                            glyph = 63;
                        } else if (glyph == 199) {
                            glyph = 64;
                        } else if (glyph == 231) {
                            glyph = 65;
                        } else if (glyph == 223) {
                            glyph = 66;
                        } else if (glyph == 33) {
                            glyph = 67;
                        } else if (glyph == 34) {
                            glyph = 68;
                        } else if (glyph == 40) {
                            glyph = 69;
                        } else if (glyph == 41) {
                            glyph = 70;
                        } else if (glyph == 46) {
                            glyph = 71;
                        } else if (glyph == 44) {
                            glyph = 72;
                        } else if (glyph == 47) {
                            glyph = 73;
                        } else if (glyph == 58) {
                            glyph = 74;
                        } else if (glyph == 59) {
                            glyph = 75;
                        } else if (glyph == 63) {
                            glyph = 76;
                        } else if (glyph == 95) {
                            glyph = 77;
                        } else if (glyph == 161) {
                            glyph = 78;
                        } else if (glyph == 191) {
                            glyph = 79;
                        } else if (glyph == 45) {
                            glyph = 80;
                        } else if (glyph == 43) {
                            glyph = 82;
                        } else if (glyph == 96) {
                            glyph = 83;
                        } else if (glyph == 94) {
                            glyph = 85;
                        } else if (glyph == 126) {
                            glyph = 86;
                        } else if (glyph == 39) {
                            glyph = 88;
                        } else if (glyph == 42) {
                            glyph = 91;
                        } else if (glyph == 35) {
                            glyph = 92;
                        } else if (glyph == 37) {
                            glyph = 96;
                        } else if (glyph == 38) {
                            glyph = 97;
                        } else {
                            glyph = 98;
                        }

                        // Find the row of the font strip that holds this glyph and the row's vertical offset.
                        glyph &= 255;
                        int rowStart = 0;
                        int rowY = 0;
                        int row;
                        // Walks the rows until the index falls inside one, adding the glyph counts
                        // to rowStart and the row heights to rowY. For font 0 and glyph 15: row 0
                        // holds 13 glyphs, 15 >= 13, so rowStart becomes 13 and rowY 19; row 1
                        // holds 11 and 15 < 24, so row 1 is used. The last row takes anything left
                        // over.
                        for (row = 0; row < glyphOffsets[font].length - 1 && glyph >= rowStart + glyphOffsets[font][row].length - 1; ++row) {
                            rowStart += glyphOffsets[font][row].length - 1;
                            rowY += glyphMetrics[font][row][0];
                        }

                        // Continuing the example: x is glyphOffsets[0][1][2] = 28, width 39-28 =
                        // 11, y 19, height 19, and the shift is the bold font's baseline minus 17.
                        Sprites.glyphTable[font][glyph][0] = Sprites.glyphOffsets[font][row][glyph - rowStart];
                        Sprites.glyphTable[font][glyph][1] = (short)(Sprites.glyphOffsets[font][row][glyph - rowStart + 1] - Sprites.glyphOffsets[font][row][glyph - rowStart]);
                        Sprites.glyphTable[font][glyph][2] = (short)rowY;
                        Sprites.glyphTable[font][glyph][3] = Sprites.glyphMetrics[font][row][0];
                        Sprites.glyphTable[font][glyph][4] = (short)(Sprites.fontBaselines[font] - Sprites.glyphMetrics[font][row][1]);
                        ++code;
                    }
                }
                catch (Exception ex) {}
                // An exception inside one font ends only that font's pass.
                ++font;
            }
        }
        catch (Exception ex) {}
        try {
            // resourceCount is a byte, and the 55 paths fit in it.
            Sprites.resourceCount = (byte)Sprites.resourcePaths.length;
            resourceArea = new int[Sprites.resourceCount];
            resourceBytes = new int[Sprites.resourceCount];
            int res = 0;
            while (res < Sprites.resourceCount) {
                int width = 0;
                int height = 0;
                if (Sprites.resourcePaths [res] != null) {
                    InputStream resourceAsStream = GameCanvas.instance.getClass().getResourceAsStream(Sprites.resourcePaths [res]);
                    // A missing file leaves width and height at 0, so its area is 0 and it sorts
                    // last.
                    if (resourceAsStream != null) {
                        Sprites.resourceBytes[res] = Sprites.resourceSizes[res];
                        // Only the first 100 bytes are read, so IHDR has to start in them. findTag
                        // returns the offset just past the tag, where PNG stores width then height
                        // as big-endian 32-bit values.
                        resourceAsStream.read(header, 0, header.length);
                        final int pos = findTag(header, Sprites.ihdrTag, 0, 100);
                        width = ((header[pos] & 0xFF) << 24) + ((header[pos + 1] & 0xFF) << 16) + ((header[pos + 2] & 0xFF) << 8) + (header[pos + 3] & 0xFF);
                        height = ((header[pos + 4] & 0xFF) << 24) + ((header[pos + 5] & 0xFF) << 16) + ((header[pos + 6] & 0xFF) << 8) + (header[pos + 7] & 0xFF);
                        resourceAsStream.close();
                    }
                    Sprites.resourceArea[res] = width * height;
                }
                ++res;
            }
        }
        catch (Exception ex2) {}
        Sprites.frameWidths = new short[Sprites.resourceCount][1];
        Sprites.resources = new Object[Sprites.resourceCount][];
        // Both frame lists start null, so every first load takes the single-image path in
        // releaseUnused.
        Sprites.frameIndex = new byte[Sprites.resourceCount][2][];
        try {
            final InputStream palStream = GameCanvas.instance.getClass().getResourceAsStream("/pal.png");
            // /pal.png starts with a count byte N followed by N+1 big-endian 32-bit offsets;
            // palette i runs from offset i to offset i+1, so offsets 40 and 60 give a 20-byte
            // palette.
            Sprites.paletteCount = (byte)palStream.read();
            Sprites.paletteOffsets = new int[Sprites.paletteCount + 1];
            Sprites.paletteLengths = new int[Sprites.paletteCount];
            for (int i = 0; i < Sprites.paletteCount + 1; ++i) {
                Sprites.paletteOffsets[i] = (palStream.read() << 24) + (palStream.read() << 16) + (palStream.read() << 8) + palStream.read();
                if (i > 0) {
                    Sprites.paletteLengths[i - 1] = Sprites.paletteOffsets[i] - Sprites.paletteOffsets[i - 1];
                }
            }
            palStream.close();
        }
        catch (Exception ex3) {}
    }
    
    /**
     * Keeps the Graphics reference for drawSprite; it must be set before any drawSprite call.
     */
    static void setGraphics(Graphics g) {
        graphics = g;
    }
    
    /**
     * Replaces the needed set with ids, skipping -1 entries and counting duplicates once. For {3,
     * 3, -1, 40}: bit 3 of word 0 and bit 8 of word 1 are set and neededCount is 2. releaseUnused
     * then consumes the mask.
     */
    public static void markNeeded(final short[] ids) {
        Sprites.loadProgress = Sprites.visibleCount = 0;

        for (int i = 0; i < Sprites.neededMask.length; ++i) {
            Sprites.neededMask[i] = 0;
        }
        Sprites.neededCount = ids.length;
        for (int k = 0; k < ids.length; ++k) {
            if (ids[k] == -1) {
                --Sprites.neededCount;
            }
            else {
                // A bit that is already set means a duplicate, so it is not counted.
                if ((Sprites.neededMask[ids[k] >> 5] & 1 << (ids[k] & 0x1F)) != 0x0) {
                    --Sprites.neededCount;
                }
                Sprites.neededMask[ids[k] >> 5] |= 1 << (ids[k] & 0x1F);
            }
        }
        Sprites.visibleCount = Sprites.neededCount;
    }
    
    /**
     * Works in three passes: free frames and resources no longer marked, load what is marked in
     * descending area order, then move neededMask into prevMask and each slot 1 frame list into
     * slot 0. neededMask is cleared at the end, so a second call without markNeeded frees
     * everything that was loaded.
     */
    public static void releaseUnused() {
        byte word = 0;
        byte bitPos = 0;
        int i = 0;
        while (i < Sprites.resourceCount) {
            final int mask = 1 << bitPos;
            if ((Sprites.neededMask[word] & mask) != 0x0) {
                // Still needed and already held: only frames that will not be reused are dropped,
                // so their memory is free before the new loads start.
                if ((Sprites.prevMask[word] & mask) != 0x0 && Sprites.frameIndex[i][0] != null) {
                    if (Sprites.frameIndex[i][1] == null) {
                        // Keep the first plain (-1) frame, drop the rest.
                        int keptFirst = 0;
                        for (int j = 0; j < Sprites.frameIndex[i][0].length; ++j) {
                            if (Sprites.frameIndex[i][0][j] == -1 && keptFirst == 0) {
                                keptFirst = 1;
                            }
                            else {
                                Sprites.resources[i][j] = null;
                            }
                        }
                    }
                    else {
                        // Frame k stays only if its palette also appears in the new list;
                        // loadFrames reuses those matching frames.
                        for (int k = 0; k < Sprites.frameIndex[i][0].length; ++k) {
                            int l;
                            for (l = 0; l < Sprites.frameIndex[i][1].length && Sprites.frameIndex[i][0][k] != Sprites.frameIndex[i][1][l]; ++l) {}
                            if (l >= Sprites.frameIndex[i][1].length) {
                                Sprites.resources[i][k] = null;
                            }
                        }
                    }
                }
            }
            else if ((Sprites.prevMask[word] & mask) != 0x0) {
                // No longer needed: the frame slots are nulled and then the array itself.
                if (Sprites.frameIndex[i][0] != null) {
                    for (int j = 0; j < Sprites.resources[i].length; ++j) {
                        Sprites.resources[i][j] = null;
                    }
                }
                Sprites.resources[i] = null;
            }
            // bitPos walks bits 0 to 31 of each mask word, so resource i is bit i%32 of word i/32.
            if (++bitPos >= 32) {
                bitPos = 0;
                ++word;
            }
            ++i;
        }
        // Collects garbage after freeing, so the loads below have the most room.
        System.gc();

        // Gathers the marked ids with their areas; count ends equal to neededCount.
        final int[] order = new int[Sprites.neededCount];
        final int[] areas = new int[Sprites.neededCount];
        int count = 0;
        byte orderWord = 0;
        byte orderBit = 0;
        Sprites.buffer = null;
        Sprites.lastLoaded = 65535;
        for (int m = 0; m < Sprites.resourceCount; ++m) {
            if ((Sprites.neededMask[orderWord] & 1 << orderBit) != 0x0) {
                order[count] = m;
                areas[count] = Sprites.resourceArea[m];
                ++count;
            }
            if (++orderBit >= 32) {
                orderBit = 0;
                ++orderWord;
            }
        }
        // Load the largest images first.
        int pass = 0;
        // Bubble sort, descending by area, with ids moved in step. Areas {100, 400, 250}: pass 0
        // swaps the first pair to {400, 100, 250}, pass 1 swaps the last pair to {400, 250, 100}.
        while (pass < Sprites.neededCount - 1) {
            int j = Sprites.neededCount - 2;
            while (j >= pass) {
                if (areas[j] < areas[j + 1]) {
                    final int tmpArea = areas[j];
                    areas[j] = areas[j + 1];
                    areas[j + 1] = tmpArea;
                    final int tmpIndex = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = tmpIndex;
                }
                --j;
            }
            ++pass;
        }
        for (int k = 0; k < Sprites.neededCount; ++k) {
            // Recomputes the id's word and bit, because order no longer follows the mask.
            final int mask = 1 << order[k] % 32;
            final byte maskWord = (byte)(order[k] / 32);
            if ((Sprites.neededMask[maskWord] & mask) != 0x0) {
                // Not loaded last cycle: with no wanted frame list, a one-slot array is made, of
                // Sprite or Image by spriteFlags bit 0, and it holds the plain image.
                if ((Sprites.prevMask[maskWord] & mask) == 0x0) {
                    if (Sprites.frameIndex[order[k]][1] == null) {
                        if (Sprites.spriteFlags != null && (Sprites.spriteFlags[order[k]] & 0x1) != 0x0) {
                            Sprites.resources[order[k]] = new Sprite[1];
                        }
                        else {
                            Sprites.resources[order[k]] = new Image[1];
                        }
                        Sprites.resources[order[k]][0] = loadResource(order[k]);
                    }
                    else {
                        loadFrames(order[k]);
                    }
                }
                else if (Sprites.frameIndex[order[k]][0] != null || Sprites.frameIndex[order[k]][1] != null) {
                    loadFrames(order[k]);
                }
            }
            // serviceRepaints makes the pending paint finish before the next load step, so the
            // progress shows while loading continues.
            if (Sprites.progressVisible) {
                Sprites.loadProgress = k;
                Sprites.visibleCount = Sprites.neededCount;
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
        }
        if (Sprites.progressVisible) {
            Sprites.progressVisible = false;
            Sprites.firstLoad = false;
        }
        // prevMask now records what is loaded; neededMask is emptied for the next markNeeded.
        int w = 0;
        while (w < Sprites.prevMask.length) {
            Sprites.prevMask[w] = Sprites.neededMask[w];
            Sprites.neededMask[w] = 0;
            ++w;
        }
        // The wanted frame lists become the held lists, matching the arrays just installed in
        // resources.
        w = 0;
        while (w < Sprites.resourceCount) {
            Sprites.frameIndex[w][0] = Sprites.frameIndex[w][1];
            Sprites.frameIndex[w][1] = null;
            ++w;
        }
        Sprites.buffer = null;
    }
    
    /**
     * Creates the plain image of a resource from its path, as a Sprite when spriteFlags bit 0 is
     * set or else as an Image, and records its width. Sprites are retried with garbage collection
     * until creation succeeds, while Images get three tries. After three failures image is null,
     * so getWidth throws, the catch closes the opened stream and null is returned; otherwise the
     * stream is closed before the image is returned.
     */
    private static Object loadResource(int index) {
        InputStream stream = null;
        Object image = null;
        boolean done = false;
        int tries = 0;
        try {
            stream = GameCanvas.instance.getClass().getResourceAsStream(Sprites.resourcePaths[index]);
            if (Sprites.spriteFlags != null && (Sprites.spriteFlags[index] & 0x1) != 0x0) {
                // Retries until the sprite can be created, collecting garbage in between.
                while (!done) {
                    try {
                        image = new Sprite(Image.createImage(Sprites.resourcePaths[index]));
                    }
                    catch (Exception ex) {}
                    if (image != null) {
                        done = true;
                    }
                    else {
                        System.gc();
                        Runtime.getRuntime().gc();
                    }
                }
                Sprites.frameWidths[index][0] = (short)((Sprite)image).getWidth();
            }
            else {
                while (!done && tries < 3) {
                    try {
                        image = Image.createImage(Sprites.resourcePaths[index]);
                    }
                    catch (Exception ex2) {}
                    if (image != null) {
                        done = true;
                    }
                    else {
                        System.gc();
                        Runtime.getRuntime().gc();
                        ++tries;
                    }
                }
                Sprites.frameWidths[index][0] = (short)((Image)image).getWidth();
            }
            stream.close();
        }
        catch (Exception ex3) {
            try {
                stream.close();
            }
            catch (Exception ex4) {}
        }
        return image;
    }
    
    /**
     * Builds the frame array of one resource from frameIndex slot 0 (frames now held) and slot 1
     * (frames wanted). With no wanted list it keeps one plain frame, reusing the held -1 frame if
     * there is one. Otherwise each wanted palette is taken, in order, from a held frame with the
     * same palette, from an earlier duplicate in the wanted list, or by loading. The array is
     * installed in resources at the end.
     */
    private static void loadFrames(int index) {
        final byte[] frames = Sprites.frameIndex[index][0];
        final byte[] framesToLoad = Sprites.frameIndex[index][1];
        if (framesToLoad != null) {
            // The array type follows spriteFlags bit 0, so the cast in drawSprite matches what is
            // stored.
            if (Sprites.spriteFlags != null && (Sprites.spriteFlags[index] & 0x1) != 0x0) {
                Sprites.frameBuffer = new Sprite[framesToLoad.length];
            }
            else {
                Sprites.frameBuffer = new Image[framesToLoad.length];
            }
        }
        else if (Sprites.spriteFlags != null && (Sprites.spriteFlags[index] & 0x1) != 0x0) {
            Sprites.frameBuffer = new Sprite[1];
        }
        else {
            Sprites.frameBuffer = new Image[1];
        }
        // No wanted list: the first held frame marked -1 is kept as the single frame, or the plain
        // image is loaded when none is held.
        if (frames != null && framesToLoad == null) {
            int pos = 0;
            while (pos < frames.length && frames[pos] != -1) {
                ++pos;
            }
            if (pos < frames.length) {
                Sprites.frameBuffer[0] = Sprites.resources[index][pos];
                Sprites.resources[index] = Sprites.frameBuffer;
            }
            else {
                Sprites.frameBuffer[0] = loadResource(index);
                Sprites.resources[index] = Sprites.frameBuffer;
            }
        }
        else {
            for (int idx = 0; idx < framesToLoad.length; ++idx) {
                boolean needsLoad = false;
                // Nothing held: a -1 entry reuses or creates slot 0 of resources[index], so the
                // plain image is loaded only once.
                if (frames == null) {
                    if (framesToLoad[idx] == -1) {
                        if (Sprites.resources[index] == null) {
                            Sprites.resources[index] = new Object[1];
                        }
                        if (Sprites.resources[index][0] == null) {
                            Sprites.resources[index][0] = loadResource(index);
                        }
                        Sprites.frameBuffer[idx] = Sprites.resources[index][0];
                    }
                    else {
                        needsLoad = true;
                    }
                }
                else {
                    // Looks for a held frame with the same palette and reuses its object.
                    int pos = 0;
                    while (pos < frames.length && framesToLoad[idx] != frames[pos]) {
                        ++pos;
                    }
                    if (pos < frames.length) {
                        Sprites.frameBuffer[idx] = Sprites.resources[index][pos];
                    }
                    else {
                        // Not held: an earlier wanted entry with the same palette shares its
                        // object instead of loading it again.
                        pos = 0;
                        while (pos < idx && framesToLoad[pos] != framesToLoad[idx]) {
                            ++pos;
                        }
                        if (pos < idx) {
                            Sprites.frameBuffer[idx] = Sprites.frameBuffer[pos];
                        }
                        else {
                            needsLoad = true;
                        }
                    }
                }
                if (needsLoad) {
                    // -1 loads the untouched file; any other value loads the file with its palette
                    // replaced.
                    if (framesToLoad[idx] == -1) {
                        Sprites.frameBuffer[idx] = loadResource(index);
                    }
                    else {
                        // Rebuild the PNG with its palette chunk replaced by one from /pal.png.
                        final byte palIdx = framesToLoad[idx];
                        // The whole file is read into buffer, which grows when this file is larger
                        // than any read before.
                        InputStream palStream = null;
                        if (Sprites.buffer == null || Sprites.buffer.length < Sprites.resourceSizes[index]) {
                            Sprites.buffer = new byte[Sprites.resourceSizes[index]];
                        }
                        // The same file as the last swap: buffer, matchPos and dataLength are
                        // reused, since the new palette overwrites the same bytes the old one did.
                        if (index != Sprites.lastLoaded) {
                            try {
                                final InputStream resourceData = GameCanvas.instance.getClass().getResourceAsStream(Sprites.resourcePaths[index]);
                                // read may return fewer bytes than asked, so the loop repeats
                                // until the whole file is in buffer.
                                for (int bytesRead = 0; bytesRead < Sprites.resourceSizes[index]; bytesRead += resourceData.read(Sprites.buffer, bytesRead, Sprites.resourceSizes[index] - bytesRead)) {}
                                resourceData.close();
                                if ((Sprites.matchPos = findTag(Sprites.buffer, Sprites.plteTag, 0, Sprites.resourceSizes[index])) == -1) {
                                    // A missing PLTE chunk or a failed read leaves this frame null
                                    // and moves on to the next wanted frame.
                                    continue;
                                }
                                // The two bytes before the tag are the low half of the PLTE chunk length.
                                Sprites.dataLength = ((Sprites.ringBuffer[Sprites.ringPos] & 0xFF) << 8) + (Sprites.ringBuffer[(Sprites.ringPos + 1) % 6] & 0xFF);
                            }
                            catch (Exception ex5) {
                                continue;
                            }
                        }
                        // A palette block is used only when it is four bytes longer than the PLTE
                        // data, since it overwrites the data and the four bytes after it, which
                        // PNG uses for the chunk CRC. PLTE data of 48 bytes needs a 52-byte block;
                        // otherwise the frame stays null.
                        if (Sprites.paletteLengths[palIdx] - 4 == Sprites.dataLength) {
                            try {
                                palStream = GameCanvas.instance.getClass().getResourceAsStream("/pal.png");
                                palStream.skip(Sprites.paletteOffsets[palIdx]);
                                palStream.read(Sprites.buffer, Sprites.matchPos, Sprites.paletteLengths[palIdx]);
                                if (Sprites.spriteFlags != null && (Sprites.spriteFlags[index] & 0x1) != 0x0) {
                                    Sprites.frameBuffer[idx] = new Sprite(Image.createImage(Sprites.buffer, 0, Sprites.resourceSizes[index]));
                                    Sprites.frameWidths[index][0] = (short)((Sprite)Sprites.frameBuffer[idx]).getWidth();
                                }
                                else {
                                    try {
                                        Sprites.frameBuffer[idx] = Image.createImage(Sprites.buffer, 0, Sprites.resourceSizes[index]);
                                        Sprites.frameWidths[index][0] = (short)((Image)Sprites.frameBuffer[idx]).getWidth();
                                    }
                                    catch (Exception ex6) {}
                                }
                            }
                            catch (Exception ex7) {
                                try {
                                    palStream.close();
                                }
                                catch (Exception ex8) {}
                            }
                            // Marks buffer as holding this file, so further swaps of the same
                            // resource skip the read.
                            Sprites.lastLoaded = index;
                        }
                    }
                }
            }
            // Installs the array; frames whose load failed are null in it.
            Sprites.resources[index] = Sprites.frameBuffer;
        }
    }
    
    /**
     * Scans data from index 0 up to length through the six-byte ring and returns the index just
     * past the first occurrence of the four-byte tag, or -1. For a tag in bytes 12 to 15 it
     * returns 16 and leaves ringPos at 4, so ring slots 4 and 5 hold bytes 10 and 11, which
     * loadFrames reads as a length.
     */
    private static int findTag(final byte[] data, final byte[] tag, final int offset, final int length) {
        int result = -1;
        // Clears the ring, so bytes left from an earlier search cannot complete a match.
        for (int i = 0; i < 6; ++i) {
            Sprites.ringBuffer[i] = 0;
        }
        Sprites.ringPos = 0;
        int i = 0;
        while (result == -1 && i < length) {
            Sprites.ringBuffer[Sprites.ringPos] = data[i];
            Sprites.ringPos = (Sprites.ringPos + 1) % 6;
            int j = 0;
            // Slots ringPos+2 to ringPos+5 hold the four newest bytes, oldest first.
            while (j < 4 && Sprites.ringBuffer[(Sprites.ringPos + 2 + j) % 6] == tag[j]) {
                ++j;
            }
            if (j == 4) {
                result = i + 1;
            }
            ++i;
        }
        return result;
    }
    
    /**
     * Returns frame 0 of the resource named by spriteDefs[9], whatever id and x are; the cast
     * needs that resource to be loaded as an Image.
     */
    static Image getFirstImage(int id,int x) {
    	return ((Image) Sprites.resources[Sprites.spriteDefs[9][0]][0]);
    }
        
    /**
     * Draws entry id of spriteDefs at x,y through the Graphics from setGraphics, clipping to the
     * source rectangle so only that part of the shared image shows. Nothing is drawn if the
     * resource is not loaded, the entry is null or its length is not 1, 5 or 7, and every
     * exception is swallowed.
     */
    static void drawSprite(final int id, final int x, final int y, final int reserved, final int transform) {
        try {
            final short[] def=Sprites.spriteDefs[id];
            
            int drawX = 0;
            int drawY = 0;
            int clipX = 0;
            int clipY = 0;
            if (Sprites.resources[def[0]] == null) {
                return;  
            }
            
            // Length 5 example: {19, 22, 0, 22, 22} at x=50 clips to 50..71 and draws the image
            // from x=28, so its columns 22 to 43 fall inside the clip.
            switch (def.length) {
                case 1:
                    drawX = x;
                    drawY = y;
                    clipX = clipY = 0;
                    break;				
                case 5:
                	drawX = x - def[1];
                    drawY = y - def[2];
                    clipX = x;
                    clipY = y;
                    
                    // Mirrored: measure the frame offset from the right edge of the image.
                    if ((transform & 0x2) != 0x0) {                        
                        // With bit 0x2 set the source column counts from the right edge: for a
                        // 240-wide image, source x 22 with width 22 sits at 240-22-22 = 196, so
                        // the image is drawn from x-196.
                        drawX = x - (Sprites.frameWidths[def[0]][0] - def[1] - def[3]);
                    }
                    break;
                // Length 7 example: {21, 38, 0, 34, 68, 17, 60} at (100,200) clips to (83,140)
                // with size 34x68 and draws the image from (45,140), so the anchor lands on x,y.
                case 7:
                    clipX = x - def[5];
                    clipY = y - def[6];
                    drawX = x - def[1] - def[5];
                    drawY = y - def[2] - def[6];
                    // Mirrored, the anchor is measured from the right side of the frame: the clip
                    // starts at x-(w-dx), and the image shifts as in the 5-element case.
                    if ((transform & 0x2) != 0x0) {
                        clipX = x - (def[3] - def[5]);
                        drawX = x - (Sprites.frameWidths[def[0]][0] - def[1] - def[3]) - (def[3] - def[5]);
                    }
                    break;
                default:
                    return;
            }
            if (def.length != 1) {
                Sprites.graphics.setClip(clipX, clipY, def[3], def[4]);
            }
            // Si la imagen es del tipo Sprite.
            if (Sprites.spriteFlags != null && (Sprites.spriteFlags[def[0]] & 0x1) != 0x0) {
                // A Sprite takes the transform and is positioned at drawX,drawY, while an Image is
                // drawn TOP|LEFT with no transform.
                final Sprite sprite = (Sprite)Sprites.resources[def[0]][0];
                sprite.setTransform(transform);
                sprite.setPosition(drawX, drawY);
                sprite.paint(Sprites.graphics);
            }
            else {
                Sprites.graphics.drawImage((Image)Sprites.resources[def[0]][0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            // Resets the clip to 0,0,240,320, the area every method here treats as the whole
            // canvas.
            Sprites.graphics.setClip(0, 0, 240, 320);
            
        }
        catch (ArrayIndexOutOfBoundsException ex) {}
        catch (Exception ex2) {}
    }
    
    /**
     * Width in pixels of text in system font fontIndex.
     */
    static int stringWidth(final int fontIndex, final String text) {
        return Sprites.fonts[fontIndex].stringWidth(text);
    }
        
    /**
     * Always draws in yellow (0xFFFF00). drawString rejects VCENTER, so with that bit centring is
     * done by hand: HCENTER moves x left by half the width, RIGHT by the full width, and the text
     * is drawn TOP|LEFT with y raised by half the baseline plus 3. Other anchors pass through with
     * y raised by 4. Width 60 at x=120 with VCENTER|HCENTER starts at 90.
     */
    static void drawText(final Graphics graphics, final int fontIndex, final String s, int x, final int y, final int anchor) {
        graphics.setColor(0xFFFF00);
        graphics.setFont(Sprites.fonts[fontIndex]);
        
        if ((anchor & Graphics.VCENTER) != 0x0) {
            if ((anchor & Graphics.HCENTER) != 0x0) {
                x -= stringWidth(fontIndex, s) / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0x0) {
                x -= stringWidth(fontIndex, s);
            }
            graphics.drawString(s, x, y - Sprites.fonts[fontIndex].getBaselinePosition() / 2 - 3, Graphics.TOP | Graphics.LEFT);
        }
        else {
           graphics.drawString(s, x, y - 1 - 3, anchor);
        }
    }
    
    /**
     * Wraps the texts named by textIds to maxWidth with font 1 and draws up to charLimit
     * characters, one line every lineHeight pixels, starting at x, with VCENTER|LEFT. The wrap
     * runs only when textIds is a different array object from the last call; otherwise the cached
     * lines are drawn. A negative charLimit draws nothing.
     */
    static void drawWrappedText(final Graphics graphics, final int reserved, final short[] textIds, final int x, final int y, final int maxWidth, final int lineHeight, final int reserved2, final int charLimit) {
        Sprites.charsDrawn = 0;
        int lineY = y;
        if (Sprites.lastText != textIds) {
            for (int i = 0; i < Sprites.textLines.length; ++i) {
                Sprites.textLines[i] = null;
            }
            int lineCount = 0;
            for (int j = 0, fontIndex = 1; j < textIds.length; ++j) {
                // Id 0 stands for a blank line; other ids are looked up in Main.texts.
                if (0 != textIds[j]) {
                    final String s = Main.texts[textIds[j]];
                    final Font font = fonts[fontIndex];
                    final Vector<String> vector = new Vector<String>();
                    int lineStart = 0;
                    int lineWidth = 0;
                    final int length = s.length();
                    for (int k = 0; k < length; ++k) {
                        final char ch = s.charAt(k);
                        // A newline ends the line, and a preceding carriage return is left out of
                        // it.
                        if (ch == '\n') {
                            if (k > 0 && s.charAt(k - 1) == '\r') {
                                vector.addElement(s.substring(lineStart, k - 1));
                            }
                            else {
                                vector.addElement(s.substring(lineStart, k));
                            }
                            lineStart = k + 1;
                            lineWidth = 0;
                        }
                        else {
                            int charWidth = font.charWidth(ch);
                            // The line breaks when the next character would pass maxWidth. With
                            // 6-pixel characters and maxWidth 50, eight fit (48) and the ninth
                            // starts the next line. lineWidth != 0 keeps a single character wider
                            // than maxWidth on its own line instead of looping.
                            if (lineWidth != 0 && lineWidth + charWidth > maxWidth) {
                                // Punctuation does not start a line: the preceding character moves down with it.
                                if (",.?:\"!;\uff0c\u3002\uff1f\uff1a\u201c\u201d\uff01\uff1b".indexOf(ch) >= 0) {
                                    // The character before the punctuation mark moves down with
                                    // it: the line ends one character earlier and the new line
                                    // starts with both.
                                    --k;
                                    charWidth += font.charWidth(s.charAt(k));
                                }
                                vector.addElement(s.substring(lineStart, k));
                                lineStart = k;
                                lineWidth = charWidth;
                            }
                            else {
                                lineWidth += charWidth;
                            }
                        }
                    }
                    // The text after the last break is added only if it has width, so a trailing
                    // newline adds no empty line.
                    if (lineWidth > 0) {
                        vector.addElement(s.substring(lineStart));
                    }
                    final String[] lines = new String[vector.size()];
                    vector.copyInto(lines);
                    if (lines.length > 0) {
                        for (int l = 0; l < lines.length; ++l) {
                            Sprites.textLines[lineCount++] = lines[l];
                        }
                    }
                    else {
                        // A text that yields no lines still takes one blank line, so the ids and
                        // lines stay in step.
                        Sprites.textLines[lineCount++] = "";
                    }
                }
                else {
                    Sprites.textLines[lineCount++] = "";
                }
            }
            Sprites.textLineTotal = lineCount;
        }
        Sprites.lastText = textIds;
        if (Sprites.textLines != null && charLimit >= 0) {
            // Each line adds its length minus one to charsDrawn. Lines "Hello" and "World" with
            // charLimit 6: after the first line the total is 4, so it is drawn in full; after the
            // second it is 8, so only substring(0, 5-1-(8-6)) = "Wo" is drawn and the loop stops.
            for (int i = 0; i < Sprites.textLines.length && Sprites.textLines[i] != null; ++i) {
                Sprites.charsDrawn += Sprites.textLines[i].length() - 1;
                if (charLimit >= Sprites.charsDrawn) {
                    drawText(graphics, 1, Sprites.textLines[i], x, lineY, Graphics.VCENTER | Graphics.LEFT);
                    drawText(graphics, 1, Sprites.textLines[i], x, lineY, Graphics.VCENTER | Graphics.LEFT);
                    lineY += lineHeight;
                }
                else {
                    drawText(graphics, 1, Sprites.textLines[i].substring(0, Sprites.textLines[i].length() - 1 - (Sprites.charsDrawn - charLimit)), x, lineY, Graphics.VCENTER | Graphics.LEFT);                    
                    break;
                }
            }
        }
    }
    
    /**
     * Blacks out everything outside a circle of radius around cx,cy on the 240x320 area. Four
     * rectangles cover what lies outside the circle's bounding square, then a midpoint circle walk
     * fills, row by row, the gap between the circle edge and the square edge in all eight octants.
     */
    static void drawIrisMask(final Graphics graphics, final int cx, final int cy, final int radius, final int reserved) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, cx - radius, 320);
        graphics.fillRect(cx + radius, 0, 240 - (cx + radius), 320);
        graphics.fillRect(cx - radius, 0, radius << 1, cy - radius);
        graphics.fillRect(cx - radius, cy + radius, radius << 1, 320 - (cy + radius));
        // Midpoint circle: fill the corners outside the circle.
        int err = 1 - radius;
        // err is the midpoint decision value and ddx, ddy its running increments. For radius 3 the
        // walk visits (1,3) and then (2,2), and it stops once i reaches j.
        int ddx = 0;
        int ddy = -2 * radius;
        int i = 0;
        int j = radius;
        while (i < j) {
            if (err >= 0) {
                --j;
                ddy += 2;
                err += ddy;
            }
            ++i;
            ddx += 2;
            err += ddx + 1;
            // On row cy+j the circle spans cx-i to cx+i, so one fill covers cx+i to cx+radius and
            // the other cx-radius to cx-i; the next lines do the same for the other rows.
            graphics.fillRect(cx + i, cy + j, radius - i, 1);
            graphics.fillRect(cx - radius, cy + j, radius - i, 1);
            graphics.fillRect(cx + i, cy - j, radius - i, 1);
            graphics.fillRect(cx - radius, cy - j, radius - i, 1);
            graphics.fillRect(cx + j, cy + i, radius - j, 1);
            graphics.fillRect(cx - radius, cy + i, radius - j, 1);
            graphics.fillRect(cx + j, cy - i, radius - j, 1);
            graphics.fillRect(cx - radius, cy - i, radius - j, 1);
        }
    }
    
    /**
     * Draws eight filled circles of diameter size, switching between two colours every frame: four
     * at distance radius along the axes and four where the midpoint walk meets the diagonal. The
     * coordinates are the circles' top-left corners, not their centres; for radius 3 the diagonal
     * ones are offset by (2,2).
     */
    static void drawRoundBlob(final Graphics graphics, final int x, final int y, final int size, final int radius) {
        graphics.setColor((Main.frameCount % 2 == 0) ? 0xffff11 : 0xaa1111);
        int err = 1 - radius;
        int ddx = 0;
        int ddy = -2 * radius;
        int i = 0;
        int j = radius;
        graphics.fillRoundRect(x, y + j, size, size, size, size);
        graphics.fillRoundRect(x, y - j, size, size, size, size);
        graphics.fillRoundRect(x + j, y, size, size, size, size);
        graphics.fillRoundRect(x - j, y, size, size, size, size);
        // The walk draws nothing; it only finds the diagonal point i,j.
        while (i < j) {
            if (err >= 0) {
                --j;
                ddy += 2;
                err += ddy;
            }
            ++i;
            ddx += 2;
            err += ddx + 1;
        }
        graphics.fillRoundRect(x + j, y + i, size, size, size, size);
        graphics.fillRoundRect(x - j, y + i, size, size, size, size);
        graphics.fillRoundRect(x + j, y - i, size, size, size, size);
        graphics.fillRoundRect(x - j, y - i, size, size, size, size);
    }
    
    /**
     * Draws a panel with a blue gradient top, a flat lower part, a gradient bottom, a gold double
     * border and a 3-pixel black shadow. stripeHeight is height/36 and at least 1: height 180
     * gives 5, so each band of 12 stripes is 60 pixels tall.
     */
    static void drawGradientPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        Sprites.stripeHeight = Math.max(1, height / 3 / 12);
        graphics.setClip(x, y, width, height);
        int i;
        for (i = 0; i < 12; ++i) {
            graphics.setColor(Math.max(0, 40 - (i << 1)), Math.max(0, 200 - i * 5), Math.max(0, 255 - (i << 2)));
            graphics.fillRect(x, y + i * Sprites.stripeHeight, width, Sprites.stripeHeight);
        }
        // Fills the middle with the last top-stripe colour; (12*stripeHeight)<<1 is two bands, so
        // for height 180 this covers y+60 to y+120.
        graphics.fillRect(x, y + 12 * Sprites.stripeHeight, width, height - (12 * Sprites.stripeHeight << 1));
        graphics.setColor(60, 106, 195);
        // The lower half and a rounded rectangle twice the panel's width take the flat colour; the
        // clip set above cuts both to the panel.
        graphics.fillRect(x, y + height / 2 + 16, width, height / 2);
        graphics.fillRoundRect(x, y + 16, width << 1, height, width << 1, height);
        // The bottom band of 12 stripes ends exactly at the panel's lower edge.
        for (i = 0; i < 12; ++i) {
            graphics.setColor(Math.max(0, 72 - (i + 12)), Math.max(0, 142 - (i + 12) * 3), Math.max(0, 255 - (i + 12) * 5));
            graphics.fillRect(x, y + height - 12 * Sprites.stripeHeight + i * Sprites.stripeHeight, width, Sprites.stripeHeight);
        }
        // The inner outline uses the last bottom-stripe colour, which is still set.
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
        graphics.setColor(235, 175, 50);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        // The clip is cleared first, because the shadow lies outside the panel.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(x + width, y + 3, 3, height);
        graphics.fillRect(x + 3, y + height, width, 3);
    }
    
    /**
     * Draws four overlapping bolts from x1,y1 towards x2,y2, each made of three segments whose two
     * inner points and end point are moved by nextInt()%16, a value from -15 to 15. Every segment
     * is drawn twice, one pixel apart, for a two-pixel line. All four use the same colour:
     * 0xFFFFFF on even frames and 0x00AAFF on odd ones.
     */
    static void drawLightning(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int reserved) {
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(Sprites.lightningColors[Main.frameCount % 2]);
            final int px1 = x1 + (x2 - x1) / 3 + GameCanvas.random.nextInt() % 16;
            final int px2 = x1 + ((x2 - x1) / 3 << 1) + GameCanvas.random.nextInt() % 16;
            final int px3 = x2 + GameCanvas.random.nextInt() % 16;
            final int py1 = y1 + (y2 - y1) / 3 + GameCanvas.random.nextInt() % 16;
            final int py2 = y1 + ((y2 - y1) / 3 << 1) + GameCanvas.random.nextInt() % 16;
            final int py3 = y2 + GameCanvas.random.nextInt() % 16;
            graphics.drawLine(x1, y1, px1, py1);
            graphics.drawLine(x1 + 1, y1, px1 + 1, py1);
            graphics.drawLine(px1, py1, px2, py2);
            graphics.drawLine(px1 + 1, py1, px2 + 1, py2);
            graphics.drawLine(px2, py2, px3, py3);
            graphics.drawLine(px2 + 1, py2, px3 + 1, py3);
        }
    }
    
    /**
     * Drops all particles at once; slot data stays in place and later spawns overwrite it.
     */
    static void clearParticles() {
        Sprites.particleCount = 0;
    }
    
    /**
     * Takes the first free slot from particleIds; at most 254 particles are live and further calls
     * are ignored. Acceleration is always 0 across and 1 down.
     */
    static void spawnParticle(final int x, final int y, final byte vx, final byte vy, final byte accelX, final byte accelY, final byte width, final byte height, final byte lifetime, final int colorSet) {
        if (Sprites.particleCount + 1 >= 255) {
            return;
        }
        final char c = Sprites.particleIds[Sprites.particleCount];
        Sprites.particleAge[c] = 0;
        Sprites.particleLifetime[c] = lifetime;
        Sprites.particleX[c] = x;
        Sprites.particleY[c] = y;
        Sprites.particleVx[c] = vx;
        Sprites.particleVy[c] = vy;
        Sprites.particleAx[c] = 0;
        Sprites.particleAy[c] = 1;
        Sprites.particleWidth[c] = width;
        Sprites.particleHeight[c] = height;
        // nextInt may be negative, so its remainder is made positive; the result picks one of
        // spawnChoices[0].length choices.
        final int choice = Math.abs(GameCanvas.random.nextInt() % StageData.spawnChoices[0].length);
        // With the star image, the choice picks a block of three frames and colorSet a ten-pixel
        // row; without it, the choice picks a colour from that colour set.
        if (GameCanvas.hasStarsImage ) {
            Sprites.particleFrame[c] = choice * 3;
            Sprites.particleOffset[c] = colorSet * 10;
        }
        else {
            Sprites.particleColor[c] = StageData.spawnChoices[colorSet][choice];
        }
        ++Sprites.particleCount;
    }
    
    /**
     * Draws each live particle, then ages and moves it. A particle is drawn lifetime+2 times, at
     * ages 0 to lifetime+1, before removal. Removal swaps its slot with the last live slot and
     * does not advance i, so the swapped-in particle is handled in the same call.
     */
    static void updateParticles(final Graphics graphics, final int tick) {
        int i = 0;
        while (i < Sprites.particleCount) {
            final char c = Sprites.particleIds[i];
            if(GameCanvas.hasStarsImage) {
                // Clips to one frame, frameOffsets[f+1]-frameOffsets[f] wide and 10 tall, and
                // shifts the image so that frame's left edge and colour row land on the particle's
                // position.
                graphics.setClip(Sprites.particleX[c], Sprites.particleY[c], Sprites.frameOffsets[Sprites.particleFrame[c] + 1] - Sprites.frameOffsets[Sprites.particleFrame[c]], 10);
                graphics.drawImage(GameCanvas.starsImage, Sprites.particleX[c] - Sprites.frameOffsets[Sprites.particleFrame[c]], Sprites.particleY[c] - Sprites.particleOffset[c], 0);
                graphics.setClip(0, 0, 240, 320);
                // The frame advances at a third and at two thirds of the lifetime: lifetime 30
                // switches at ages 10 and 20.
                if (Sprites.particleAge[c] == Sprites.particleLifetime[c] / 3 || Sprites.particleAge[c] == Sprites.particleLifetime[c] / 3 << 1) {
                    ++Sprites.particleFrame[c];
                }
            }
            else {
                graphics.setColor(Sprites.particleColor[c]);
                graphics.fillRect(Sprites.particleX[c], Sprites.particleY[c], Sprites.particleWidth[c], Sprites.particleHeight[c]);
            }
            if (Sprites.particleAge[c]++ > Sprites.particleLifetime[c]) {
                // Swap the expired particle to the end of the active list.
                Sprites.particleIds[i] = Sprites.particleIds[Sprites.particleCount - 1];
                Sprites.particleIds[Sprites.particleCount - 1] = c;
                --Sprites.particleCount;
            }
            else {
                // Velocity takes the acceleration first, then the position takes the new velocity,
                // so vy -5 with ay 1 moves -4, -3, -2 and so on. The byte velocity wraps past 127
                // through the narrowing in the compound assignment.
                Sprites.particleX[c] += (Sprites.particleVx[c] += Sprites.particleAx[c]);
                Sprites.particleY[c] += (Sprites.particleVy[c] += Sprites.particleAy[c]);
                ++i;
            }
        }
    }
    
}
