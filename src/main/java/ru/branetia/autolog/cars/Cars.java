package ru.branetia.autolog.cars;

/**
 * Row of one car as read from the scars table; number holds the gosnumber column.
 */
public class Cars {
    /**
     * Stays 0 until setId runs.
     */
    private  int id;
    private  String name;
    private  String number;
    private  String VIN;
    private  String N_certificate;

    /**
     * Leaves id at 0 and every String at null; the adapter calls isEmpty on number and VIN, so
     * those must be set before the object is bound.
     */
    public  Cars(){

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

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The value is stored as given, with no null check or trimming.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getVIN() {
        return VIN;
    }

    public void setVIN(String VIN) {
        this.VIN = VIN;
    }

    public String getN_certificate() {
        return N_certificate;
    }

    public void setN_certificate(String N_certificate) {
        this.N_certificate = N_certificate;
    }
}
