/*
 * Plain data record for one course, holding counters for planned, completed and leave sessions and
 * a schedule kept as a comma-separated weekday string. Helpers parse that string into numbers or
 * display text and format the time range.
 */
package selderia.notes;

import java.util.HashSet;
import java.util.Set;

/**
 * 课程记录。
 */
public class Course {
    public long id;
    /** 关联的云端课表 id */
    public long cloudId;
    /** 课目名（如「数学」） */
    public String name = "";
    /** 计划总节数 */
    public int total;
    /** 已完成节数 */
    public int done;
    /** 请假节数 */
    public int leave;
    /** 上课日（逗号分隔的星期号，1=周一 … 7=周日），如 "1,3,5" */
    public String weekdays = "";
    /** 上课开始时间，如 "09:00" */
    public String tStart = "09:00";
    /** 上课结束时间，如 "11:00" */
    public String tEnd = "11:00";
    /** 备注 */
    public String remark = "";
    public long created;
    /** 学生姓名 */
    public String student = "";
    /** 本机归属的角色（teacher / student） */
    public String ownerRole = "";
    /** 下一节未完成课的序号 */
    public int nextSeq;
    /** 下一节未完成课的上课日 */
    public String nextDate = "";

    public boolean finished() {
        // A course with total 0 counts as finished right away.
        return done >= total;
    }

    /** 课程是否已归档 */
    public boolean archived;

    /** 上课星期号集合（1..7） */
    public Set<Integer> weekdaySet() {
        // HashSet keeps no order, so callers that need sorted weekdays must sort the result.
        Set<Integer> s = new HashSet<>();
        // Parts that fail to parse are skipped, so an empty weekdays string gives an empty set.
        for (String p : weekdays.split(",")) {
            try {
                s.add(Integer.parseInt(p.trim()));
            } catch (Exception ignored) {
            }
        }
        return s;
    }

    /** "周一·周三·周五" 展示 */
    public String weekdaysCn() {
        StringBuilder sb = new StringBuilder();
        for (String p : weekdays.split(",")) {
            try {
                if (sb.length() > 0) sb.append("·");
                sb.append(DateUtil.weekCn(Integer.parseInt(p.trim())));
            } catch (Exception ignored) {
            }
        }
        return sb.toString();
    }

    public String timeRange() {
        // Example: "09:00 ~ 11:00" with the default times.
        return tStart + " ~ " + tEnd;
    }
}
