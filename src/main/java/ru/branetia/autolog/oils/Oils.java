/*
 * Holds one oil record as plain fields with getters and setters and no logic of its own. Most
 * values, including probeg and the month_ fields, are kept as strings exactly as given, so any
 * parsing, arithmetic or formatting happens in the code that reads them. An object is built either
 * by the full constructor or empty and then filled through the setters.
 */
package ru.branetia.autolog.oils;

public class Oils {

    /**
     * id is not a constructor argument, so it stays 0 until setId is called.
     */
    private int id;
    /**
     * Numeric keys filled from Integer arguments in the full constructor or through their int
     * setters.
     */
    private int id_car;
    private int id_contractor;
    private String car;
    private String d_operation;
    private String operation;
    /**
     * Text fields accept any string, including null or empty, because no setter checks its input.
     */
    private String v_add;
    private String probeg;
    private String probeg_delta;
    private String probeg_next;
    private String probeg_prev;
    private String month_delta;
    private String month_next;
    private String month_prev;
    private String level_begin;
    private String level_end;
    private String contractor;
    private String oil_name;
    private String oil_code;
    /**
     * num_operation and photo_count are plain ints; the constructor unboxes them from Integer
     * arguments.
     */
    private int num_operation;
    private int photo_count;

    /**
     * Each Integer argument is unboxed on assignment, so passing null for id_car, id_contractor,
     * num_operation or photo_count throws NullPointerException. The final modifier on
     * num_operation only stops the constructor body from reassigning that parameter.
     */
    public Oils(Integer id_car, Integer id_contractor, String d_operation, String operation, String v_add, String probeg, String probeg_delta, String probeg_next, String probeg_prev, String month_delta, String month_next, String month_prev, String level_begin, String level_end, String oil_name, String oil_code, final Integer num_operation, Integer photo_count) {
        this.id_car = id_car;
        this.id_contractor = id_contractor;
        this.car = car;
        this.d_operation = d_operation;
        this.operation = operation;
        this.v_add = v_add;
        this.probeg = probeg;
        this.probeg_delta = probeg_delta;
        this.probeg_next = probeg_next;
        this.probeg_prev = probeg_prev;
        this.month_delta = month_delta;
        this.month_next = month_next;
        this.month_prev = month_prev;
        this.level_begin = level_begin;
        this.level_end = level_end;
        this.contractor = contractor;
        this.oil_name = oil_name;
        this.oil_code = oil_code;
        this.num_operation = num_operation;
        this.photo_count = photo_count;
    }

    /**
     * Leaves every int at 0 and every String at null; callers set the values they need through the
     * setters.
     */
    public Oils() {

    }

    /**
     * Getters return fields as stored, and setters replace them without checking or converting the
     * value.
     */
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

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getV_add() {
        return v_add;
    }

    public void setV_add(String v_add) {
        this.v_add = v_add;
    }

    /**
     * probeg and its delta, next and prev companions are strings, so callers must parse them
     * before comparing or adding.
     */
    public String getProbeg() {
        return probeg;
    }

    public void setProbeg(String probeg) {
        this.probeg = probeg;
    }

    public String getProbeg_delta() {
        return probeg_delta;
    }

    public void setProbeg_delta(String probeg_delta) {
        this.probeg_delta = probeg_delta;
    }

    public String getProbeg_next() {
        return probeg_next;
    }

    public void setProbeg_next(String probeg_next) {
        this.probeg_next = probeg_next;
    }

    public String getProbeg_prev() {
        return probeg_prev;
    }

    public void setProbeg_prev(String probeg_prev) {
        this.probeg_prev = probeg_prev;
    }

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

    public String getLevel_begin() {
        return level_begin;
    }

    public void setLevel_begin(String level_begin) {
        this.level_begin = level_begin;
    }

    public String getLevel_end() {
        return level_end;
    }

    public void setLevel_end(String level_end) {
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

    public int getNum_operation() {
        return num_operation;
    }

    public void setNum_operation(int num_operation) {
        this.num_operation = num_operation;
    }

    /**
     * Photo count as stored; nothing in this class updates it when photos change elsewhere.
     */
    public int getPhoto_count() {
        return photo_count;
    }

    public void setPhoto_count(int photo_count) {
        this.photo_count = photo_count;
    }
}
