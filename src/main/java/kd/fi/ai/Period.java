/*
 * Holds one accounting period's id, name and date range, set once in the constructor and exposed
 * through getters only. The Date objects are kept as passed in.
 */
package kd.fi.ai;

import java.util.Date;

/**
 * 会计期间（bd_period）
 */
public class Period {
    private long id;
    private String name;
    private Date begindate;
    private Date enddate;

    public Period(long id, String name, Date begindate, Date enddate) {
        this.id = id;
        this.name = name;
        this.begindate = begindate;
        this.enddate = enddate;
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public Date getBegindate() { return begindate; }
    public Date getEnddate() { return enddate; }
}
