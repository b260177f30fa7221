/*
 * Upgrades the Realm schema when an older database is opened. Only a database at version exactly
 * 26 is changed: a required shopId field is added to ClosetItem and filled from each row's
 * existing shopLink. Other versions pass through unchanged.
 */
package com.lormerel.closet.database;

import android.net.Uri;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

public class MyRealmMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        if (oldVersion == 26) {
            addShopIdToClosetItem(realm);
        }
    }
    /**
     * For each ClosetItem, shopId becomes the "id" query parameter of its shopLink, so a link
     * ending "?id=abc" gives "abc". A missing parameter, one specific excluded value, or a link
     * that throws while being parsed gives "", which keeps the required field non-null.
     */
    private void addShopIdToClosetItem(DynamicRealm realm) {
        RealmSchema schema = realm.getSchema();
        RealmObjectSchema closetItemSchema = schema.get("ClosetItem");
        closetItemSchema.addField("shopId", String.class, FieldAttribute.REQUIRED)
                .transform(new RealmObjectSchema.Function() {
            @Override
            public void apply(DynamicRealmObject obj) {
                String shopLink = obj.getString("shopLink");
                try {
                    Uri uri = Uri.parse(shopLink);
                    String queryParameter = uri.getQueryParameter("id");
                    if (queryParameter == null || queryParameter.equals("8Bvkd2E/6Gs")) {
                        obj.set("shopId", "");
                    } else {
                        obj.set("shopId", queryParameter);
                    }
                } catch (Exception e) {
                    obj.set("shopId", "");
                }
            }
        });
    }
}
