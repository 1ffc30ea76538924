// Stand-in for the platform's delete service: removes the matching rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        synchronized (BusinessDataServiceHelper.STORE) {
            int deleted = 0;
            for (DynamicObject row : BusinessDataServiceHelper.find(entity, filters)) {
                BusinessDataServiceHelper.rows(entity).remove(row.getLong("id"));
                deleted++;
            }
            return deleted;
        }
    }
}
