/*
 * Pairs a closet item id with its matrix string inside a look.
 */
package com.lormerel.closet.database.expired;

public class LookClosetItem {
    public String closetId;
    public String matrixStr;
}
