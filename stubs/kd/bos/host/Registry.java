/* Stand-in of the Kingdee Cosmic platform (kd.bos): reads the product's registration file (src/main/resources/mpdm-registry.txt):
 * which plug-ins and validators run on which entity and operation, which convert plug-ins belong to which rule, which
 * class serves a bd/mpdm service, which fields a form declares, which variables an operation's metadata sets on its option. */
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Registry {
    public static final String FILE = "mpdm-registry.txt";
    private static List<String[]> lines;

    private Registry() {
    }

    private static synchronized List<String[]> lines() {
        if (lines == null) {
            List<String[]> read = new ArrayList<>();
            try (InputStream in = Registry.class.getClassLoader().getResourceAsStream(FILE)) {
                if (in == null) {
                    throw new IllegalStateException(FILE + " not on the class path");
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        read.add(line.split("\\s+"));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            lines = read;
        }
        return lines;
    }

    /** The classes of that kind (op, validator, list) on the entity and operation key, in order. */
    public static List<String> classes(String kind, String entity, String opKey) {
        List<String> found = new ArrayList<>();
        for (String[] l : lines()) {
            if (l.length >= 4 && l[0].equals(kind) && l[1].equals(entity) && l[2].equals(opKey)) {
                found.add(l[3]);
            }
        }
        return found;
    }

    /** The words of the convert rule's line after "convert": id, source, target, source entry, target entry, plug-ins. */
    public static List<String> convertRule(String ruleId) {
        for (String[] l : lines()) {
            if (l.length >= 6 && l[0].equals("convert") && l[1].equals(ruleId)) {
                return Arrays.asList(l).subList(1, l.length);
            }
        }
        return null;
    }

    public static String service(String cloud, String app, String serviceName) {
        for (String[] l : lines()) {
            if (l.length >= 5 && l[0].equals("service") && l[1].equals(cloud) && l[2].equals(app) && l[3].equals(serviceName)) {
                return l[4];
            }
        }
        return null;
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }

    /** The caption of a field ("entry.field" for an entry's field) of an entity: lines "caption <entity> <field> <text>". */
    public static String caption(String entity, String field) {
        for (String[] l : lines()) {
            if (l.length >= 4 && l[0].equals("caption") && l[1].equals(entity) && l[2].equals(field)) {
                return String.join(" ", Arrays.asList(l).subList(3, l.length));
            }
        }
        return null;
    }

    /** The fields that lines of that kind declare for an entity, each {field, base entity or kind}: lines
     * "basedata <entity> <field> <base entity>" and "field <entity> <field> <kind>". */
    public static List<String[]> declaredFields(String lineKind, String entity) {
        List<String[]> fields = new ArrayList<>();
        for (String[] l : lines()) {
            if (l.length >= 4 && l[0].equals(lineKind) && l[1].equals(entity)) {
                fields.add(new String[] {l[2], l[3]});
            }
        }
        return fields;
    }

    /** The variables an operation's metadata gives its option ("option <entity> <opKey> <name> <value>" lines). */
    public static java.util.Map<String, String> options(String entity, String opKey) {
        java.util.Map<String, String> found = new java.util.LinkedHashMap<>();
        for (String[] l : lines()) {
            if (l.length >= 5 && l[0].equals("option") && l[1].equals(entity) && l[2].equals(opKey)) {
                found.put(l[3], l[4]);
            }
        }
        return found;
    }
}
