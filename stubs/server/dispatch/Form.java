// Stand-in for the dispatch server, for tests and the start command: reads one API request body
// (JSON or multipart/form-data) into named fields and uploaded files.
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

final class Form {
    /** The JSON body, or null for a multipart body. */
    final JsonObject json;
    private final Map<String, String> fields = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    private Form(JsonObject json) {
        this.json = json;
    }

    static Form read(RecordedRequest request) {
        byte[] body = request.getBody().readByteArray();
        String contentType = request.getHeader("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/")) {
            Form form = new Form(null);
            form.parseMultipart(body, boundaryOf(contentType));
            return form;
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JsonObject json = new JsonObject();
        if (!text.isEmpty()) {
            // The app builds several bodies by hand, so the lenient parser of JsonParser is used.
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject()) {
                json = parsed.getAsJsonObject();
            }
        }
        return new Form(json);
    }

    boolean has(String name) {
        return json != null ? json.has(name) && !json.get(name).isJsonNull() : fields.containsKey(name);
    }

    /** The value as text, or null when absent. */
    String str(String name) {
        if (json == null) {
            return fields.get(name);
        }
        JsonElement e = json.get(name);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    String str(String name, String fallback) {
        String value = str(name);
        return value == null ? fallback : value;
    }

    /** The value as an int; numbers and numeric text (also "12.0") are accepted. */
    int integer(String name, int fallback) {
        String value = str(name);
        if (value == null) {
            return fallback;
        }
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    JsonArray array(String name) {
        if (json != null && json.has(name) && json.get(name).isJsonArray()) {
            return json.getAsJsonArray(name);
        }
        return new JsonArray();
    }

    private static String boundaryOf(String contentType) {
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.startsWith("boundary=")) {
                return p.substring("boundary=".length()).replace("\"", "");
            }
        }
        throw new IllegalArgumentException("multipart body without boundary");
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int partStart = pos + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                return; // closing delimiter
            }
            partStart += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, headerEnd, partStart);
            int next = indexOf(body, delimiter, partStart);
            if (headersEnd < 0 || next < 0) {
                return;
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + headerEnd.length;
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
            System.arraycopy(body, contentStart, content, 0, content.length);
            String name = dispositionParam(headers, "name");
            if (name != null) {
                if (dispositionParam(headers, "filename") != null) {
                    files.put(name, content);
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String dispositionParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String p : line.substring(line.indexOf(':') + 1).split(";")) {
                String t = p.trim();
                if (t.startsWith(param + "=")) {
                    return t.substring(param.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
