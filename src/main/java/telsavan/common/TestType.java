/*
 * Holds, for each kind of measurement test, the database name, the value column and the SQL
 * fragments used to select and classify its runs. Each constant passes six strings to the
 * constructor, which stores them in public fields. Filter fragments begin with "and" so they can
 * be appended to an existing condition. Stop-kind fragments are CASE expressions that label a run
 * TOO_SHORT or NO_DATA, or else defer to stopreason_to_stopkind. Constants without real queries
 * carry marker strings or SQL comments in place of names and expressions.
 */
package telsavan.common;

public enum TestType {


	/**
	 * Keeps DNS runs that stopped on CLOSE or MAXTIME with run_time of at least 2000. The CASE
	 * labels a run TOO_SHORT below 2000, and NO_DATA when the raw_none array has no upper bound or
	 * a bound of 0.
	 */
	DNS_PING_TEST("dns",
			"dns_rtt_avg",
			" and stop_reason in ('CLOSE','MAXTIME')  and run_time>= 2000 ",
			null,
			null,
			"CASE WHEN stop_reason IN ('MAXTIME','STOP','CLOSE','CLOSED') AND run_time<2000 THEN 'TOO_SHORT' WHEN stop_reason IN ('MAXTIME','STOP','CLOSE','CLOSED') AND  (array_upper(raw_none,1) IS NULL OR array_upper(raw_none,1)=0 ) THEN 'NO_DATA' ELSE stopreason_to_stopkind(stop_reason) END"),
	/**
	 * Throughput tests use a threshold of 4000 and also accept MAXSIZE. Unlike DNS, this filter
	 * has no leading space, so the text it is appended to must end in whitespace. NO_DATA is
	 * chosen when all_mbps is null or 0; for example, a MAXSIZE run with run_time 5000 and
	 * all_mbps 0 is labelled NO_DATA.
	 */
	HTTP_DOWNLOAD_TEST("httpdownload", "all_mbps",
			"and stop_reason in ('MAXSIZE','MAXTIME')  and run_time>= 4000 and all_mbps>=0 and all_mbps is not null ",
            null,
            null,
            "CASE WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND run_time<4000 THEN 'TOO_SHORT' WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND  (all_mbps IS NULL OR all_mbps=0 )THEN 'NO_DATA' ELSE stopreason_to_stopkind(stop_reason) END"),
	HTTP_UPLOAD_TEST("httpupload", "all_mbps",
			"and stop_reason in ('MAXSIZE','MAXTIME')  and run_time>= 4000 and all_mbps>=0 and all_mbps is not null ",
            null,
            null,
            "CASE WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND run_time<4000 THEN 'TOO_SHORT' WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND  (all_mbps IS NULL OR all_mbps=0 )THEN 'NO_DATA' ELSE stopreason_to_stopkind(stop_reason) END"),
	/**
	 * The marker tests share an empty filter, and their stop-kind text is an SQL line comment
	 * rather than an expression.
	 */
	COVERAGE("signal_dbm", "dbm", "" ,
            null,
            null, "-- no stop kind--"),
	NOISE("--NOISE--", "--NOISE--", "",
            null,
            null, "-- no stop kind--"),
	ECIO("--ECIO--", "--ECIO--", "",
            null,
            null, "-- no stop kind--"),
	/**
	 * HTTP ping adds stricter checks: no timeouts, a positive average round trip, and at least one
	 * planned and one sent probe. NO_DATA depends on http_received being null or 0.
	 */
	HTTP_PING_TEST("httpping", "http_rtt_avg",
			" and stop_reason in ('CLOSE','MAXTIME') and run_time >= 2000 and http_timeout_pct = 0 and http_rtt_avg > 0 and ping_sends_planned > 0 and http_sent > 0 ",
            null,
            null,
            "CASE WHEN stop_reason IN ('MAXTIME','STOP','CLOSE','CLOSED') AND run_time<2000 THEN 'TOO_SHORT' WHEN stop_reason IN ('MAXTIME','STOP','CLOSE','CLOSED') AND  (http_received IS NULL OR http_received=0 ) THEN 'NO_DATA' ELSE stopreason_to_stopkind(stop_reason) END"),
	/**
	 * ICMP ping requires planned and sent pings above 0, and bases NO_DATA on ping_received.
	 */
	ICMP_PING_TEST("ping", "ping_rtt_avg",
			" and stop_reason in ('CLOSE','MAXTIME') and run_time>= 2000 and ping_sends_planned > 0 and ping_sent > 0 ",
            null,
            null,
            "CASE WHEN stop_reason IN ('MAXTIME','STOP','CLOSE','CLOSED') AND run_time<2000 THEN 'TOO_SHORT' WHEN stop_reason IN ('MAXTIME','STOP','CLOSE','CLOSED') AND (ping_received IS NULL OR ping_received=0 ) THEN 'NO_DATA' ELSE stopreason_to_stopkind(stop_reason) END"),
	FTP_DOWNLOAD_TEST("ftpdownload", "all_mbps",
			"and stop_reason in ('MAXSIZE','MAXTIME')  and run_time>= 4000 and all_mbps>=0 and all_mbps is not null ",
            null,
            null,
            "CASE WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND run_time<4000 THEN 'TOO_SHORT' WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND  (all_mbps IS NULL OR all_mbps=0 )THEN 'NO_DATA' ELSE stopreason_to_stopkind(stop_reason) END"),
	FTP_UPLOAD_TEST("ftpupload", "all_mbps",
			"and stop_reason in ('MAXSIZE','MAXTIME')  and run_time>= 4000 and all_mbps>=0 and all_mbps is not null ",
            null,
            null,
            "CASE WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND run_time<4000 THEN 'TOO_SHORT' WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND  (all_mbps IS NULL OR all_mbps=0 )THEN 'NO_DATA' ELSE stopreason_to_stopkind(stop_reason) END"),
	/**
	 * The downtime and uptime tests read run_time as their value but keep the throughput filter
	 * and CASE, so they still test all_mbps.
	 */
	HTTP_DOWNTIME_TEST("httpdowntime", "run_time",
			"and stop_reason in ('MAXSIZE','MAXTIME')  and run_time>= 4000 and all_mbps>=0 and all_mbps is not null ",
            null,
            null,
            "CASE WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND run_time<4000 THEN 'TOO_SHORT' WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND  (all_mbps IS NULL OR all_mbps=0 )THEN 'NO_DATA' ELSE stopreason_to_stopkind(stop_reason) END"),
	HTTP_UPTIME_TEST("httpuptime", "run_time",
			"and stop_reason in ('MAXSIZE','MAXTIME')  and run_time>= 4000 and all_mbps>=0 and all_mbps is not null ",
            null,
            null,
            "CASE WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND run_time<4000 THEN 'TOO_SHORT' WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND  (all_mbps IS NULL OR all_mbps=0 )THEN 'NO_DATA' ELSE stopreason_to_stopkind(stop_reason) END"),
	FTP_DOWNTIME_TEST("ftpdowntime", "run_time",
			"and stop_reason in ('MAXSIZE','MAXTIME')  and run_time>= 4000 and all_mbps>=0 and all_mbps is not null ",
            null,
            null,
            "CASE WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND run_time<4000 THEN 'TOO_SHORT' WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND  (all_mbps IS NULL OR all_mbps=0 )THEN 'NO_DATA' ELSE stopreason_to_stopkind(stop_reason) END"),
	FTP_UPTIME_TEST("ftpuptime", "run_time",
			"and stop_reason in ('MAXSIZE','MAXTIME')  and run_time>= 4000 and all_mbps>=0 and all_mbps is not null ",
            null,
            null,
            "CASE WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND run_time<4000 THEN 'TOO_SHORT' WHEN stop_reason IN ('MAXTIME','MAXSIZE','STOP','CLOSE','CLOSED') AND  (all_mbps IS NULL OR all_mbps=0 )THEN 'NO_DATA' ELSE stopreason_to_stopkind(stop_reason) END"),
	/**
	 * Web items keep only CLOSE runs of at least 100. Both extra fragments start with a comma so
	 * they can be appended to a column list; the second adds a text type, as in a column
	 * definition. NO_DATA is chosen when the files_downloaded array is empty.
	 */
	WEB_NAVIGATION_ITEM("webnavigationitem", "run_time",
			" and stop_reason in ('CLOSE') and run_time>= 100 ",
			 ",perf_server",
			 ",perf_server text",
			 "CASE WHEN stop_reason IN ('MAXTIME','STOP','CLOSE','CLOSED') AND run_time<100 THEN 'TOO_SHORT' WHEN stop_reason IN ('MAXTIME','STOP','CLOSE','CLOSED') AND  (array_upper(files_downloaded,1) IS NULL OR array_upper(files_downloaded,1)=0 ) THEN 'NO_DATA' ELSE stopreason_to_stopkind(stop_reason) END"),
	WEB_NAVIGATION("webnavigation", "--TODO--", "TODO",
			null,
            null, "-- TODO --"),
	WEB_DOWNLOAD_TIME("webdowntime", "run_time",
			" and stop_reason in ('CLOSE') and run_time>= 100 ",
            ",perf_server",
            ",perf_server text",
            "CASE WHEN stop_reason IN ('MAXTIME','STOP','CLOSE','CLOSED') AND run_time<100 THEN 'TOO_SHORT' WHEN stop_reason IN ('MAXTIME','STOP','CLOSE','CLOSED') AND  (array_upper(files_downloaded,1) IS NULL OR array_upper(files_downloaded,1)=0 ) THEN 'NO_DATA' ELSE stopreason_to_stopkind(stop_reason) END"),
	USAGE("/* TIMESPENT */", "/* TIMESPENT */", "",
            null,
            null, "-- TODO --"),
	
