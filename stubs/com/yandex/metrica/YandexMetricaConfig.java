/*
 * Stand-in for the AppMetrica analytics library's configuration (com.yandex.metrica.YandexMetricaConfig);
 * not the real library. It only keeps the API key given to the builder; nothing reads it.
 */
package com.yandex.metrica;

public final class YandexMetricaConfig {

    private final String apiKey;

    private YandexMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static final class Builder {

        private final String apiKey;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(apiKey);
        }
    }
}
