/*
 * Stand-in for the interface Realm's annotation processor generates for CalendarItem (Realm Java
 * 5.x): the accessors of each stored field, which CalendarItem implements as plain field accessors.
 */
package io.realm;

import java.util.Date;

public interface com_lormerel_closet_database_CalendarItemRealmProxyInterface {
    String realmGet$entryid();
    void realmSet$entryid(String value);
    long realmGet$date();
    void realmSet$date(long value);
    Date realmGet$addTime();
    void realmSet$addTime(Date value);
    String realmGet$closetId();
    void realmSet$closetId(String value);
}
