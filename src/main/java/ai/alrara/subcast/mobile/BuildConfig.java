package ai.alrara.subcast.mobile;

public final class BuildConfig {
}
