/*
 * Plain data for one tag on a look, holding its ids, text and position.
 */
package com.lormerel.closet.database;

public class TagLookChildItem {

    public String productId;
    public String closetId;
    public String text;
    public Double left;
    public Double top;

}
