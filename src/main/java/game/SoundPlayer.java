/*
 * Plays one music track at a time through a single shared MMAPI player. Other code can queue play,
 * stop and volume requests that applyPending carries out later. setTracks registers resource
 * names, and playTrack builds a new player only when the id changes, otherwise rewinding the
 * current one. Loading releases any previous player first, and a failure while creating or
 * preparing the new one closes it and resets currentTrack to -1. Methods taking a type argument
 * act only for type 0.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * MMAPI playback wrapper -- Manager.createPlayer with the MIME type picked by file extension.
 */
public final
class SoundPlayer implements PlayerListener {
    public static Player player;
    /**
     * VolumeControl level, 0 to 100. The static initialisers run in order, so defaultVolume and
     * musicVolume also start at 100.
     */
    public static int       volume          = 100;
    private static VolumeControl volumeControl;
    private static SoundPlayer instance     = null;
    public static boolean soundEnabled      = true;
    public static int defaultVolume         = volume;
    /**
     * Index into trackNames of the loaded player, or -1 when none is loaded.
     */
    public static int currentTrack          = -1;

    //Track formats: AMR or MIDI.
    private static final String[][] mimeTypes = new String[][] {
            { ".amr", "audio/amr"}, { ".mid", "audio/midi"}};
    private static String[] trackNames;

    private static int pendingTrack;

    static {
        // Starting at -2 means applyPending does nothing until a request is queued.
        pendingTrack = -2;
    }

    public static int musicVolume   = defaultVolume;
    public static boolean pendingLoop;

    public static
    void setTracks(int type, String[] newTrackNames) {
        switch (type) {
            case 0:
                // Resetting currentTrack makes the next playTrack load from the new list, even for
                // the same id.
                trackNames = newTrackNames;
                if (instance == null)
                    instance = new SoundPlayer();
                currentTrack = -1;
                break;
        } //switch
    } //setTracks

    private static
    boolean loadTrack(int id) {
        // The old player is released even if the new track then fails to load.
        if (player != null)
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
            catch (MediaException err) {
            }
            catch (Exception err) {
            } //catch
        volumeControl = null;

        String type = null;
        InputStream is = null;

        try {
            // The extension match is case-sensitive; a name ending in neither .amr nor .mid loads
            // nothing.
            for (int i = 0; i < mimeTypes.length; i++)
                if (trackNames[id].endsWith(mimeTypes[i][0]))
                    type = mimeTypes[i][1];
            if (type == null)
                return false;
            is = FrameClock.app.getClass().getResourceAsStream(trackNames[id]);
            // The named resource was not found.
            if (is == null)
                return false;
            player = Manager.createPlayer(is, type);
            if (player != null) {
                // getControl throws IllegalStateException on an unrealized player, so realize
                // comes first; prefetch then prepares playback before start.
                player.realize();
                volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
                player.prefetch();
            }
        }
        catch (MediaException err) {
            return closeFailed(is);
        }
        catch (IOException err) {
            return closeFailed(is);
        }
        catch (Exception err) { return closeFailed(is); }

        // currentTrack changes only once the player is ready.
        currentTrack = id;
        return true;
    } //loadTrack

    //Closes what a failed load opened: the partly made player and its stream.
    private static
    boolean closeFailed(InputStream is) {
        // When is is null, is.close throws and the catch absorbs it, so the state below is still
        // reset.
        try {
            if (player != null)
                player.close();
            is.close();
        }
        catch (Exception err) {
        } //catch
        player          = null;
        volumeControl   = null;
        currentTrack    = -1;
        return false;
    } //closeFailed

    /**
     * Stops and releases the current player.
     */
    public static
    void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            }
            catch (MediaException err) {
            }
            catch (Exception err) {
            } //catch
        } //if
        volumeControl = null;
        currentTrack  = -1;
        FrameClock.resetSound();
    } //stopPlayer

    public final
    void playerUpdate(Player p, String event, Object data){

    } //playerUpdate

    public static
    void playTrack(int type, int id, boolean loop) {
        if (soundEnabled) {
            switch (type) {
                case 0:
                    try {
                        // Same track: stop and rewind to the start instead of reloading.
                        if (id != currentTrack) {
                            if (!loadTrack(id))
                                return;
                        }
                        else {
                            player.stop();
                            player.setMediaTime(0L);
                        } //else
                        // In MMAPI a loop count of -1 repeats forever and 1 plays once.
                        player.setLoopCount(loop ? -1 : 1);
                        // defaultVolume is reapplied on each start, so a newly loaded player gets
                        // the current level.
                        if (volumeControl != null)
                            volumeControl.setLevel(defaultVolume);
                        player.start();
                    }
                    catch (MediaException err) {
                    }
                    catch (Exception err) {
                    } //catch
                    break;
            } //switch
        } //if
    } //playTrack

    private static
    void stopTrack(int type) {
        switch (type) {
            case 0:
                stopPlayer();
                break;
        } //switch
    } //stopTrack

    private static
    void setVolume(int type, int volume) {
        switch (type) {
            case 0:
                defaultVolume   = volume;
                SoundPlayer.volume = volume;
                if (volumeControl != null)
                    volumeControl.setLevel(defaultVolume);
                break;
        } //switch
    } //setVolume

    public static
    void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        // Disabling stops playback at once; enabling starts nothing until the next playTrack.
        if (!soundEnabled)
            stopTrack(0);
    } //setSoundEnable

    public static
    void cancelPending(int type) {
        switch (type) {
            case 0:
                // This queues a stop, because -1 is the stop marker in applyPending.
                pendingTrack = -1;
                break;
        } //switch
    } //cancelPending

    public static
    void queueTrack(int type, int id, boolean loop) {
        switch (type) {
            case 0:
                // A later request before applyPending replaces this one; only the last is kept.
                pendingTrack = id;
                pendingLoop = loop;
                break;
        } //switch
    } //queueTrack

    public static
    void setMusicVolume(int type, int volume) {
        switch (type) {
            case 0:
                // Only recorded here; applyPending applies it when it differs from defaultVolume.
                musicVolume = volume;
                break;
        } //switch
    } //setMusicVolume

    /**
     * Applies the queued volume change, then the queued stop (-1) or track to play (-2 means nothing queued).
     */
    public static
    void applyPending() {
        // Volume goes first, so a track started below already plays at the new level.
        if (musicVolume != defaultVolume)
            setVolume(0, musicVolume);
        if (pendingTrack == -1) {
            stopTrack(0);
            // Resetting to -2 makes each queued request run exactly once.
            pendingTrack = -2;
        }
        else if (pendingTrack != -2) {
            playTrack(0, pendingTrack, pendingLoop);
            pendingTrack = -2;
        } // end if
    } // end method
} //SoundPlayer
