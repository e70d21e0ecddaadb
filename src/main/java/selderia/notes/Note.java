package selderia.notes;

/** 便签: 一个便签可同时带标题+文字+金额(可选) */
public class Note {
    public long id;
    public String title = "";
    public String content = "";
    /**
     * Any value of 0 or below is treated as no amount when saving.
     */
    public double amount;   // 0 = 不带金额
    /**
     * Saved as 0 when there is no amount.
     */
    public int io;          // 1收入 2支出(amount>0 时有效)
    public boolean pinned;  // 置顶
    public boolean done;    // 已完成（划线）
    public long created;
    public long updated;
}
