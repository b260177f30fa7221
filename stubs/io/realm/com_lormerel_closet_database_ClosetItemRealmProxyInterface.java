/*
 * Stand-in for the interface Realm's annotation processor generates for ClosetItem (Realm Java
 * 5.x): the accessors of each stored field, which ClosetItem implements as plain field accessors.
 */
package io.realm;

import java.util.Date;

public interface com_lormerel_closet_database_ClosetItemRealmProxyInterface {
    String realmGet$closetId();
    void realmSet$closetId(String value);
    String realmGet$imagepath();
    void realmSet$imagepath(String value);
    String realmGet$category();
    void realmSet$category(String value);
    String realmGet$subcategory();
    void realmSet$subcategory(String value);
    String realmGet$brand();
    void realmSet$brand(String value);
    String realmGet$color();
    void realmSet$color(String value);
    String realmGet$note();
    void realmSet$note(String value);
    String realmGet$size();
    void realmSet$size(String value);
    String realmGet$status();
    void realmSet$status(String value);
    String realmGet$season();
    void realmSet$season(String value);
    String realmGet$shopId();
    void realmSet$shopId(String value);
    double realmGet$price();
    void realmSet$price(double value);
    Date realmGet$addTime();
    void realmSet$addTime(Date value);
    String realmGet$shopLink();
    void realmSet$shopLink(String value);
}
