package cn.soldalix.groups.logic.transport.http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import cn.soldalix.groups.utils.ByteCountListener;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * The one OkHttp client of the app (connection pool, timeouts); every server call and file
 * transfer is made through it or a client derived from it.
 */
public class OkHttpUtil {

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Wraps a request body and reports the bytes written to a {@link ByteCountListener} as
     * (bytes written so far, bytes in this chunk, total length).
     */
    public static class ProgressiveRequestBody extends RequestBody {

        private final RequestBody body;

        private final ByteCountListener listener;

        public ProgressiveRequestBody(RequestBody body, ByteCountListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            Sink counting = new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    if (listener != null) {
                        listener.onCountChanged(written, (int) byteCount, total);
                    }
                }
            };
            BufferedSink buffered = Okio.buffer(counting);
            body.writeTo(buffered);
            buffered.flush();
        }
    }
}
