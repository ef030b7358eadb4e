/*
 * Plays MIDI tracks through MMAPI players in place of the tone sounds of SoundPlayer. loadSounds
 * creates, realizes and prefetches one player per entry in trackNames, registers this object as
 * listener, and fetches each volume control. playSound and stopSound then work on those players by
 * index. Device availability events from playerUpdate switch enabled and available, which gate
 * playback.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer extends SoundPlayer implements PlayerListener {
    
    public String[] trackNames = {"Introduction"};
    public int trackCount = trackNames.length;
    
    private Player[] players;
    private VolumeControl[] volumeControls;
    
    private boolean available;
    
    public MidiPlayer() {
        
        loadSounds();
        // super() has already set enabled, so loading happens between the two assignments;
        // available follows the device state reported to playerUpdate.
        super.enabled = true;
        available = true;
    }
    
    public final void loadSounds() {
        
        players = new Player[trackCount];
        volumeControls = new VolumeControl[trackCount];
        
        for (int n = 0; n < trackCount; n++) {
        
            try {
                // A missing resource or a failed creation leaves the slot null, and the null check
                // below skips registering it.
                InputStream inputStream = this.getClass().getResourceAsStream("/" + trackNames[n]);
                players[n] = Manager.createPlayer(inputStream, "audio/midi");
                
                if (players[n] != null) {
                    players[n].realize();
                    players[n].prefetch();
                    players[n].setLoopCount(1);
                }
            }
            catch (Exception e) {}
            
            if (players[n] != null) players[n].addPlayerListener(this);

            try {
                // getControl on a null player throws and is caught, leaving the volume control
                // null; setVolume then ignores that track.
                volumeControls[n] = (VolumeControl)players[n].getControl("VolumeControl");
            }
            catch (Exception e) {}
        }

    }

    public final void setVolume(int type, int level) {
        
        try {
            volumeControls[type].setLevel(level);
        }
        catch (Exception e) {}   
    }
    
    public final void stopSound(int type, int playNow) {
    
        // Only a started player is stopped, and a failed stop is retried once; playNow is not
        // used.
        if (players[type] == null || players[type].getState() != Player.STARTED) return;
        try {
            players[type].stop();
        }
        catch (Exception e) {
            try {
                players[type].stop();
            }
            catch (Exception e2) {return;}
        }
    }
    
    public final void playSound(int type, int level, int playNow, int loop) {
        
        // Volume is applied even when sound is disabled, so the level is set before the next play.
        setVolume(type, level);
        
        try {
        
                // If sounds disabled then return
            if (!enabled) return;

            // For a null player this throws and lands in the outer catch; in MMAPI a count of -1
            // loops forever.
            players[type].setLoopCount(loop);
            
            boolean playing = players[type] != null && players[type].getState() == Player.STARTED;

                // Uninterruptable track playing
            if (playing) return;            
        
                // No player or device unavailable
            if (players[type] == null || !available) return;
            
            try {
                // A player that is closed or not yet realized is left alone.
                if (players[type].getState() == Player.PREFETCHED || players[type].getState() == Player.REALIZED)
                    players[type].start();
            }
            catch (Exception e) {}
        }
        catch (Exception e) {}
    }
    
    public void playerUpdate(Player p, String event, Object eventData){
       
        // Losing the audio device disables playback until the device is reported available again.
        if (event == PlayerListener.DEVICE_UNAVAILABLE) {
            super.enabled = false;
            available = false;
        }
        else if (event == PlayerListener.DEVICE_AVAILABLE) {
            super.enabled = true;
            available = true;
        }
    }
}
