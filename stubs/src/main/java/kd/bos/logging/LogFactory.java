// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
