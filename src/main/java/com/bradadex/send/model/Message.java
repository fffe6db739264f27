/*
 * Pairs a string payload with an Integer priority and orders messages by that priority ascending,
 * so a sorted list or a PriorityQueue yields the lowest value first.
 */
package com.bradadex.send.model;

public class Message implements Comparable<Message>{

    private String param;
    private Integer priority;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(Message o) {
        // Both priorities must be non-null, since comparing unboxes them; e.g. priority 3 against
        // 5 gives -1, and equal values give 0.
        return this.priority>o.getPriority()?1:this.priority<o.getPriority()?-1:0;
    }
}
