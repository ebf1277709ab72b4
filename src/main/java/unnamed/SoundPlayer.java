/*
 * Holds a growing table of sounds, each stored as resource bytes, a mime-type index and a loop
 * count, and plays them one at a time through a single MMAPI Player. play builds a new Player only
 * when the index differs from the last one built. stop closes the player and stream and resets
 * currentIndex, so the next play rebuilds. The stored volume is applied on every play.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    private static Player player;
    
    private static InputStream soundStream;
    
    private static Object[][] soundData;
    
    private static byte volume;
    
    /**
     * -1 means no player is built, so the first play always creates one.
     */
    private static byte currentIndex = -1;
    
    private static final String[] mimeTypes;
    
    static {
        SoundPlayer.soundData = new Object[0][];
        mimeTypes = new String[] { "audio/x-wav", "audio/midi", "audio/x-tone-seq", "audio/amr" };
    }
    
    public static final void addSound(final String fileName, final int loopCount) {
        final int length = SoundPlayer.soundData.length;
        // Each call copies the table into one longer array, so a sound's index is its order of
        // addition.
        final Object[][] soundData = new Object[length + 1][];
        System.arraycopy(SoundPlayer.soundData, 0, soundData, 0, length);
        SoundPlayer.soundData = soundData;
        final byte[] bytes = Draw.readResource(fileName);
        int mimeType = 0;
        // The first byte picks the mimeTypes entry: 82 gives 0, 77 gives 1, 35 gives 3 and any
        // other value gives 2.
        switch (bytes[0] & 0xFF) {
            case 82: {
                mimeType = 0;
                break;
            }
            case 77: {
                mimeType = 1;
                break;
            }
            default: {
                mimeType = 2;
                break;
            }
            case 35: {
                mimeType = 3;
                break;
            }
        }
        // loopCount is cast to byte, so -1 stays -1, which Player.setLoopCount treats as endless,
        // while 255 also becomes -1.
        SoundPlayer.soundData[length] = new Object[] { bytes, new Byte((byte)mimeType), new Byte((byte)loopCount) };
    }
    
    public static final synchronized void play(final int index) {
        // Muted when volume is 0 or below. A sound already playing is not restarted.
        if (SoundPlayer.volume <= 0 || (SoundPlayer.player != null && SoundPlayer.player.getState() == Player.STARTED)) {
            return;
        }
        try {
            // Replaying the same index reuses the realized player and only restarts it.
            if (SoundPlayer.currentIndex != index) {
                stop();
                // The stream is kept in soundStream so that stop can close it together with the
                // player.
                SoundPlayer.player = Manager.createPlayer(SoundPlayer.soundStream = new ByteArrayInputStream((byte[])SoundPlayer.soundData[index][0]), SoundPlayer.mimeTypes[((Byte)SoundPlayer.soundData[index][1]).byteValue()]);
                SoundPlayer.player.realize();
                SoundPlayer.player.setLoopCount(((Byte)SoundPlayer.soundData[index][2]).byteValue());
                SoundPlayer.currentIndex = (byte)index;
            }
            setVolume(SoundPlayer.volume);
            SoundPlayer.player.start();
        }
        catch (final Exception ex) {}
    }
    
    public static final void stop() {
        if (SoundPlayer.player != null) {
            SoundPlayer.player.close();
            SoundPlayer.player = null;
        }
        if (SoundPlayer.soundStream != null) {
            try {
                SoundPlayer.soundStream.close();
            }
            catch (final IOException ex) {}
            SoundPlayer.soundStream = null;
        }
        // Reset so that the next play builds a fresh player even for the same index.
        SoundPlayer.currentIndex = -1;
    }
    
    public static final void release() {
        stop();
        // After this, play and addSound cannot be used, since soundData is null.
        SoundPlayer.soundData = null;
    }
    
    public static final void setVolume(final int level) {
        // Stored even when no player exists. A level of 0 or below makes later play calls return
        // without sound.
        SoundPlayer.volume = (byte)level;
        if (SoundPlayer.player != null) {
            ((VolumeControl)SoundPlayer.player.getControl("VolumeControl")).setLevel(level);
        }
    }
}
