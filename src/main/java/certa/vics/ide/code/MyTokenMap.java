package certa.vics.ide.code;

import java.util.HashMap;

/**
 * Words of the ViCS code and their token types. ViCS words are not case sensitive, so the lookup
 * ignores case (RSyntaxTextArea's TokenMap cannot be cleared, hence this map).
 */
public class MyTokenMap {

        private final HashMap<String, Integer> map = new HashMap<String, Integer>();

        public void put(String word, int tokenType) {
                // Stored upper case; the lookup is also upper case, so "if", "If" and "IF" find
                // the same entry.
                map.put(word.toUpperCase(), tokenType);
        }

        public void clear() {
                map.clear();
        }

        /** Token type of the word array[start..endInclusive], -1 if it is not in the map. The array is only read. */
        public int getTypeAndFixCase(char[] array, int start, int endInclusive) {
                // The word is endInclusive - start + 1 characters long, e.g. start 4 and end 6
                // give three.
                Integer type = map.get(new String(array, start, endInclusive - start + 1).toUpperCase());
                return type != null ? type : -1;
        }
}
