/*
 * Plain data holder for one oil operation record of a car: ids, names, dates, mileage readings,
 * month values, levels and oil details, each reached through a getter and setter pair. It is
 * filled either all at once through the argument constructor or field by field after the empty
 * constructor. Numeric fields are stored as primitives while several accessors use wrapper types,
 * so values are boxed on the way out and unboxed on the way in.
 */
package ru.branetia.autolog.stat;

public class StatOils {

    /**
     * Not set by either constructor; only setId fills it.
     */
    private int id;
    private int id_car;
    private int id_contractor;
    private String car;
    private String d_operation;
    private String d_prev;
    private String operation;
    /**
     * Stored as a primitive, so getV_add boxes it and never returns null, while setV_add unboxes
     * and throws NullPointerException on a null argument; the level fields and the Integer mileage
     * accessors behave the same way.
     */
    private float v_add;
    private int probeg;
    private int probeg_begin;
    private int probeg_end;
    /**
     * Month values are kept as text, unlike the numeric readings above them.
     */
    private String month_delta;
    private String month_next;
    private String month_prev;
    private float level_begin;
    private float level_end;
    private String contractor;
    private String oil_name;
    private String oil_code;
    private int num_operation;

    /**
     * Every Integer and Float argument is unboxed on assignment, so a null for any of them throws
     * NullPointerException; id is left at 0.
     */
    public StatOils(
        Integer id_car,
        Integer id_contractor,
        String d_operation,
        String d_prev,
        String operation,
        Float v_add,
        Integer probeg,
        Integer probeg_begin,
        Integer probeg_end,
        String month_delta,
        String month_next,
        String month_prev,
        Float level_begin,
        Float level_end,
        String oil_name,
        String oil_code,
        Integer num_operation
    ){
        this.id_car = id_car;
        this.id_contractor = id_contractor;
        // car and contractor have no matching parameters, so after this constructor both stay null
        // until setCar and setContractor are called.
        this.car = car;
        this.d_operation = d_operation;
        this.d_prev = d_prev;
        this.operation = operation;
        this.v_add = v_add;
        this.probeg = probeg;
        this.probeg_begin = probeg_begin;
        this.probeg_end = probeg_end;
        this.month_delta = month_delta;
        this.month_next = month_next;
        this.month_prev = month_prev;
        this.level_begin = level_begin;
        this.level_end = level_end;
        this.contractor = contractor;
        this.oil_name = oil_name;
        this.oil_code = oil_code;
        this.num_operation = num_operation;
    }

    /**
     * Leaves the numbers at 0 and the strings null until the setters run.
     */
    public StatOils(){}

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId_car() {
        return id_car;
    }

    public void setId_car(int id_car) {
        this.id_car = id_car;
    }

    public int getId_contractor() {
        return id_contractor;
    }

    public void setId_contractor(int id_contractor) {
        this.id_contractor = id_contractor;
    }

    public String getCar() {
        return car;
    }

    public void setCar(String car) {
        this.car = car;
    }

    public String getD_operation() {
        return d_operation;
    }

    public void setD_operation(String d_operation) {
        this.d_operation = d_operation;
    }

    public String getD_prev() {
        return d_prev;
    }

    public void setD_prev(String d_prev) {
        this.d_prev = d_prev;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Float getV_add() {
        return v_add;
    }

    public void setV_add(Float v_add) {
        this.v_add = v_add;
    }

    public Integer getProbeg() {
        return probeg;
    }

    public void setProbeg(Integer probeg) {
        this.probeg = probeg;
    }

    /**
     * Returns the int reading boxed as Integer; the matching setter unboxes its argument.
     */
    public Integer getProbeg_begin() { return probeg_begin; }

    public void setProbeg_begin(Integer probeg_begin) { this.probeg_begin = probeg_begin; }

    public Integer getProbeg_end() { return probeg_end; }

    public void setProbeg_end(Integer probeg_end) { this.probeg_end = probeg_end; }

    public String getMonth_delta() {
        return month_delta;
    }

    public void setMonth_delta(String month_delta) {
        this.month_delta = month_delta;
    }

    public String getMonth_next() {
        return month_next;
    }

    public void setMonth_next(String month_next) {
        this.month_next = month_next;
    }

    public String getMonth_prev() {
        return month_prev;
    }

    public void setMonth_prev(String month_prev) {
        this.month_prev = month_prev;
    }

    public Float getLevel_begin() {
        return level_begin;
    }

    public void setLevel_begin(Float level_begin) {
        this.level_begin = level_begin;
    }

    public Float getLevel_end() {
        return level_end;
    }

    public void setLevel_end(Float level_end) {
        this.level_end = level_end;
    }

    public String getContractor() {
        return contractor;
    }

    public void setContractor(String contractor) {
        this.contractor = contractor;
    }

    public String getOil_name() {
        return oil_name;
    }

    public void setOil_name(String oil_name) {
        this.oil_name = oil_name;
    }

    public String getOil_code() {
        return oil_code;
    }

    public void setOil_code(String oil_code) {
        this.oil_code = oil_code;
    }

    /**
     * Unlike the mileage accessors, num_operation uses plain int in both the getter and the
     * setter, so no boxing takes place.
     */
    public int getNum_operation() {
        return num_operation;
    }

    public void setNum_operation(int num_operation) {
        this.num_operation = num_operation;
    }
}
