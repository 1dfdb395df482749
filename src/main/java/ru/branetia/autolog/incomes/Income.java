/*
 * Holds one income record as a plain mutable bean: car and client ids with their display names,
 * begin and end timestamps as text, notes, begin and end readings whose difference the list shows
 * as a distance, a cost, and three fuel values. The list adapter reads it through getters,
 * treating an empty end date together with a zero end reading as an unfinished record.
 */
package ru.branetia.autolog.incomes;

public class Income {

    /**
     * Database row id; stays 0 until setId is called, since neither constructor assigns it, and
     * the adapter ignores taps on ids of 0 or below.
     */
    private int id;

    private int id_car;

    private String car;

    private int id_client;

    private String client;

    /**
     * Begin and end times as text; the adapter parses both with the pattern yyyy/MM/dd HH:mm, and
     * an empty d_end marks the record as not finished.
     */
    private String d_begin;

    private String d_end;

    private String notes;

    /**
     * Readings where 0 means not recorded; the adapter shows a distance only when both are set and
     * end exceeds begin.
     */
    private int probeg_begin;

    private int probeg_end;

    private int cost;

    private float level_fuel_begin;

    private float level_fuel_end;

    private float v_fuel;

    /**
     * Boxed parameters are unboxed into primitive fields, so passing null for any Integer or Float
     * argument throws NullPointerException; the id field is left at 0.
     */
    public Income(Integer id_car, Integer id_client, String car, String client, String d_begin, String d_end, String notes, Integer probeg_begin, Integer probeg_end, Integer cost, Float level_fuel_begin, Float level_fuel_end, Float v_fuel) {
        super();
        this.id_car = id_car;
        this.car = car;
        this.id_client = id_client;
        this.client = client;
        this.d_begin = d_begin;
        this.d_end = d_end;
        this.notes = notes;
        this.probeg_begin = probeg_begin;
        this.probeg_end = probeg_end;
        this.cost = cost;
        this.level_fuel_begin = level_fuel_begin;
        this.level_fuel_end = level_fuel_end;
        this.v_fuel = v_fuel;
    }

    /**
     * Leaves the strings null, yet the adapter calls isEmpty on d_begin, d_end and client, so set
     * these before the record reaches the list.
     */
    public Income() {

    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId_car() {
        return this.id_car;
    }

    public void setId_car(int id_car) {
        this.id_car = id_car;
    }

    public int getId_client() {
        return this.id_client;
    }

    public void setId_client(int id_client) {
        this.id_client = id_client;
    }

    public String getCar() {
        return this.car;
    }

    public void setCar(String car) {
        this.car = car;
    }

    public String getClient() {
        return this.client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getD_begin() {
        return this.d_begin;
    }

    public void setD_begin(String d_begin) {
        this.d_begin = d_begin;
    }

    public String getD_end() {
        return this.d_end;
    }

    public void setD_end(String d_end) {
        this.d_end = d_end;
    }

    public String getNotes() {
        return this.notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getProbeg_begin() {
        return this.probeg_begin;
    }

    public void setProbeg_begin(int probeg_begin) {
        this.probeg_begin = probeg_begin;
    }

    public int getProbeg_end() {
        return this.probeg_end;
    }

    public void setProbeg_end(int probeg_end) {
        this.probeg_end = probeg_end;
    }

    public int getCost() {
        return this.cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public float getLevel_fuel_begin() {
        return this.level_fuel_begin;
    }

    public void setLevel_fuel_begin(float level_fuel_begin) {
        this.level_fuel_begin = level_fuel_begin;
    }

    public float getLevel_fuel_end() {
        return this.level_fuel_end;
    }

    public void setLevel_fuel_end(float level_fuel_end) {
        this.level_fuel_end = level_fuel_end;
    }

    public float getV_fuel() {
        return this.v_fuel;
    }

    public void setV_fuel(float v_fuel) {
        this.v_fuel = v_fuel;
    }

}
