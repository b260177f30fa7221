/*
 * Plain record of one clothing item's stored columns, from its identifiers and attributes to
 * price, image path and status.
 */
package com.lormerel.closet.database.expired;

public class ClosetItem {
    public String closetId;
    public String category;
    public String subCategory;
    public String color;
    public String brand;
    public String size;
    public int price;
    public String season;
    public String imagePath;
    public String note;
    public String shopLink;
    public String status;
    public String addTime;
}
