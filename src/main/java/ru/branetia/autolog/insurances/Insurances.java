/*
 * Holds one insurance policy row for display: the car and insured object it belongs to, the policy
 * and insurer names, the payment order number, costs, franchise, end date and the count of
 * attached files. Costs, franchise and the end date are kept as strings, so any parsing or
 * formatting happens in the code that fills or reads the object.
 */
package ru.branetia.autolog.insurances;

public class Insurances {

    private int id;                 // ID
    private int object_type;        // Тип объекта страхования
    private String car_name;        // имя автомобиля
    private String object_name;     // наименоване объекта из таблицы объектов
    private String insurance_name;  // наименоване полиса
    private String company_name;    // страховая
    private int num_of_pay;         // номер очереди платежа. Например для мтсвтко 1
    private String cost_year;       // Стоимость полиса в год
    private String cost_begin;      // Стоимость полиса
    private String d_end;           // дата окончания страховки
    private String franchise;       // франшиза

    /**
     * Set only through the full constructor or setPhoto_count.
     */
    private int photo_count;       // количество приложенных файлов

    /**
     * Fills every field except id, which stays 0 until setId is called. The Integer parameters are
     * unboxed into int fields, so passing null for object_type, num_of_pay or photo_count throws
     * NullPointerException. The argument order differs from the field order: cost_year comes
     * before num_of_pay.
     */
    public Insurances(String d_end,
                      Integer object_type,
                      String car_name,
                      String object_name,
                      String insurance_name,
                      String company_name,

                      String cost_year,
                      Integer num_of_pay,
                      String cost_begin,
                      String franchise,
                      Integer photo_count
    ) {
        this.d_end = d_end;
        this.object_type = object_type;
        this.car_name = car_name;
        this.object_name = object_name;
        this.insurance_name = insurance_name;
        this.company_name = company_name;
        this.num_of_pay = num_of_pay;

        this.cost_year = cost_year;
        this.cost_begin = cost_begin;
        this.franchise = franchise;
        this.photo_count = photo_count;
    }

    /**
     * Leaves the int fields at 0 and the string fields null; callers fill them through the
     * setters.
     */
    public Insurances() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getObject_type() {
        return object_type;
    }

    public void setObject_type(int object_type) {
        this.object_type = object_type;
    }

    public String getD_end() {
        return d_end;
    }

    public void setD_end(String d_end) {
        this.d_end = d_end;
    }

    public String getCar_name() {
        return car_name;
    }

    public void setCar_name(String car_name) {
        this.car_name = car_name;
    }

    public String getObject_name() {
        return object_name;
    }

    public void setObject_name(String object_name) {
        this.object_name = object_name;
    }

    public String getInsurance_name() {
        return insurance_name;
    }

    public void setInsurance_name(String insurance_name) {
        this.insurance_name = insurance_name;
    }

    public String getCompany_name() {
        return company_name;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public int getNum_of_pay() {
        return num_of_pay;
    }

    public void setNum_of_pay(int num_of_pay) {
        this.num_of_pay = num_of_pay;
    }

    public String getCost_year() {
        return cost_year;
    }

    public void setCost_year(String cost_year) {
        this.cost_year = cost_year;
    }

    public String getCost_begin() {
        return cost_begin;
    }

    public void setCost_begin(String cost_begin) {
        this.cost_begin = cost_begin;
    }

    public String getFranchise() {
        return franchise;
    }

    public void setFranchise(String franchise) {
        this.franchise = franchise;
    }

    public int getPhoto_count() {
        return photo_count;
    }

    public void setPhoto_count(int photo_count) {
        this.photo_count = photo_count;
    }
}
