/*
 * Map keys for the two columns that ListViewAdapter reads from each row.
 */
package ru.branetia.autolog.stat;

public class ListViewAdapterConstants {

    public static final String SECOND_COLUMN = "Second";
    public static final String FIRST_COLUMN = "First";

}
