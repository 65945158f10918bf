package kd.bos.db;

/**
 * Stand-in for the platform's database route ("fi", "sys", ...). Here every route reaches the one
 * database that DB connects to.
 */
public class DBRoute {
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
