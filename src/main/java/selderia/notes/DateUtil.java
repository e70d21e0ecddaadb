/*
 * Converts between Calendar and yyyy-MM-dd strings and numbers weekdays Monday=1 to Sunday=7. It
 * also scans forward day by day to list dates that fall on chosen weekdays. Both date generators
 * build on weekdayCn and ymd, so they share the weekday numbering used by the course screen's
 * chips.
 */
package selderia.notes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 日期工具。统一用 yyyy-MM-dd 字符串。 */
public class DateUtil {
    /**
     * Index 0 is blank, so a weekday number from weekdayCn indexes this array directly.
     */
    private static final String[] WEEK_CN = {"", "周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    public static String ymd(Calendar c) {
        // Calendar months are 0-based, hence the +1; fields are zero-padded to 4, 2 and 2 digits.
        return String.format(Locale.CHINA, "%04d-%02d-%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    public static String today() { return ymd(Calendar.getInstance()); }

    /** 从 yyyy-MM-dd 解析 */
    public static Calendar parse(String s) {
        // If splitting fails, c is returned as the current time. If a number fails after clear, c
        // comes back cleared. A parsed date has its time fields cleared, so it sits at midnight.
        Calendar c = Calendar.getInstance();
        try {
            String[] p = s.split("-");
            c.clear();
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        } catch (Exception ignored) {}
        return c;
    }

    public static int weekdayCn(Calendar c) {
        int w = c.get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1 and Saturday as 7. This shifts Monday to 1 and Sunday to 7;
        // for example, Saturday's 7 becomes 6.
        return (w == Calendar.SUNDAY) ? 7 : w - 1;
    }

    public static String weekCn(int weekday) {
        return (weekday >= 1 && weekday <= 7) ? WEEK_CN[weekday] : "";
    }

    /** "MM-dd 周X" */
    public static String mdWeek(String ymd) {
        Calendar c = parse(ymd);
        // substring(5) drops the "yyyy-" prefix, leaving "MM-dd".
        return ymd.substring(5) + " " + weekCn(weekdayCn(c));
    }

    /** 自 startDate 起，按周几顺延 count 节，返回日期列表 */
    public static List<String> generateDates(Calendar startDate, int targetWeekday, int count) {
        List<String> list = new ArrayList<>();
        // Works on a clone so the caller's calendar is not moved.
        Calendar c = (Calendar) startDate.clone();
        int guard = 0;
        // The guard caps the scan at 1000 days, so fewer than count dates can come back; for a
        // single weekday that is at most about 143.
        while (list.size() < count && guard++ < 1000) {
            if (weekdayCn(c) == targetWeekday) list.add(ymd(c));
            c.add(Calendar.DATE, 1);
        }
        return list;
    }

    /** 按「多个周几」从 startDate 起逐日扫描，凑齐 count 节 */
    public static List<String> generateDates(Calendar startDate, java.util.Set<Integer> weekdays, int count) {
        List<String> list = new ArrayList<>();
        if (weekdays == null || weekdays.isEmpty()) return list;
        // The start day itself counts if it matches. For example, weekdays {1,3} with count 3 from
        // a Tuesday yield that Wednesday, the next Monday and the next Wednesday.
        Calendar c = (Calendar) startDate.clone();
        int guard = 0;
        while (list.size() < count && guard++ < 1000) {
            if (weekdays.contains(weekdayCn(c))) list.add(ymd(c));
            c.add(Calendar.DATE, 1);
        }
        return list;
    }

    public static String nowTime() {
        // Builds a new formatter on each call, using the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

    public static String hm(long ms) {
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
    }
}
