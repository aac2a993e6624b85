// Stand-in for the help desk's resource bundle: English texts from helpdesk-resources.properties on
// the classpath (src/main/resources), MessageFormat placeholders; an unknown key answers itself.
package com.adventnet.servicedesk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class SDResourceBundle {

    private static final Properties TEXTS = load();

    /**
     * The request's user reads the one English bundle.
     */
    public SDResourceBundle(HttpServletRequest request) {
    }

    /**
     * The user reads the one English bundle.
     */
    public SDResourceBundle(Long userId) {
    }

    public String getString(String key) {
        return TEXTS.getProperty(key, key);
    }

    public String getString(String key, Object[] arguments) {
        return MessageFormat.format(getString(key), arguments);
    }

    private static Properties load() {
        Properties texts = new Properties();
        try (InputStream in = SDResourceBundle.class.getResourceAsStream("/helpdesk-resources.properties")) {
            texts.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return texts;
    }
}
