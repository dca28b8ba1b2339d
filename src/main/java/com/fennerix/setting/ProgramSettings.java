/*
 * Holds the settings of one data folder and publishes the latest load as a process-wide instance.
 * load reads settings.properties if it exists. When no install.id is stored, it makes a random one
 * and writes the properties back, so later loads keep the same id. get returns a setting's stored
 * text, or its default when the setting is absent, and converts the text to a Boolean when the
 * default is a Boolean.
 */
package com.fennerix.setting;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Program settings from settings.properties in the data folder; a setting not in the file has
 * its default value. The install id is made on first load and saved to that file.
 */
public class ProgramSettings {
    /**
     * These five are the settings that listDefined returns; each default applies while the file
     * lacks its id.
     */
    public static final Setting<String> UPDATE_TRACK = new Setting<>("update.track", "stable");
    public static final Setting<Boolean> VSCOPE_LOGGING_UPLOAD_LOG_BACKENDEVENT =
            new Setting<>("vscope.logging.upload.log.backendevent", true);
    public static final Setting<Boolean> VSCOPE_LOGGING_UPLOAD_LOG_FRONTENDEVENT =
            new Setting<>("vscope.logging.upload.log.frontendevent", true);
    public static final Setting<Boolean> VSCOPE_LOGGING_UPLOAD_LOG_ERROR =
            new Setting<>("vscope.logging.upload.log.error", true);
    public static final Setting<Boolean> VSCOPE_LOGGING_UPLOAD_LOG_OTHER =
            new Setting<>("vscope.logging.upload.log.other", true);

    private static final String INSTALL_ID = "install.id";
    /**
     * volatile, so a load on one thread is visible to instance() on others; each load replaces the
     * previous one.
     */
    private static volatile ProgramSettings instance;

    private final File dataFolder;
    private final Properties properties = new Properties();

    private ProgramSettings(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /**
     * @return the loaded settings, or null until load has run
     */
    public static ProgramSettings instance() {
        return instance;
    }

    public static ProgramSettings load(File dataFolder) throws IOException {
        ProgramSettings settings = new ProgramSettings(dataFolder);
        File file = new File(dataFolder, "settings.properties");
        // With no file, every setting has its default value.
        if (file.exists()) {
            try (Reader in = new FileReader(file)) {
                settings.properties.load(in);
            }
        }
        // A first load with an empty or missing file gets a new id. The file is then rewritten
        // from the loaded properties, so any comments in it are lost.
        if (settings.properties.getProperty(INSTALL_ID) == null) {
            settings.properties.setProperty(INSTALL_ID, UUID.randomUUID().toString());
            // The result of mkdirs is ignored; if the folder can't be made, FileWriter throws
            // IOException.
            dataFolder.mkdirs();
            try (Writer out = new FileWriter(file)) {
                settings.properties.store(out, null);
            }
        }
        // Published only after a load succeeds; a failed load leaves the previous instance in
        // place.
        instance = settings;
        return settings;
    }

    public static Collection<Setting<?>> listDefined() {
        return List.of(UPDATE_TRACK, VSCOPE_LOGGING_UPLOAD_LOG_BACKENDEVENT,
                VSCOPE_LOGGING_UPLOAD_LOG_FRONTENDEVENT, VSCOPE_LOGGING_UPLOAD_LOG_ERROR,
                VSCOPE_LOGGING_UPLOAD_LOG_OTHER);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Setting<T> setting) {
        String value = properties.getProperty(setting.getId());
        if (value == null) {
            return setting.getDefaultValue();
        }
        // Boolean.valueOf gives true only for "true" in any case, so "yes" becomes false. Any
        // other default type gets the raw text through an unchecked cast.
        return (T) (setting.getDefaultValue() instanceof Boolean ? Boolean.valueOf(value) : value);
    }

    public UUID getInstallId() {
        // load always stores an id, but text edited into something that isn't a UUID throws
        // IllegalArgumentException.
        return UUID.fromString(properties.getProperty(INSTALL_ID));
    }

    public File getDataFolder() {
        return dataFolder;
    }
}
