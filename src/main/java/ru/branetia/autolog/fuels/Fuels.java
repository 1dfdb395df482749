/*
 * Holds one fuel record for the fuel list. Every value except id and photo_count is kept as a
 * String, already formatted for display by the list query in FuelsActivity.
 * FuelsActivity.cursorToFuels builds instances with the no-argument constructor plus setters. The
 * full constructor sets the same fields except id.
 */
package ru.branetia.autolog.fuels;

public class Fuels {
    /**
     * Set only through setId. The full constructor leaves it at 0.
     */
    private int id;
    /**
     * The list query fills this with the brand name and the station name joined by a single space.
     */
    private String azs;
    private String d_fuel;
    private String t_fuel;
    private String v_fuel;
    private String price;
    private String cost;
    /**
     * The list query stores "*" when level_fuel is 1 and an empty string otherwise.
     */
    private String is_fulltank;
    private String probeg;
    private String consum_fact;
    private String consum_comp;
    /**
     * cursorToFuels does not set speed, bonus or account, so for list items these three stay null.
     */
    private String speed;
    private String bonus;
    private String account;
    /**
     * The list query leaves this empty for the car row with _id 1.
     */
    private String car;
    private int photo_count;

    /**
     * photo_count is an Integer that is unboxed into an int field, so passing null throws
     * NullPointerException.
     */
    public Fuels(String azs, String d_fuel,String t_fuel, String v_fuel, String is_fulltank, String price, String cost, String probeg, String consum_fact, String consum_comp, String speed, String bonus, String account, String car,Integer photo_count) {
        this.azs=azs;
        this.d_fuel=d_fuel;
        this.t_fuel=t_fuel;
        this.v_fuel=v_fuel;
        this.is_fulltank=is_fulltank;
        this.price=price;
        this.cost=cost;
        this.probeg=probeg;
        this.consum_fact=consum_fact;
        this.consum_comp=consum_comp;
        this.speed=speed;
        this.bonus=bonus;
        this.account=account;
        this.car=car;
        this.photo_count=photo_count;
    }
    /**
     * Used by cursorToFuels, which then fills most fields through setters.
     */
    public Fuels(){
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAzs() {
        return azs;
    }

    public void setAzs(String azs) {
        this.azs = azs;
    }

    public String getD_fuel() {
        return d_fuel;
    }

    public void setD_fuel(String d_fuel) {
        this.d_fuel = d_fuel;
    }

    public String getT_fuel() {
        return t_fuel;
    }

    public void setT_fuel(String t_fuel) {
        this.t_fuel = t_fuel;
    }

    public String getV_fuel() {
        return v_fuel;
    }

    public void setV_fuel(String v_fuel) {
        this.v_fuel = v_fuel;
    }

    public String getIs_fulltank() {
        return is_fulltank;
    }

    public void setIs_fulltank(String is_fulltank) {
        this.is_fulltank = is_fulltank;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getProbeg() {
        return probeg;
    }

    public void setProbeg(String probeg) {
        this.probeg = probeg;
    }

    public String getConsum_fact() {
        return consum_fact;
    }

    public void setConsum_fact(String consum_fact) {
        this.consum_fact = consum_fact;
    }

    public String getConsum_comp() {
        return consum_comp;
    }

    public void setConsum_comp(String consum_comp) {
        this.consum_comp = consum_comp;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getBonus() {
        return bonus;
    }

    public void setBonus(String bonus) {
        this.bonus = bonus;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCar() {
        return car;
    }

    public void setCar(String car) {
        this.car = car;
    }

    public int getPhoto_count() {
        return photo_count;
    }

    public void setPhoto_count(int photo_count) {
        this.photo_count = photo_count;
    }
}
