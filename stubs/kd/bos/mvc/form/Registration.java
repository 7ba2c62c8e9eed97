// Stand-in for the platform's form and operation registry: reads the module's registration.properties
// (form.<formId>=<plug-in classes>, op.<operationKey>=<operation class>) and the stand-in's form metadata
// formmeta.properties (<formId>.<controlKey>=<control class>[:<referenced entity>]).
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class Registration {
    private static Properties registration;
    private static Properties formMeta;

    private Registration() {
    }

    private static synchronized Properties registration() {
        if (registration == null) {
            registration = load("registration.properties");
        }
        return registration;
    }

    private static synchronized Properties formMeta() {
        if (formMeta == null) {
            formMeta = load("formmeta.properties");
        }
        return formMeta;
    }

    private static Properties load(String name) {
        // keeps the declaration order, so that a form's controls (list columns) come in the order declared
        Properties p = new Properties() {
            private final Set<String> order = new LinkedHashSet<>();

            @Override
            public synchronized Object put(Object key, Object value) {
                order.add((String) key);
                return super.put(key, value);
            }

            @Override
            public Set<String> stringPropertyNames() {
                return order;
            }
        };
        try {
            Enumeration<URL> urls = Registration.class.getClassLoader().getResources(name);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    /** The plug-in classes registered for a form, in order; empty when the form has none. */
    public static List<String> getFormPlugins(String formId) {
        String value = registration().getProperty("form." + formId);
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> plugins = new ArrayList<>();
        for (String s : value.split(",")) {
            if (!s.trim().isEmpty()) {
                plugins.add(s.trim());
            }
        }
        return plugins;
    }

    /** The operation class registered for an operation key, or null. */
    public static String getOperation(String operationKey) {
        String value = registration().getProperty("op." + operationKey);
        return value == null ? null : value.trim();
    }

    /** The controls a form declares: control key -> "control class[:referenced entity]". */
    public static Map<String, String> getControls(String formId) {
        Map<String, String> controls = new LinkedHashMap<>();
        String prefix = formId + ".";
        for (String name : formMeta().stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                controls.put(name.substring(prefix.length()), formMeta().getProperty(name).trim());
            }
        }
        return controls;
    }
}
