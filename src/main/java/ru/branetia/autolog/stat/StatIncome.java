/*
 * Plain data holder for one month of income statistics. StatIncomesActivity creates it with the
 * no-argument constructor, fills it from one grouped SQL row through the setters, and
 * StatIncomesAdapter reads it to draw one list row.
 */
package ru.branetia.autolog.stat;

public class StatIncome {
    /**
     * Not set by the argument constructor, so it stays 0 unless setId is called.
     */
    private int id;
    /**
     * Month and year are kept as text exactly as the query cuts them from the begin date, for
     * example "05" and "2020".
     */
    private String m_income;
    private String y_income;
    private String d_begin;
    private String d_end;
    private int s_cost;
    private int cnt_income;
    private int probeg;
    /**
     * Seconds summed over the month's incomes, held as long to match the cursor's getLong.
     */
    private long time_elapsed;

    // probeg_begin and probeg_end are accepted but not stored
    public StatIncome(
        String m_income,
        String y_income,
        String d_begin,
        String d_end,
        Integer s_cost,
        Integer cnt_income,
        Integer probeg,
        Integer probeg_begin,
        Integer probeg_end,
        Long time_elapsed
    ){
        // Each Integer and Long argument is unboxed on assignment, so passing null for any of them
        // throws NullPointerException; id is left at 0.
        this.m_income = m_income;
        this.y_income = y_income;
        this.d_begin = d_begin;
        this.d_end = d_end;
        this.s_cost = s_cost;
        this.cnt_income = cnt_income;
        this.probeg = probeg;
        this.time_elapsed = time_elapsed;
    }

    /**
     * StatIncomesActivity uses this constructor and then fills the fields one by one from the
     * cursor; d_begin and d_end are not filled there and stay null.
     */
    public StatIncome(){}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getM_income() {
        return m_income;
    }

    public void setM_income(String m_income) {
        this.m_income = m_income;
    }

    public String getY_income() {
        return y_income;
    }

    public void setY_income(String y_income) {
        this.y_income = y_income;
    }

    public String getD_begin() {
        return d_begin;
    }

    public void setD_begin(String d_begin) {
        this.d_begin = d_begin;
    }

    public String getD_end() {
        return d_end;
    }

    public void setD_end(String d_end) {
        this.d_end = d_end;
    }

    public int getS_cost() {
        return s_cost;
    }

    public void setS_cost(int s_cost) {
        this.s_cost = s_cost;
    }

    public int getCnt_income() {
        return cnt_income;
    }

    public void setCnt_income(int cnt_income) {
        this.cnt_income = cnt_income;
    }

    public int getProbeg() {
        return probeg;
    }

    public void setProbeg(int probeg) {
        this.probeg = probeg;
    }

    public long getTime_elapsed() {
        return time_elapsed;
    }

    public void setTime_elapsed(long time_elapsed) {
        this.time_elapsed = time_elapsed;
    }

}
