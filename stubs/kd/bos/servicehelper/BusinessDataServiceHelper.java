// Stand-in for the platform's data service: one in-memory store, rows per entity name, shared by the service helpers.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** Rows per entity name, by id. */
    public static final Map<String, Map<Long, DynamicObject>> STORE = new ConcurrentHashMap<>();

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    /** Copies of the rows of the entity that every filter holds for. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        synchronized (STORE) {
            for (DynamicObject row : rows(entity).values()) {
                if (filters == null || Arrays.stream(filters).allMatch(f -> f.test(row))) {
                    rows.add(row.copy());
                }
            }
        }
        return rows;
    }

    public static Map<Long, DynamicObject> rows(String entity) {
        return STORE.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    /**
     * The fields argument is ignored in this stub, so whole rows come back; the platform's load
     * reads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return find(entity, new QFilter[] { new QFilter("id", "=", pk) }).stream().findFirst().orElse(null);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return find(entity, filters).stream().findFirst().orElse(null);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, fields, filters);
    }
}
