/*
 * Checks, under Robolectric, how reply bodies become text: a ByteBody is expected to decode with
 * the charset named in its content type and to fall back to UTF-8 when none is named, and a
 * CallTask whose doRequest yields a 204 with a JSON content type and no body is expected to make
 * execute return an empty string.
 */
package net.api;

import static org.junit.Assert.assertEquals;

import net.Headers;
import net.Response;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseReadingTest {

    @Test
    public void byteBodyDecodesWithTheReplysCharsetElseUtf8() throws Exception {
        // GBK encodes these characters as bytes that differ from their UTF-8 form, so the first
        // assertion passes only if the named charset is honoured.
        byte[] gbk = "环境过暗".getBytes(Charset.forName("GBK"));
        assertEquals("环境过暗", new ByteBody("text/plain; charset=GBK", gbk).string());
        assertEquals("环境过暗", new ByteBody("application/json", "环境过暗".getBytes("UTF-8")).string());
    }

    @Test
    public void noContentGivesEmptyText() throws Exception {
        Map<String, List<String>> fields = Collections.singletonMap("Content-Type",
                Collections.singletonList("application/json"));
        CallTask<ApiRequest> task = new CallTask<ApiRequest>(null) {
            @Override
            public Response doRequest(ApiRequest request) {
                return Response.newBuilder().code(204).headers(new Headers(fields)).build();
            }
        };
        assertEquals("", task.execute());
    }
}
