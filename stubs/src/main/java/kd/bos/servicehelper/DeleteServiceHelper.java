// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.servicehelper;

/**
 * Deletes rows from the host's data by id, given as numbers or as text.
 */
public class DeleteServiceHelper {

    public static void delete(String entityName, Object[] pkArray) {
        for (Object pk : pkArray) {
            BusinessDataServiceHelper.table(entityName).remove(BusinessDataServiceHelper.toId(pk));
        }
    }
}
