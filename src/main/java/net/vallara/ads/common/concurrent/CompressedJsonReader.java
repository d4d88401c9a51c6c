/*
 * Parses one JSON value from a stream into LinkedHashMaps, ArrayLists, Strings, Integers, Doubles
 * and Booleans. If the stream starts with the bytes in magic, the rest is AES-decrypted and then
 * inflated with the caller's Inflater. Otherwise the header bytes are put back in front of the
 * stream and read as plain UTF-8 JSON. readJsonValue dispatches on each token and recurses through
 * readJsonObject and readJsonArray, dropping JSON nulls along the way.
 */
package net.vallara.ads.common.concurrent;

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
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 提供读取按照对应规则压缩过的 json 文本文件并将文件内容解析按照对应的数据类型存入对应
 * 的数据结构。用于封装文本数据的读取与解析操作。
 */

public final class CompressedJsonReader {

    /**
     * Compared byte for byte with the first bytes of the stream to decide whether the payload is
     * encrypted and compressed.
     */
    private final static byte[] magic = new byte[]{0x41, 0x43, 0x42, 0x4a, 0x41, 0x01, 0x00};

    /**
     * Raised for a token readJsonValue cannot handle; readJsonFromStream turns it into a null
     * result.
     */
    private static class InvalidJsonException extends Exception {
        InvalidJsonException(String detail) {
            super(detail);
        }
    }

    private static InputStream decryptStream(InputStream stream) {
        if (null != stream) {
            String a = "Iu[Ki}96TZp]pri/";
            // The key string is the literal with its first two and last two four-character blocks
            // each swapped; its UTF-8 bytes form the AES key.
            String k = a.subSequence(4, 8).toString() + a.subSequence(0, 4).toString()
                    + a.subSequence(12, 16).toString() + a.subSequence(8, 12).toString();
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                SecretKey jk = new SecretKeySpec(k.getBytes("UTF-8"), "AES");
                cipher.init(Cipher.DECRYPT_MODE, jk);
                return new CipherInputStream(stream, cipher);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static Map readJsonObject(JsonReader reader) throws IOException, InvalidJsonException {
        Map result = new LinkedHashMap();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            Object value = readJsonValue(reader);
            // Null values, from JSON null or an unparsable number, are left out, so the key is
            // absent rather than mapped to null.
            if (null != value) {
                result.put(name, value);
            }
        }
        reader.endObject();
        return result;
    }

    public static Map<String, Object> readJsonMap(InputStream stream, Inflater inflater) {
        Object obj = readJsonFromStream(stream, inflater);
        // A top-level value that is not an object, or any parse failure, yields an empty map,
        // never null.
        if (null != obj && obj instanceof Map) {
            return (Map) obj;
        }
        return new LinkedHashMap<>();
    }

    private static boolean bytesEqual(byte[] a, byte[] b) {
        boolean result = false;
        // Arrays of different length are unequal without comparing their elements.
        if (a.length == b.length) {
            for (int i = 0; i < b.length; ++i) {
                if (a[i] != b[i]) {
                    return false;
                }
            }
            result = true;
        }
        return result;
    }

    private static Object readJsonValue(JsonReader reader) throws IOException, InvalidJsonException {
        JsonToken token = reader.peek();
        Object object = null;
        switch (token) {
            case STRING:
                object = reader.nextString();
                break;
            case NUMBER:
                // The number is read as text and tried as an int first. So "42" becomes Integer
                // 42, while "3.5" or "3000000000", which exceeds the int range, becomes a Double.
                String num = reader.nextString();
                try {
                    object = Integer.parseInt(num);
                } catch (NumberFormatException e1) {
                    try {
                        object = Double.parseDouble(num);
                    } catch (NumberFormatException e2) {
                        object = null;
                    }
                }
                break;
            case BOOLEAN:
                object = reader.nextBoolean();
                break;
            case BEGIN_ARRAY:
                object = readJsonArray(reader);
                break;
            case BEGIN_OBJECT:
                object = readJsonObject(reader);
                break;
            case NULL:
                // The null token is consumed; object stays null so the enclosing object or array
                // drops it.
                reader.nextNull();
                break;
            default:
                throw new InvalidJsonException("Invalid jsonToke : " + token);
        }
        return object;
    }

    private static Object readJsonFromStream(InputStream stream, Inflater inflater) {
        Object result = null;
        byte[] head = new byte[magic.length];
        try {
            // Fills head with up to magic.length leading bytes for the header check.
            stream.read(head);
        } catch (IOException e) {
            return result;
        }
        if (bytesEqual(head, magic)) {
            // Decryption wraps the raw stream first and inflation wraps the decrypted one, so the
            // bytes after the header must be compressed data that was then encrypted.
            stream = inflateStream(decryptStream(stream), inflater);
        } else {
            // Bytes that did not match are replayed ahead of the stream, so plain JSON is parsed
            // from its first byte.
            InputStream headStream = new ByteArrayInputStream(head);
            stream = new SequenceInputStream(headStream, stream);
        }
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
            // Only the first JSON value is read; anything after it is ignored.
            result = readJsonValue(reader);
        } catch (UnsupportedEncodingException e) {
            result = null;
        } catch (IOException jsone) {
            result = null;
        } catch (InvalidJsonException ivje) {
            result = null;
        }
        return result;
    }

    private static InputStream inflateStream(InputStream stream, Inflater inflater) {
        return null == stream ? null : new InflaterInputStream(stream, inflater);
    }

    private static List readJsonArray(JsonReader reader) throws IOException, InvalidJsonException {
        List result = new ArrayList();
        reader.beginArray();
        while (reader.hasNext()) {
            Object value = readJsonValue(reader);
            // Nulls are skipped, so [1,null,2] becomes [1,2].
            if (null != value) {
                result.add(value);
            }
        }
        reader.endArray();
        return result;
    }
}