	/**
	 * NONE, BATTERY and INVENTORY share the same dbName and valueColumn, so a lookup by either
	 * field cannot tell them apart.
	 */
	NONE("!NONE!", "!NONE!", "",
            null,
            null, "-- TODO --"),
	BATTERY("!NONE!", "!NONE!", "",
            null,null, "-- TODO --"),
	INVENTORY("!NONE!", "!NONE!", "",
            null,null, "-- TODO --"),
	/**
	 * WIFI uses its own marker string, not COVERAGE's signal_dbm name.
	 */
	WIFI("--COVERAGE--", "--COVERAGE--", "",
            null,
			null, "-- no stop kind--"),
	/**
	 * Calls read a duration column and apply no extra filter.
	 */
	CALL("call", "duration", "",
            null, null, "-- no stop kind--"),
	BOUNDARY("boundary", "boundary", "",
            null, null, "-- no stop kind--"),
	
	;

	/**
	 * The fields are public and not final, and an enum constant is a single shared instance, so a
	 * write here changes the value for every user of that constant.
	 */
	public String dbName;
	public String valueColumn;
	public String filterSql;
    /**
     * extraFilterSql and extraColumns are non-null only for WEB_NAVIGATION_ITEM and
     * WEB_DOWNLOAD_TIME; every other constant passes null for both.
     */
    public String extraFilterSql;
    public String extraColumns;
    public String stopKindSql;



    /**
     * The arguments are stored as given, with no null or syntax checks; extraFilterSql comes
     * before extraColumns in the argument order.
     */
    TestType(String dbName, String valueColumn, String filterSql,
             String extraFilterSql,
             String extraColumns,
             String stopKindSql) {
		this.dbName = dbName;
		this.valueColumn = valueColumn;
		this.filterSql = filterSql;
        this.extraFilterSql = extraFilterSql;
        this.extraColumns = extraColumns;
        this.stopKindSql = stopKindSql;
	}

}
