/*
 * Plain data holder for one statistics row. The eleven-argument constructor fills every field
 * except id, and the empty constructor leaves all fields unset. Every field has a getter and
 * setter with no checks or derived values.
 */
package ru.branetia.autolog.stat;

public class StatFuels {
    private int id;
    private String m_fuel;
    private String y_fuel;
    private String t_fuel;
    /**
     * The Float fields can hold null, unlike the int fields, which default to 0.
     */
    private Float s_fuel;
    private Float s_cost;
    private Float avg_price;
    private Float sum_consum_fact;
    private Float cnt_fulltank;
    private int cnt_fuel;
    private int min_probeg, max_probeg;

    /**
     * Argument order differs from field order. cntFuel, minProbeg and maxProbeg arrive as Integer
     * and are unboxed into int fields, so passing null throws NullPointerException.
     */
    public StatFuels(String m_fuel, String y_fuel, String t_fuel, Float s_fuel, Float s_cost, Integer cntFuel, Float avg_price, Integer minProbeg, Integer maxProbeg, Float sum_consum_fact, Float cnt_fulltank ) {
        this.m_fuel = m_fuel;
        this.y_fuel = y_fuel;
        this.t_fuel = t_fuel;
        this.s_fuel = s_fuel;
        this.s_cost = s_cost;
        this.cnt_fuel = cntFuel;
        this.avg_price = avg_price;
        this.min_probeg = minProbeg;
        this.max_probeg = maxProbeg;
        this.sum_consum_fact = sum_consum_fact;
        this.cnt_fulltank = cnt_fulltank;
    }

    /**
     * Leaves String and Float fields null and int fields 0; values must then be set through the
     * setters.
     */
    public StatFuels() {
    }

    public int getId() {
        return id;
    }

    /**
     * id is set only here, never by either constructor.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getM_fuel() {
        return m_fuel;
    }

    public String getY_fuel() {
        return y_fuel;
    }

    public void setY_fuel(String y_fuel) {
        this.y_fuel = y_fuel;
    }


    public void setM_fuel(String m_fuel) {
        this.m_fuel = m_fuel;
    }

    public String getT_fuel() {
        return t_fuel;
    }

    public void setT_fuel(String t_fuel) {
        this.t_fuel = t_fuel;
    }

    public Float getS_fuel() {
        return s_fuel;
    }

    public void setS_fuel(Float s_fuel) {
        this.s_fuel = s_fuel;
    }

    public Float getS_cost() {
        return s_cost;
    }

    public void setS_cost(Float s_cost) {
        this.s_cost = s_cost;
    }

    public Float getAvg_price() {
        return avg_price;
    }

    public void setAvg_price(Float avg_price) {
        this.avg_price = avg_price;
    }

    public Float getSum_consum_fact() {
        return sum_consum_fact;
    }

    public void setSum_consum_fact(Float sum_consum_fact) {
        this.sum_consum_fact = sum_consum_fact;
    }

    public Float getCnt_fulltank() {
        return cnt_fulltank;
    }

    public void setCnt_fulltank(Float cnt_fulltank) {
        this.cnt_fulltank = cnt_fulltank;
    }

    public int getCnt_fuel() {
        return cnt_fuel;
    }

    public void setCnt_fuel(int cnt_fuel) {
        this.cnt_fuel = cnt_fuel;
    }

    public int getMin_probeg() {
        return min_probeg;
    }

    public void setMin_probeg(int min_probeg) {
        this.min_probeg = min_probeg;
    }

    public int getMax_probeg() {
        return max_probeg;
    }

    public void setMax_probeg(int max_probeg) {
        this.max_probeg = max_probeg;
    }
}
