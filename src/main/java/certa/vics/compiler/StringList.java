/*
 * Holds a named list of 6-byte display strings with a start address; a list is built empty, copied
 * from another list or read from a JSON array of texts, and saved back as the same texts.
 */
package certa.vics.compiler;

import java.util.ArrayList;

import org.json.JSONArray;

public class StringList {
    public static boolean isEmpty(StringList sl) {
        if (sl == null) { return true; }
        if (sl.Strings.size() == 0) { return true; }
        return false;
    }

    public final String Name;
    public final ArrayList<WindowString> Strings = new ArrayList<>();
    public int startAddress;

    public StringList(String name) {
        Name = name;
    }

    /**
     * Shared by all lists; newName keeps counting past any name the program already holds, so if
     * LIST_1 is taken the next try is LIST_2.
     */
    private static int COUNTER = 1;
    private final static String PREFIX = "LIST_";

    private String newName(Program prg) {
        String name = PREFIX + COUNTER++;
        while (prg.containsStrings(name)) {
            name = PREFIX + COUNTER++;
        }
        return name;
    }

    public StringList(StringList src, Program prg) {
        Name = newName(prg);
        Device dev = prg.device;

        // A null or empty source yields one placeholder string; copying a placeholder keeps its
        // underscore source text but encodes it as spaces.
        if (!isEmpty(src)) {
            for (WindowString s : src.Strings) {
                Strings.add(new WindowString(s.Source, dev.FONT, 6));
            }

        } else {
            Strings.add(new WindowString(null, dev.FONT, 6));
        }
    }

    public StringList(JSONArray src, Program prg) {
        Name = newName(prg);
        Device dev = prg.device;

        for (int i=0; i<src.length(); i++) {
            Strings.add(new WindowString(src.getString(i), dev.FONT, 6));
        }
    }

    /**
     * Cuts strings from the end or pads with placeholders until the count equals size.
     */
    public void ensureSize(int size, Device dev) {
        while (Strings.size() > size) {
            Strings.remove(Strings.size() - 1);
        }

        while (Strings.size() < size) {
            Strings.add(new WindowString(null, dev.FONT, 6));
        }
    }

    public int count() {
        return Strings.size();
    }

    public int getBytesCount() {
        // Sums the encoded lengths, 6 bytes per string here, so 4 strings take 24 bytes.
        int size = 0;
        for(WindowString ws : Strings) {
            size += ws.Bytes.length;
        }
        return size;
    }

    public void saveToJSON(JSONArray jsa) {
        for(WindowString s : Strings) {
            jsa.put(s.Source);
        }
    }

    public String toJsonString() {
        JSONArray ar = new JSONArray();
        saveToJSON(ar);
        return ar.toString();
    }
}
