// Stand-in for Minecraft: net.minecraft.network.Utf8String.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

/** Strings as a var-int byte length and UTF-8 bytes, with a cap on the character count. */
public class Utf8String {
    public static String read(ByteBuf buf, int maxLength) {
        int bytes = VarInt.read(buf);
        if (bytes > maxLength * 3) throw new DecoderException("String too long: " + bytes + " bytes > " + maxLength * 3);
        if (bytes < 0) throw new DecoderException("Negative string length");
        if (bytes > buf.readableBytes()) throw new DecoderException("String length " + bytes + " beyond readable bytes");
        String s = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.skipBytes(bytes);
        if (s.length() > maxLength) throw new DecoderException("String too long: " + s.length() + " > " + maxLength);
        return s;
    }

    public static void write(ByteBuf buf, CharSequence s, int maxLength) {
        if (s.length() > maxLength) throw new EncoderException("String too long: " + s.length() + " > " + maxLength);
        byte[] b = s.toString().getBytes(StandardCharsets.UTF_8);
        VarInt.write(buf, b.length);
        buf.writeBytes(b);
    }

    /**
     * These nested exception classes replace Netty's DecoderException and EncoderException, which
     * the game throws, so catches for Netty's types miss them.
     */
    public static class DecoderException extends RuntimeException {
        public DecoderException(String m) { super(m); }
    }

    public static class EncoderException extends RuntimeException {
        public EncoderException(String m) { super(m); }
    }
}
