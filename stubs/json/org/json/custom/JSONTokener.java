/*
 * Stand-in for org.json.custom's JSONTokener: the platform's org.json tokener, read from a Reader
 * (see JSONObject).
 */
package org.json.custom;

import java.io.IOException;
import java.io.Reader;

public class JSONTokener extends org.json.JSONTokener {

    public JSONTokener(Reader reader) {
        super(read(reader));
    }

    private static String read(Reader reader) {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        try {
            for (int count; (count = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return text.toString();
    }
}
