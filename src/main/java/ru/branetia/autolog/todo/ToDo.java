/*
 * Plain data holder for one task row: it carries the task's car, title, status and priority names
 * alongside their numeric ids, start and end dates and mileages, a photo count and an expanded
 * flag, all set and read through getters and setters with no checks.
 */
package ru.branetia.autolog.todo;

public class ToDo {

    /**
     * Not assigned by the full constructor; it stays 0 unless setId is called, as cursorToToDo
     * does.
     */
    private int id;
    private int id_car;
    private String car;
    private String title;
    /**
     * status and prioritet hold display names, while id_status and id_prioritet hold the matching
     * numeric keys.
     */
    private String status;
    private String prioritet;
    /**
     * Dates and mileages are kept as the strings read from the cursor, so no parsing or validation
     * happens here.
     */
    private String d_begin;
    private String probeg_begin;
    private String d_end;
    private String probeg_end;
    private int id_status;
    private int id_prioritet;
    private int photo_count;
    /**
     * Kept as an int flag rather than a boolean, matching how cursorToToDo reads it with getInt.
     */
    private int is_expanded;

    /**
     * Integer arguments are auto-unboxed into int fields, so passing null for any of them throws
     * NullPointerException; id is not among the parameters.
     */
    public ToDo(Integer id_car, String car, String title, String status, String prioritet, String d_begin, String probeg_begin, String d_end, String probeg_end, Integer id_status, Integer id_prioritet, Integer photo_count, Integer is_expanded) {
        this.id_car = id_car;
        this.car = car;
        this.title = title;
        this.status = status;
        this.prioritet = prioritet;
        this.d_begin = d_begin;
        this.probeg_begin = probeg_begin;
        this.d_end = d_end;
        this.probeg_end = probeg_end;
        this.id_status = id_status;
        this.id_prioritet = id_prioritet;
        this.photo_count = photo_count;
        this.is_expanded = is_expanded;
    }
    /**
     * Leaves every int at 0 and every string at null; cursorToToDo builds objects this way and
     * fills them through setters.
     */
    public ToDo() {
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

    public String getCar() {
        return this.car;
    }

    public void setCar(String car) {
        this.car = car;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPrioritet() {
        return this.prioritet;
    }

    public void setPrioritet(String prioritet) {
        this.prioritet = prioritet;
    }

    public String getD_begin() {
        return this.d_begin;
    }

    public void setD_begin(String d_begin) {
        this.d_begin = d_begin;
    }

    public String getProbeg_begin() {
        return this.probeg_begin;
    }

    public void setProbeg_begin(String probeg_begin) {
        this.probeg_begin = probeg_begin;
    }

    public String getD_end() {
        return this.d_end;
    }

    public void setD_end(String d_end) {
        this.d_end = d_end;
    }

    public String getProbeg_end() {
        return this.probeg_end;
    }

    public void setProbeg_end(String probeg_end) {
        this.probeg_end = probeg_end;
    }

    public int getId_status() {
        return this.id_status;
    }

    public void setId_status(int id_status) {
        this.id_status = id_status;
    }

    public int getId_prioritet() {
        return this.id_prioritet;
    }

    public void setId_prioritet(int id_prioritet) {
        this.id_prioritet = id_prioritet;
    }

    public int getPhoto_count() {
        return this.photo_count;
    }

    public void setPhoto_count(int photo_count) {
        this.photo_count = photo_count;
    }

    public int getIs_expanded() {
        return this.is_expanded;
    }

    public void setIs_expanded(int is_expanded) {
        this.is_expanded = is_expanded;
    }


}
