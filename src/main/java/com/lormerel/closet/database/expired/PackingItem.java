/*
 * Plain record of a packing list: a title, a date range and the look and closet item ids it
 * includes.
 */
package com.lormerel.closet.database.expired;

import java.util.List;

public class PackingItem {

    public static String delimiter  = ";";

    public String packingId;
    public String title;
    public String fromDate;
    public String toDate;
    public List<String> lookIdList;
    public List<String> closetIdList;
}
