// Stand-in of the host platform: reads the entity declarations (entities/*.xml on the class path and in
// the folder named by the system property fi.entities.dir) and creates their tables.
package kd.bos.orm.impl;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.VarcharProp;

public class Schema {
    private static volatile Map<String, MainEntityType> types;

    public static MainEntityType get(String name) {
        MainEntityType type = all().get(name);
        if (type == null) {
            throw new IllegalArgumentException("entity not declared: " + name);
        }
        return type;
    }

    public static MainEntityType find(String name) {
        return name == null ? null : all().get(name);
    }

    public static Map<String, MainEntityType> all() {
        if (types == null) {
            synchronized (Schema.class) {
                if (types == null) {
                    types = load();
                }
            }
        }
        return types;
    }

    private static Map<String, MainEntityType> load() {
        Map<String, MainEntityType> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try {
            List<Path> files = new ArrayList<>();
            Enumeration<URL> dirs = Schema.class.getClassLoader().getResources("entities");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    files.addAll(xmlFiles(Paths.get(url.toURI())));
                }
            }
            files.addAll(xmlFiles(Paths.get(System.getProperty("fi.entities.dir", "entities"))));
            for (Path file : files) {
                try (InputStream in = Files.newInputStream(file)) {
                    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                    for (Element e : children(root, "entity")) {
                        readEntity(result, e);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the entity declarations: " + e.getMessage(), e);
        }
        return result;
    }

    private static List<Path> xmlFiles(Path dir) throws java.io.IOException {
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> s = Files.list(dir)) {
            List<Path> list = new ArrayList<>();
            s.filter(p -> p.toString().endsWith(".xml")).sorted().forEach(list::add);
            return list;
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String attr(Element e, String name, String dflt) {
        String v = e.getAttribute(name);
        return v == null || v.isEmpty() ? dflt : v;
    }

    private static void readEntity(Map<String, MainEntityType> result, Element e) {
        String name = e.getAttribute("name");
        MainEntityType type = result.get(name);
        if (type == null) {
            String table = attr(e, "table", "t_" + name);
            type = "true".equals(e.getAttribute("basedata")) ? new BasedataEntityType(name, table) : new MainEntityType(name, table);
            result.put(name, type);
        }
        if (!e.getAttribute("displayname").isEmpty()) {
            type.setDisplayName(e.getAttribute("displayname"));
        }
        if (!e.getAttribute("class").isEmpty()) {
            type.setBeanClass(e.getAttribute("class"));
        }
        if (type instanceof BasedataEntityType && !e.getAttribute("masteridtype").isEmpty()) {
            ((BasedataEntityType) type).setMasteridType(Integer.parseInt(e.getAttribute("masteridtype")));
        }
        readMembers(type, e, type.getAlias());
    }

    private static void readMembers(EntityType type, Element e, String mainTable) {
        for (Element f : children(e, "field")) {
            String name = f.getAttribute("name");
            String kind = attr(f, "type", "text");
            String column = attr(f, "column", "basedata".equals(kind) ? "f" + name + "id" : "f" + name);
            DynamicProperty p;
            if ("basedata".equals(kind)) {
                p = new BasedataProp(name, column, f.getAttribute("ref"));
            } else if ("text".equals(kind)) {
                p = new VarcharProp(name, column);
            } else {
                p = new DynamicProperty(name, column, kind);
            }
            type.addProperty(p);
        }
        for (Element en : children(e, "entry")) {
            String name = en.getAttribute("name");
            IDataEntityProperty old = type.getProperties().get(name);
            EntryType entry;
            if (old instanceof EntryProp) {
                entry = ((EntryProp) old).getItemType();
            } else {
                boolean sub = type instanceof EntryType;
                boolean first = type.getProperties().stream().noneMatch(q -> q instanceof EntryProp);
                String table = attr(en, "table", first ? mainTable + (sub ? "subentry" : "entry") : mainTable + "_" + name);
                entry = sub ? new SubEntryType(name, table) : new EntryType(name, table, "fentryid", "fid");
                entry.setParent(type);
                type.addProperty(new EntryProp(name, entry));
            }
            if (!en.getAttribute("class").isEmpty()) {
                entry.setBeanClass(en.getAttribute("class"));
            }
            readMembers(entry, en, mainTable);
        }
    }

    /** Creates every declared table and column that the database does not have yet. */
    public static void createTables(Connection c) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS fi_id_seq START WITH 100000");
            for (MainEntityType type : all().values()) {
                createTable(st, type, "fid BIGINT PRIMARY KEY");
            }
        }
    }

    private static void createTable(Statement st, EntityType type, String keys) throws SQLException {
        st.execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + keys + ")");
        Map<String, String> columns = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType entry = ((EntryProp) p).getItemType();
                createTable(st, entry, entry.getKeyColumn() + " BIGINT PRIMARY KEY, " + ((EntryType) entry).getParentColumn()
                    + " BIGINT DEFAULT 0, fseq INT DEFAULT 0");
            } else if (!p.getName().equals("id") && !p.getName().equals("seq")) {
                columns.put(p.getAlias(), sqlType(((DynamicProperty) p).getType()));
            }
        }
        for (Map.Entry<String, String> col : columns.entrySet()) {
            st.execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + col.getKey() + " " + col.getValue());
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "long":
            case "basedata":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(28,10) DEFAULT 0";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }
}
