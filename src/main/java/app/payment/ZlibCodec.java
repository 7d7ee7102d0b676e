/*
 * Turns whole byte arrays into zlib-format data and back using java.util.zip Deflater and
 * Inflater. compress uses best compression, marks the input finished and drains output in
 * 1024-byte steps until the stream ends. decompress inflates in 1024-byte steps and returns null
 * on corrupt data. Both call end() to free the native resources.
 */
package app.payment;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public abstract class ZlibCodec {

    public static byte[] compress(byte[] input) {

        Deflater compresser = new Deflater();
        compresser.setLevel(Deflater.BEST_COMPRESSION);

        compresser.setInput(input);
        compresser.finish();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(input.length);
        byte[] readBuffer = new byte[1024];
        while (!compresser.finished()) {
            byteArrayOutputStream.write(readBuffer, 0, compresser.deflate(readBuffer));
        }
        compresser.end();
        try {
            byteArrayOutputStream.close();
        } catch (Exception e) {
            NepLogger.instance.severe("compress() " + e.getMessage());
            return null;
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static byte[] decompress(byte[] compressed) {

        Inflater decompresser = new Inflater();
        decompresser.setInput(compressed);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(compressed.length);
        byte[] bt = new byte[1024];
        int n;
        while (!decompresser.finished()) {
            try {
                n = decompresser.inflate(bt);
                if (n != 0) {
                    byteArrayOutputStream.write(bt, 0, n);
                } else {
                    // inflate also returns 0 when input runs out or a preset dictionary is needed,
                    // so truncated input yields the bytes decoded so far instead of null.
                    break;
                }
            } catch (DataFormatException e) {
                NepLogger.instance.severe("deCompressAsArray() " + e.getMessage());
                decompresser.end();
                return null;
            }
        }
        decompresser.end();
        try {
            byteArrayOutputStream.close();
        } catch (Exception e) {
            NepLogger.instance.severe("deCompressAsArray() " + e.getMessage());
            return null;
        }
        return byteArrayOutputStream.toByteArray();
    }
}
