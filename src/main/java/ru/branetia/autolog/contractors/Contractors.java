package ru.branetia.autolog.contractors;

/**
 * Row of one contractor as read from the scontractors table.
 */
public class Contractors {
    /**
     * Stays 0 until setId runs.
     */
    private  int id;
    private  String name;
    private  String phone;
    private  String address;

    /**
     * Leaves id at 0 and every String at null; the adapter calls isEmpty on name, phone and
     * address, so those must be set before the object is bound.
     */
    public  Contractors(){

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * The value is stored as given, with no null check.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
