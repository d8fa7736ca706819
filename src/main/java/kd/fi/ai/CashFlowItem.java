/*
 * Mutable id and direction pair; direction is free text and null until set.
 */
package kd.fi.ai;

/**
 * 现金流量项目：方向 "o" 为流出
 */
public class CashFlowItem {
    private long id;
    private String direction;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getDirection() { return direction; }
    public void setDirection(String direction) { this.direction = direction; }
}
