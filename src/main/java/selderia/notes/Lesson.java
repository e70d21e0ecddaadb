/*
 * Plain record for one scheduled lesson of a course, whose status holds PENDING, DONE or LEAVE.
 */
package selderia.notes;

public class Lesson {
    public static final int PENDING = 0, DONE = 1, LEAVE = 2;
    public long id;
    public long cloudId;
    public long cid;
    public int seq;             // 第几节
    public String date = "";    // yyyy-MM-dd
    public String tStart = "", tEnd = "";
    public int status;          // 0待上 1已上 2请假
    public String remark = "";
    public int tSync;
}
