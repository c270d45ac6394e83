package app.velvovia.launcher;

public final class BuildConfig {
}
