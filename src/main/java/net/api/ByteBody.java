/*
 * In-memory response body that decodes its bytes using the charset named in its media type.
 */
package net.api;

import net.Headers;
import net.RequestSource;
import net.ResponseBody;

import android.text.TextUtils;

public class ByteBody implements ResponseBody {

    private String mediaType;

    private byte[] bytes;

    public ByteBody(String mediaType, byte[] bytes) {
        this.mediaType = mediaType;
        this.bytes = bytes;
    }

    @Override
    public String string() {
        // With no charset parameter, the default readString is used; otherwise the named charset
        // is applied.
        String charset = Headers.parseSubValue(mediaType, "charset", null);
        return TextUtils.isEmpty(charset) ? RequestSource.Streams.readString(bytes) : RequestSource.Streams.readString(bytes, charset);
    }

    @Override
    public byte[] byteArray() {
        return bytes;
    }

    @Override
    public void close() {
        // Drops the reference, so byteArray() returns null after close.
        bytes = null;
    }
}
