/* Stand-in for ActiveAndroid's com.activeandroid.Configuration: database name, version and model classes. */
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A builder fills one instance with the context, database name, version (default 1) and model
 * classes for ActiveAndroid.initialize.
 */
public final class Configuration {
    Context context;
    String name;
    int version = 1;
    final List<Class<? extends Model>> models = new ArrayList<>();

    private Configuration() {
    }

    public static class Builder {
        private final Configuration config = new Configuration();

        public Builder(Context context) {
            config.context = context;
        }

        public Builder addModelClass(Class<? extends Model> type) {
            config.models.add(type);
            return this;
        }

        public Builder setDatabaseName(String name) {
            config.name = name;
            return this;
        }

        public Builder setDatabaseVersion(int version) {
            config.version = version;
            return this;
        }

        public Configuration create() {
            return config;
        }
    }
}
