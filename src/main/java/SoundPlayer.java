/*
 * Plays Nokia tone sounds decoded from hex lines in a resource file. loadSounds calls
 * loadSoundData, which reads /Sound.dat line by line and converts each line into bytes with
 * parseHex. It then builds one Sound per data slot with this object as listener. playSound and
 * stopSound act on those sounds by index, gated by enabled and by the playNow flag.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.InputStream;

public class SoundPlayer implements SoundListener {
    
    public boolean enabled = false;
    private Sound[] sounds;
    public static byte[][] soundData;
    
    public SoundPlayer() {
        enabled = true;
    }
    
    public void playSound(int track, int level, int playNow, int loop) {
        if (!enabled) return;
         try {
            // Plays only when playNow is 1. Exceptions are swallowed, including the one from a
            // null array before loadSounds.
            if (playNow==1) {
                sounds[track].setGain(level);
                sounds[track].play(loop);
            }
        }
        catch (Exception e) {}
    }
    
    public void soundStateChanged(Sound track, int eventType) {
    }
    
    public void stopSound(int track, int playNow) {

        try {
            // Stops only when playNow is 0.
            if (playNow==0) sounds[track].stop();
        }
        catch (Exception e) {}
    }
        
        // Load sound data from .dat file. 
    public void loadSounds() {
        
            // Get sound data
        loadSoundData();
        // This is always 8, the slot count fixed in loadSoundData, whether or not each slot was
        // filled.
        int nSounds = soundData.length;
        
        sounds = new Sound[nSounds];
        for (int n = 0; n < nSounds; n++) {
            
            sounds[n] = new Sound(soundData[n], Sound.FORMAT_TONE);
            sounds[n].setSoundListener(this);
            sounds[n].init(soundData[n], Sound.FORMAT_TONE);
        }
    }
    
    private static byte[] parseHex(String str) throws Exception {
        
        byte[] arr;
            
            // Hex form is an even number of characters
        if (str.length()%2 != 0) throw new Exception("Err 1");
        
        arr = new byte[str.length()/2];
        for (int i = 0; i < arr.length; i++) {
            String cur = str.substring(2*i,2*i+2);
                
                // Signed?
              if (cur.charAt(0) == '-')  throw new Exception("Err 2");
                    int temp;
                try {
                    // parseInt would accept a minus sign, hence the check above. Values above 7F
                    // wrap on the byte cast, so "7F80" gives 127 and -128.
                    temp = Integer.parseInt(cur, 16);
                }
                catch (NumberFormatException e) {
                    throw new Exception("Err 3: " + cur);
                }
                arr[i] = (byte)temp;
            }
        
        return arr;
    }
    
    private void loadSoundData() {
        // Eight slots. A ninth line, or any bad hex, throws and ends reading. A last line without
        // a newline is never stored, and unfilled slots stay empty arrays.
        soundData = new byte[8][0];
        StringBuffer str = new StringBuffer();
        int data, i = 0;
        InputStream input = null;
        String filename = "/Sound.dat";

        try {
                // Open dat file for reading
            input = filename.getClass().getResourceAsStream(filename);
            
                // Each line holds one sound in hex form
            if (input == null) return;
            // Carriage returns are dropped, so files with CRLF line ends parse the same way.
            while((data = input.read()) != -1) {
                if (data != '\n' && data != '\r') str.append((char)data);
                else if (data == '\n') {
                    soundData[i++] = parseHex(str.toString());
                    str = new StringBuffer();
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            try {
                // If the file is missing, input is null and this close throws, which is caught.
                input.close();
            }
            catch (Exception e) {}
        }
    }
}
