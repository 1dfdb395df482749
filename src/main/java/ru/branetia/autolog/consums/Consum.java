/*
 * Holds one expense record as a plain mutable bean: ids for car, group, subgroup and contractor
 * with their display names, a date string, notes, mileage, cost and a photo count. The full
 * constructor fills every field except id, which keeps the int default 0 until setId is called.
 * The no-argument constructor leaves all fields at their defaults, so the strings start as null.
 * ConsumAdapter reads these values through the getters to lay out each list card.
 */
package ru.branetia.autolog.consums;

public class Consum {
    /**
     * Record key that ConsumAdapter compares with the last inserted and last viewed ids; a tap
     * opens the card only when it is above 0.
     */
    private  int id;
    private  int id_car;
    private  String car;
    /**
     * ConsumAdapter treats an id of 1 or less as no group and hides the name, and applies the same
     * rule to id_contractor.
     */
    private  int id_group;
    private  String group;
    private  int id_subgroup;
    private  String subgroup;
    private  int id_contractor;
    private  String contractor;
    /**
     * Kept as the raw string that ConsumAdapter passes to ConsumsActivity.dateNumberToABC for
     * display.
     */
    private  String d_consum;
    private  String notes;
    /**
     * Mileage; ConsumAdapter hides it when it is 0 or less.
     */
    private  int probeg;
    private  int cost;
    private  int photo_count;


    /**
     * The parameters are boxed Integers unboxed into int fields, so passing null for any of them
     * throws NullPointerException. The argument order puts car and contractor after id_contractor,
     * which differs from the field order.
     */
    public Consum(
            Integer id_car,
            Integer id_group,
            String group,
            Integer id_subgroup,
            String subgroup,
            Integer id_contractor,
            String car,
            String contractor,
            String d_consum,
            String notes,
            Integer probeg,
            Integer cost,
            Integer photo_count){
        this.id_car = id_car;
        this.car = car;
        this.id_group = id_group;
        this.group = group;
        this.id_subgroup = id_subgroup;
        this.subgroup = subgroup;
        this.id_contractor = id_contractor;
        this.contractor = contractor;
        this.d_consum = d_consum;
        this.notes = notes;
        this.probeg = probeg;
        this.cost = cost;
        this.photo_count = photo_count;
    }

    public  Consum(){

    }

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

    public int getId_group() {
        return id_group;
    }

    public void setId_group(int id_group) {
        this.id_group = id_group;
    }

    public int getId_subgroup() {
        return id_subgroup;
    }

    public void setId_subgroup(int id_subgroup) {
        this.id_subgroup = id_subgroup;
    }

    public int getId_contractor() {
        return id_contractor;
    }

    public void setId_contractor(int id_contractor) {
        this.id_contractor = id_contractor;
    }

    public String getD_consum() {
        return d_consum;
    }

    public void setD_consum(String d_consum) {
        this.d_consum = d_consum;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getProbeg() {
        return probeg;
    }

    public void setProbeg(int probeg) {
        this.probeg = probeg;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public String getCar() {
        return car;
    }

    public void setCar(String car) {
        this.car = car;
    }

    public String getContractor() {
        return contractor;
    }

    public void setContractor(String contractor) {
        this.contractor = contractor;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getSubgroup() {
        return subgroup;
    }

    public void setSubgroup(String subgroup) {
        this.subgroup = subgroup;
    }

    public int getPhoto_count() {
        return photo_count;
    }

    public void setPhoto_count(int photo_count) {
        this.photo_count = photo_count;
    }
}
