/*
 * Row shape for a combined diary listing, in which SqlColumn ties each field to a result column
 * and order numbers them from 0 to 11.
 */
package hu.e77.droid.enaplo.datatype;

import hu.e77.droid.enaplo.database.annotations.SqlColumn;

public class DiaryView {
    public DiaryView(){

    }

    @SqlColumn(name = "_id", order = 0)
    public int id;

    @SqlColumn(name = "date", order = 1)
    public String date;

    /**
     * Float, Boolean and Integer are boxed types that can hold null, unlike the int id, so an
     * entry lacking a glucose, flag, carbohydrate, insulin or duration value can still be
     * represented.
     */
    @SqlColumn(name = "glucose", order = 2)
    public Float glucose;

    @SqlColumn(name = "marked", order = 3)
    public Boolean marked;

    @SqlColumn(name = "pre_meal", order = 4)
    public Boolean preMeal;

    @SqlColumn(name = "post_meal", order = 5)
    public Boolean postMeal;

    @SqlColumn(name = "fasting", order = 6)
    public Boolean fasting;

    @SqlColumn(name = "sport", order = 7)
    public Boolean sport;

    @SqlColumn(name = "comment", order = 8)
    public String comment;

    @SqlColumn(name = "carbohydrate", order = 9)
    public Integer carbohydrate;

    @SqlColumn(name = "insulin", order = 10)
    public Float insulin;

    @SqlColumn(name = "duration", order = 11)
    public Integer duration;
}
