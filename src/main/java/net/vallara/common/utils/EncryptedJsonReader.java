/*
 * Parses JSON from a stream into plain Java collections: objects become insertion-ordered maps,
 * arrays become lists, and numbers become Integer or Double. readStream first consumes as many
 * bytes as the header constant holds. If they match, the rest is AES-decrypted and then inflated;
 * otherwise the consumed bytes are replayed in front of the stream, which is read as plain JSON.
 * readValue dispatches on the next token and recurses through readArray and readObject. parse
 * returns an empty map when reading fails or the root is not an object.
 */
package net.vallara.common.utils;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedJsonReader {
    /**
     * Compared against the first bytes of the input to choose the encrypted path; its length also
     * sets how many bytes are consumed before that choice.
     */
    private static byte[] fileHeader = new byte[]{(byte) 65, (byte) 67, (byte) 66, (byte) 74, (byte) 65, (byte) 1, (byte) 0};

    public static Map<String, Object> parse(InputStream inputStream) {
        Object object = readStream(inputStream);
        // A root array, a scalar, or null from any read or decode error all map to a new empty
        // LinkedHashMap.
        if (object != null && (object instanceof Map)) {
            return (Map) object;
        } else {
            return new LinkedHashMap<>();
        }

    }

    /**
     * Equal lengths are required, then a byte-by-byte comparison decides.
     */
    private static boolean matchesHeader(byte[] first, byte[] second) {
        if (first.length != second.length) {
            return false;
        } else {
            for (int i = 0; i < second.length; i++) {
                if (first[i] != second[i]) {
                    return false;
                }
            }

            return true;
        }
    }

    private static Object readValue(JsonReader reader) throws IOException, JsonFormatException {
        Object value = null;

        JsonToken jsonToken = reader.peek();
        switch (jsonToken) {
            case BEGIN_ARRAY:
                value = readArray(reader);
                break;
            case BEGIN_OBJECT:
                value = readObject(reader);
                break;
            case STRING:
                value = reader.nextString();
                break;
            case NUMBER:
                // Numbers are read as text, so "42" becomes Integer 42 while "4.5" or "3000000000"
                // (outside int range) falls through to Double. If neither parses, the value stays
                // null and the caller drops it.
                String numberString = reader.nextString();
                try {
                    value = Integer.parseInt(numberString);
                } catch (NumberFormatException nfe) {
                    value = null;
                    try {
                        value = Double.parseDouble(numberString);
                    } catch (NumberFormatException e) {
                    }
                }
                break;
            case BOOLEAN:
                value = reader.nextBoolean();
                break;
            case NULL:
                // JSON null is consumed and yields null, which readArray and readObject skip, so
                // null elements and keys with null values disappear.
                reader.nextNull();
                break;
            default:
                throw new JsonFormatException("Invalid jsonToke : " + jsonToken);
        }
        return value;
    }

    private static Object readStream(InputStream inputStream) {
        Object rootValue = null;
        JsonReader reader = null;
        byte[] head = new byte[fileHeader.length];
        try {
            inputStream.read(head);
        } catch (IOException e) {
            return null;
        }
        InputStream stream;
        if (matchesHeader(head, fileHeader)) {
            // Decryption wraps the raw input and inflation wraps the decrypted bytes, so the
            // payload must have been compressed before it was encrypted. A failed cipher setup
            // yields null, which inflate passes through.
            stream = inflate(decrypt(inputStream));
        } else {
            ByteArrayInputStream headInput = new ByteArrayInputStream(head);
            // Replays the already-consumed bytes so the JSON reader sees the input from its first
            // byte.
            stream = new SequenceInputStream(headInput, inputStream);
        }

        try {
            reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
            rootValue = readValue(reader);
        } catch (UnsupportedEncodingException e) {
            rootValue = null;
        } catch (IOException e) {
            rootValue = null;
        } catch (JsonFormatException e) {
            rootValue = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rootValue;

    }

    private static InputStream decrypt(InputStream inputStream) {
        InputStream cipherInputStream = null;

        if (inputStream != null) {
            StringBuilder stringBuilder = new StringBuilder();
            // The key is assembled by reordering four 4-character slices of this 16-character
            // constant. Its 16 UTF-8 bytes select AES-128.
            String code = "Iu[Ki}96TZp]pri/";
            stringBuilder.append(code.subSequence(4, 8));
            stringBuilder.append(code.subSequence(0, 4));
            stringBuilder.append(code.subSequence(12, 16));
            stringBuilder.append(code.subSequence(8, 12));

            try {
                // ECB with PKCS7 padding takes no IV, so only ciphertext follows the header.
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                SecretKeySpec spec = new SecretKeySpec(stringBuilder.toString().getBytes("UTF-8"), "AES");

                cipher.init(Cipher.DECRYPT_MODE, spec);
                // Bytes are decrypted lazily as the JSON reader pulls them through this stream.
                cipherInputStream = new CipherInputStream(inputStream, cipher);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cipherInputStream;
    }

    /**
     * Elements that read as null are dropped, so [1,null,2] yields a two-element list.
     */
    private static List readArray(JsonReader reader) throws IOException, JsonFormatException {

        List<Object> list = new ArrayList<>();

        reader.beginArray();

        while (reader.hasNext()) {
            Object object = readValue(reader);
            if (object != null) {
                list.add(object);
            }
        }

        reader.endArray();

        return list;
    }


    /**
     * A duplicate name overwrites the earlier value but keeps the first key's position, because
     * re-putting into a LinkedHashMap keeps insertion order.
     */
    private static Map readObject(JsonReader reader) throws IOException, JsonFormatException {
        Map<String, Object> map = new LinkedHashMap<>();

        reader.beginObject();

        while (reader.hasNext()) {
            String name = reader.nextName();
            Object object = readValue(reader);
            if (object != null)
                map.put(name, object);
        }

        reader.endObject();

        return map;
    }

    private static InputStream inflate(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        } else {
            // A default Inflater expects zlib-wrapped deflate data, not raw deflate or gzip.
            InflaterInputStream inflaterInputStream = new InflaterInputStream(inputStream, new Inflater());
            return inflaterInputStream;
        }
    }

    /**
     * Thrown for a token readValue has no case for; readStream turns it into a null root.
     */
    private static class JsonFormatException extends Exception {
        JsonFormatException(String detailMessage) {
            super(detailMessage);
        }
    }

}
