/* Stand-in of sfc's (shop floor control) daily plan storage: the H2 tables of the daily plans, their operation rows
 * (with the maintenance order row they serve) and their report rows, made empty at the start of each run. */
package kd.bos.stand.sfc;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DailyPlanTables {
    public static void create() {
        DB.execute(DBRoute.of("scm"), "CREATE TABLE t_sfc_dailyplan_new(fid BIGINT PRIMARY KEY, fbillno VARCHAR(80))");
        DB.execute(DBRoute.of("scm"), "CREATE TABLE t_sfc_dpentry_opr(fid BIGINT, fentryid BIGINT PRIMARY KEY,"
            + " fmroorderentryid BIGINT, forderno VARCHAR(80))");
        DB.execute(DBRoute.of("scm"), "CREATE TABLE t_sfc_dpsubentry_rpt(fentryid BIGINT, fdetailid BIGINT,"
            + " freportbegintime TIMESTAMP, freportendtime TIMESTAMP)");
    }
}
