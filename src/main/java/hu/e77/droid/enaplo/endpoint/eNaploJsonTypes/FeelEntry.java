/*
 * Holds a note, a numeric value, a date and two int arrays of feel types.
 */
package hu.e77.droid.enaplo.endpoint.eNaploJsonTypes;

public class FeelEntry {
    public String note;
    public double value;
    public String entryDate;
    public int[] feelTypes;
    public int[] feelTypeIds;
}
