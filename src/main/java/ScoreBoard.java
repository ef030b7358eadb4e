import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The five best scores, best first, kept in the record store "scores", and the link to the score
 * server. The server's address is the MIDlet attribute Score-Server; it answers one row per line,
 * cells split by '|', row 0 being {"true" or "false", message}.
 */
public class ScoreBoard {

    public String[][] rows = new String[5][];
    /**
     * labels[0] is the best score and labels[1] the last one recorded.
     */
    public String[] labels = {"0", "0"};
    /**
     * The score waiting to be sent.
     */
    public int score;

    private MainMidlet midlet;

    public ScoreBoard(MainMidlet midlet) {
        this.midlet = midlet;
        for (int n = 0; n < rows.length; n++) rows[n] = new String[] {"", "0"};
        try {
            RecordStore store = RecordStore.openRecordStore("scores", true);
            if (store.getNumRecords() > 0) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                labels[1] = input.readUTF();
                for (int n = 0; n < rows.length; n++) {
                    rows[n][0] = input.readUTF();
                    rows[n][1] = input.readUTF();
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e) {}
        labels[0] = rows[0][1];
    }

    /**
     * Puts the score into its place in the table, dropping the lowest row, and saves the table.
     */
    public void insertScore(int score, String[][] table) {
        int place = table.length;
        while (place > 0 && Integer.parseInt(table[place - 1][1]) < score) place--;
        if (place < table.length) {
            for (int n = table.length - 1; n > place; n--) table[n] = table[n - 1];
            table[place] = new String[] {midlet.playerName, "" + score};
        }
        rows = table;
        labels[0] = rows[0][1];
        labels[1] = "" + score;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeUTF(labels[1]);
            for (int n = 0; n < rows.length; n++) {
                output.writeUTF(rows[n][0]);
                output.writeUTF(rows[n][1]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("scores", true);
            if (store.getNumRecords() > 0) store.setRecord(1, record, 0, record.length);
            else store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Sends a score and asks for the best count rows.
     */
    public String[][] fetch(int score, int count) throws IOException {
        return request("score=" + score + "&count=" + count + "&name=" + encode(midlet.playerName) + "&code=" + encode(midlet.playerCode));
    }

    /**
     * Sends the player's name and code.
     */
    public String[][] fetch(String name, String code) throws IOException {
        return request("name=" + encode(name) + "&code=" + encode(code));
    }

    /**
     * Takes a successful reply's rows as the table; label becomes the last score.
     */
    public void show(String label, String[][] table) {
        String[][] reply = new String[table.length - 1][];
        System.arraycopy(table, 1, reply, 0, reply.length);
        rows = reply;
        if (rows.length > 0) labels[0] = rows[0][1];
        labels[1] = label;
    }

    private String[][] request(String query) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(midlet.getAppProperty("Score-Server") + "?" + query);
        Vector lines = new Vector();
        try {
            InputStream input = connection.openInputStream();
            StringBuffer line = new StringBuffer();
            int data;
            while ((data = input.read()) != -1) {
                if (data == '\n') {
                    lines.addElement(split(line.toString()));
                    line = new StringBuffer();
                }
                else if (data != '\r') line.append((char) data);
            }
            if (line.length() > 0) lines.addElement(split(line.toString()));
            input.close();
        }
        finally {
            connection.close();
        }
        String[][] reply = new String[lines.size()][];
        lines.copyInto(reply);
        return reply;
    }

    private static String[] split(String line) {
        Vector cells = new Vector();
        int start = 0;
        int end;
        while ((end = line.indexOf('|', start)) != -1) {
            cells.addElement(line.substring(start, end));
            start = end + 1;
        }
        cells.addElement(line.substring(start));
        String[] row = new String[cells.size()];
        cells.copyInto(row);
        return row;
    }

    // Percent-encodes all but letters and digits
    private static String encode(String text) {
        StringBuffer encoded = new StringBuffer();
        for (int n = 0; n < text.length(); n++) {
            char c = text.charAt(n);
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') encoded.append(c);
            else encoded.append('%').append(Integer.toHexString(0x100 | c & 0xff).substring(1));
        }
        return encoded.toString();
    }
}
