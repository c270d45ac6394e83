package app.velvovia.push;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * По одному клиенту на всё приложение:
 * подключения переиспользуются, а не открываются на каждый тап.
 */
final class HttpClientFactory extends Lambda<OkHttpClient> implements Function0<OkHttpClient> {
    /**
     * A single instance is passed to the lazy holder, so invoke normally runs once per process.
     */
    public static final HttpClientFactory INSTANCE = new HttpClientFactory();

    public HttpClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // Три таймаута клиента, по 8 секунд каждый.
        builder.connectTimeout(8L, unit);
        builder.readTimeout(8L, unit);
        builder.writeTimeout(8L, unit);
        return builder.build();
    }
}
