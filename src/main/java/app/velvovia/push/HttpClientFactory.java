package app.velvovia.push;

import Y2.Lambda;

import X2.Function0;

import java.util.concurrent.TimeUnit;

import p3.OkHttpClient;

import q3.Util;

/**
 * По одному клиенту на всё приложение:
 * подключения переиспользуются, а не открываются на каждый тап.
 */
final class HttpClientFactory extends Lambda implements Function0<OkHttpClient> {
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
        builder.v = Util.checkDuration("timeout", 8L, unit);
        builder.w = Util.checkDuration("timeout", 8L, unit);
        builder.x = Util.checkDuration("timeout", 8L, unit);
        return new OkHttpClient(builder);
    }
}
