// Stand-in for the platform's save service: stores a copy of each row in the in-memory store, by id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] rows) {
        synchronized (BusinessDataServiceHelper.STORE) {
            for (DynamicObject row : rows) {
                if (row.getLong("id") == 0L) {
                    row.set("id", DBServiceHelper.genGlobalLongId());
                }
                BusinessDataServiceHelper.rows(row.getEntityName()).put(row.getLong("id"), row.copy());
            }
        }
        return rows;
    }
}
