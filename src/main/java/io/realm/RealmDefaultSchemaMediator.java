/*
 * Routes schema operations for ten model classes to the matching per-class proxy class by
 * comparing the requested or runtime class with each model class in turn. A read-only set of the
 * ten classes, filled once in a static block, backs getModelClasses. Every method that dispatches
 * ends in getMissingProxyClassException when no class matches. Methods that take an object rather
 * than a class first unwrap a RealmObjectProxy instance to its superclass, so a managed proxy and
 * a plain instance of the same model reach the same branch. Collection inserts pick the branch
 * from the first element only, then hand the rest of the iterator and one shared cache map to that
 * class's bulk method.
 */
package io.realm;

import android.util.JsonReader;

import com.lormerel.closet.database.CalendarItem;
import com.lormerel.closet.database.CalendarLook;
import com.lormerel.closet.database.ClosetItem;
import com.lormerel.closet.database.CustomizeItem;
import com.lormerel.closet.database.FastShopItem;
import com.lormerel.closet.database.FavoriteItem;
import com.lormerel.closet.database.LookItem;
import com.lormerel.closet.database.PackingItem;
import com.lormerel.closet.database.RandomRuleItem;
import com.lormerel.closet.database.SettingItem;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulate calls to generated code that need to know about the entire schema.
 */
@RealmModule
class RealmDefaultSchemaMediator extends RealmProxyMediator {

    /**
     * Holds the ten model classes this mediator can dispatch. It is wrapped read-only, so
     * getModelClasses can return the same instance on every call and callers cannot add or remove
     * classes; Collections.unmodifiableSet throws UnsupportedOperationException on any mutation.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // An initial capacity of 10 rounds up to a 16-slot table with a resize threshold of 16 ×
        // 0.75 = 12, so the ten additions below fit without rehashing.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(10);
        modelClasses.add(LookItem.class);
        modelClasses.add(ClosetItem.class);
        modelClasses.add(CustomizeItem.class);
        modelClasses.add(FastShopItem.class);
        modelClasses.add(FavoriteItem.class);
        modelClasses.add(CalendarLook.class);
        modelClasses.add(PackingItem.class);
        modelClasses.add(SettingItem.class);
        modelClasses.add(CalendarItem.class);
        modelClasses.add(RandomRuleItem.class);
        // Only the read-only view is published. The modifiable local set goes out of scope after
        // this block, so no other reference exists that could change the contents later.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a new map on each call that pairs every model class with the schema description its
     * proxy reports. The same ten classes appear in MODEL_CLASSES and in every dispatch chain
     * below, so adding a model class means adding it in all of these places. Capacity 10 again
     * gives 16 slots with threshold 12, which is enough for the ten entries.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(10);
        map.put(LookItem.class, com_lormerel_closet_database_LookItemRealmProxy.getExpectedObjectSchemaInfo());
        map.put(ClosetItem.class, com_lormerel_closet_database_ClosetItemRealmProxy.getExpectedObjectSchemaInfo());
        map.put(CustomizeItem.class, com_lormerel_closet_database_CustomizeItemRealmProxy.getExpectedObjectSchemaInfo());
        map.put(FastShopItem.class, com_lormerel_closet_database_FastShopItemRealmProxy.getExpectedObjectSchemaInfo());
        map.put(FavoriteItem.class, com_lormerel_closet_database_FavoriteItemRealmProxy.getExpectedObjectSchemaInfo());
        map.put(CalendarLook.class, com_lormerel_closet_database_CalendarLookRealmProxy.getExpectedObjectSchemaInfo());
        map.put(PackingItem.class, com_lormerel_closet_database_PackingItemRealmProxy.getExpectedObjectSchemaInfo());
        map.put(SettingItem.class, com_lormerel_closet_database_SettingItemRealmProxy.getExpectedObjectSchemaInfo());
        map.put(CalendarItem.class, com_lormerel_closet_database_CalendarItemRealmProxy.getExpectedObjectSchemaInfo());
        map.put(RandomRuleItem.class, com_lormerel_closet_database_RandomRuleItemRealmProxy.getExpectedObjectSchemaInfo());
        return map;
    }

    /**
     * Returns the column information for one model class by delegating to that class's proxy with
     * the given schema. The comparison uses equals, so only the exact model class matches. A proxy
     * subclass, or any class outside the ten, reaches the exception branch; unlike copyOrUpdate,
     * this method does not unwrap to the superclass.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz,
            OsSchemaInfo schemaInfo) {
        checkClass(clazz);

        // The branches are mutually exclusive equality tests, so their order only affects how many
        // comparisons run. RandomRuleItem, last in the chain, costs ten equals calls before it
        // matches.
        if (clazz.equals(LookItem.class)) {
            return com_lormerel_closet_database_LookItemRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ClosetItem.class)) {
            return com_lormerel_closet_database_ClosetItemRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CustomizeItem.class)) {
            return com_lormerel_closet_database_CustomizeItemRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(FastShopItem.class)) {
            return com_lormerel_closet_database_FastShopItemRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(FavoriteItem.class)) {
            return com_lormerel_closet_database_FavoriteItemRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CalendarLook.class)) {
            return com_lormerel_closet_database_CalendarLookRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(PackingItem.class)) {
            return com_lormerel_closet_database_PackingItemRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(SettingItem.class)) {
            return com_lormerel_closet_database_SettingItemRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CalendarItem.class)) {
            return com_lormerel_closet_database_CalendarItemRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(RandomRuleItem.class)) {
            return com_lormerel_closet_database_RandomRuleItemRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // getMissingProxyClassException only builds the exception, and this throw is what ends
            // the call. The method therefore never returns null for an unknown class.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Maps a model class to a fixed string literal, and each literal equals the simple name of the
     * class it matches; for example, LookItem.class yields "LookItem". The strings are written out
     * rather than read through reflection, so renaming a model class leaves the old literal in
     * place until this chain is changed too.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(LookItem.class)) {
            return "LookItem";
        } else if (clazz.equals(ClosetItem.class)) {
            return "ClosetItem";
        } else if (clazz.equals(CustomizeItem.class)) {
            return "CustomizeItem";
        } else if (clazz.equals(FastShopItem.class)) {
            return "FastShopItem";
        } else if (clazz.equals(FavoriteItem.class)) {
            return "FavoriteItem";
        } else if (clazz.equals(CalendarLook.class)) {
            return "CalendarLook";
        } else if (clazz.equals(PackingItem.class)) {
            return "PackingItem";
        } else if (clazz.equals(SettingItem.class)) {
            return "SettingItem";
        } else if (clazz.equals(CalendarItem.class)) {
            return "CalendarItem";
        } else if (clazz.equals(RandomRuleItem.class)) {
            return "RandomRuleItem";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates an empty proxy object for clazz, bound to the given realm, row and column info. The
     * proxy constructors take no arguments, so these values are put into the object context just
     * before construction and removed afterwards. baseRealm is typed as Object and cast to
     * BaseRealm, so any other type fails with ClassCastException inside the try.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz,
            Object baseRealm,
            Row row,
            ColumnInfo columnInfo,
            boolean acceptDefaultValue,
            List<String> excludeFields) {
        // The context is fetched once and used for both set and clear, so the finally block resets
        // the same object that was filled.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // set runs inside the try and ahead of checkClass. Whatever throws afterwards, the
            // finally still clears the context, so a failed call does not leave this row and
            // column info behind for a later construction.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(LookItem.class)) {
                // clazz.cast checks at run time that the new proxy is an instance of the requested
                // model class. That satisfies the generic return type E without an unchecked cast,
                // and it requires each proxy to be a subclass of its model class.
                return clazz.cast(new com_lormerel_closet_database_LookItemRealmProxy());
            } else if (clazz.equals(ClosetItem.class)) {
                return clazz.cast(new com_lormerel_closet_database_ClosetItemRealmProxy());
            } else if (clazz.equals(CustomizeItem.class)) {
                return clazz.cast(new com_lormerel_closet_database_CustomizeItemRealmProxy());
            } else if (clazz.equals(FastShopItem.class)) {
                return clazz.cast(new com_lormerel_closet_database_FastShopItemRealmProxy());
            } else if (clazz.equals(FavoriteItem.class)) {
                return clazz.cast(new com_lormerel_closet_database_FavoriteItemRealmProxy());
            } else if (clazz.equals(CalendarLook.class)) {
                return clazz.cast(new com_lormerel_closet_database_CalendarLookRealmProxy());
            } else if (clazz.equals(PackingItem.class)) {
                return clazz.cast(new com_lormerel_closet_database_PackingItemRealmProxy());
            } else if (clazz.equals(SettingItem.class)) {
                return clazz.cast(new com_lormerel_closet_database_SettingItemRealmProxy());
            } else if (clazz.equals(CalendarItem.class)) {
                return clazz.cast(new com_lormerel_closet_database_CalendarItemRealmProxy());
            } else if (clazz.equals(RandomRuleItem.class)) {
                return clazz.cast(new com_lormerel_closet_database_RandomRuleItemRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing in finally keeps the context filled only for the span of one construction,
            // on a normal return and on an exception alike.
            objectContext.clear();
        }
    }

    /**
     * Returns the shared read-only set from the static block, not a copy. Iteration follows
     * HashSet order, not the order in which the classes were added.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Copies obj into the realm, or updates an existing copy when update is true, through the
     * proxy of obj's model class, and passes the cache map along unchanged. There is no checkClass
     * call here. A null obj throws NullPointerException at obj.getClass() before any branch runs.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") final Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Example: for a managed LookItem, the runtime object is a RealmObjectProxy, so
        // getSuperclass yields LookItem and this branch is taken. An unmanaged LookItem skips the
        // unwrap and matches directly.
        if (clazz.equals(LookItem.class)) {
            // This cast cannot fail: clazz equals LookItem, which means obj is either a LookItem
            // or a proxy subclass of it.
            return clazz.cast(com_lormerel_closet_database_LookItemRealmProxy.copyOrUpdate(realm, (com.lormerel.closet.database.LookItem) obj, update, cache));
        } else if (clazz.equals(ClosetItem.class)) {
            return clazz.cast(com_lormerel_closet_database_ClosetItemRealmProxy.copyOrUpdate(realm, (com.lormerel.closet.database.ClosetItem) obj, update, cache));
        } else if (clazz.equals(CustomizeItem.class)) {
            return clazz.cast(com_lormerel_closet_database_CustomizeItemRealmProxy.copyOrUpdate(realm, (com.lormerel.closet.database.CustomizeItem) obj, update, cache));
        } else if (clazz.equals(FastShopItem.class)) {
            return clazz.cast(com_lormerel_closet_database_FastShopItemRealmProxy.copyOrUpdate(realm, (com.lormerel.closet.database.FastShopItem) obj, update, cache));
        } else if (clazz.equals(FavoriteItem.class)) {
            return clazz.cast(com_lormerel_closet_database_FavoriteItemRealmProxy.copyOrUpdate(realm, (com.lormerel.closet.database.FavoriteItem) obj, update, cache));
        } else if (clazz.equals(CalendarLook.class)) {
            return clazz.cast(com_lormerel_closet_database_CalendarLookRealmProxy.copyOrUpdate(realm, (com.lormerel.closet.database.CalendarLook) obj, update, cache));
        } else if (clazz.equals(PackingItem.class)) {
            return clazz.cast(com_lormerel_closet_database_PackingItemRealmProxy.copyOrUpdate(realm, (com.lormerel.closet.database.PackingItem) obj, update, cache));
        } else if (clazz.equals(SettingItem.class)) {
            return clazz.cast(com_lormerel_closet_database_SettingItemRealmProxy.copyOrUpdate(realm, (com.lormerel.closet.database.SettingItem) obj, update, cache));
        } else if (clazz.equals(CalendarItem.class)) {
            return clazz.cast(com_lormerel_closet_database_CalendarItemRealmProxy.copyOrUpdate(realm, (com.lormerel.closet.database.CalendarItem) obj, update, cache));
        } else if (clazz.equals(RandomRuleItem.class)) {
            return clazz.cast(com_lormerel_closet_database_RandomRuleItemRealmProxy.copyOrUpdate(realm, (com.lormerel.closet.database.RandomRuleItem) obj, update, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts one object through its class's proxy and passes the caller's cache map, which maps
     * objects to long values, to that proxy call. The class is resolved as in copyOrUpdate, so a
     * null object throws NullPointerException before any branch. Nothing is returned.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel,Long> cache) {
        // Unwrapping applies only to RealmObjectProxy instances; a plain object's own class is
        // compared as is. A non-proxy subclass of a model class therefore matches no branch and
        // ends in the exception.
        final Class<?> clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

        if (clazz.equals(LookItem.class)) {
            com_lormerel_closet_database_LookItemRealmProxy.insert(realm, (LookItem) object, cache);
        } else if (clazz.equals(ClosetItem.class)) {
            com_lormerel_closet_database_ClosetItemRealmProxy.insert(realm, (ClosetItem) object, cache);
        } else if (clazz.equals(CustomizeItem.class)) {
            com_lormerel_closet_database_CustomizeItemRealmProxy.insert(realm, (CustomizeItem) object, cache);
        } else if (clazz.equals(FastShopItem.class)) {
            com_lormerel_closet_database_FastShopItemRealmProxy.insert(realm, (FastShopItem) object, cache);
        } else if (clazz.equals(FavoriteItem.class)) {
            com_lormerel_closet_database_FavoriteItemRealmProxy.insert(realm, (FavoriteItem) object, cache);
        } else if (clazz.equals(CalendarLook.class)) {
            com_lormerel_closet_database_CalendarLookRealmProxy.insert(realm, (CalendarLook) object, cache);
        } else if (clazz.equals(PackingItem.class)) {
            com_lormerel_closet_database_PackingItemRealmProxy.insert(realm, (PackingItem) object, cache);
        } else if (clazz.equals(SettingItem.class)) {
            com_lormerel_closet_database_SettingItemRealmProxy.insert(realm, (SettingItem) object, cache);
        } else if (clazz.equals(CalendarItem.class)) {
            com_lormerel_closet_database_CalendarItemRealmProxy.insert(realm, (CalendarItem) object, cache);
        } else if (clazz.equals(RandomRuleItem.class)) {
            com_lormerel_closet_database_RandomRuleItemRealmProxy.insert(realm, (RandomRuleItem) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts every element of objects with one cache map for the whole batch, and only the first
     * element's class decides which proxy handles the batch. An empty collection does nothing and
     * throws nothing.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        // The single iterator is shared between the single-object call and the bulk call below,
        // which is why their order matters.
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object;
        // The map is sized from the element count. For example, 5 objects give 8 slots with
        // threshold 6, while 100 objects give 128 slots with threshold 96, so one resize happens
        // past 96 entries. The map lives only for this call, so separate calls never share
        // entries.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // The hasNext guard keeps next() from throwing NoSuchElementException on an empty
        // collection.
        if (iterator.hasNext()) {
            // Perform type check and get real Class reference in case we are dealing with dynamic copies
            object = iterator.next();
            // Only this first element is classified here; this method never compares later
            // elements against clazz. For example, if the first element is a managed ClosetItem
            // proxy, clazz becomes ClosetItem and every later element goes to the ClosetItem bulk
            // insert.
            final Class<?> clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

            if (clazz.equals(LookItem.class)) {
                com_lormerel_closet_database_LookItemRealmProxy.insert(realm, (LookItem) object, cache);
            } else if (clazz.equals(ClosetItem.class)) {
                com_lormerel_closet_database_ClosetItemRealmProxy.insert(realm, (ClosetItem) object, cache);
            } else if (clazz.equals(CustomizeItem.class)) {
                com_lormerel_closet_database_CustomizeItemRealmProxy.insert(realm, (CustomizeItem) object, cache);
            } else if (clazz.equals(FastShopItem.class)) {
                com_lormerel_closet_database_FastShopItemRealmProxy.insert(realm, (FastShopItem) object, cache);
            } else if (clazz.equals(FavoriteItem.class)) {
                com_lormerel_closet_database_FavoriteItemRealmProxy.insert(realm, (FavoriteItem) object, cache);
            } else if (clazz.equals(CalendarLook.class)) {
                com_lormerel_closet_database_CalendarLookRealmProxy.insert(realm, (CalendarLook) object, cache);
            } else if (clazz.equals(PackingItem.class)) {
                com_lormerel_closet_database_PackingItemRealmProxy.insert(realm, (PackingItem) object, cache);
            } else if (clazz.equals(SettingItem.class)) {
                com_lormerel_closet_database_SettingItemRealmProxy.insert(realm, (SettingItem) object, cache);
            } else if (clazz.equals(CalendarItem.class)) {
                com_lormerel_closet_database_CalendarItemRealmProxy.insert(realm, (CalendarItem) object, cache);
            } else if (clazz.equals(RandomRuleItem.class)) {
                com_lormerel_closet_database_RandomRuleItemRealmProxy.insert(realm, (RandomRuleItem) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // The single insert has to run first: next() has already taken the first element off
            // the iterator, so the bulk method starts at the second. With a one-element collection
            // this check is false and only the single insert runs.
            if (iterator.hasNext()) {
                if (clazz.equals(LookItem.class)) {
                    // The bulk overload receives the iterator and the same cache map the first
                    // insert was given, so both calls work on one map.
                    com_lormerel_closet_database_LookItemRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(ClosetItem.class)) {
                    com_lormerel_closet_database_ClosetItemRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CustomizeItem.class)) {
                    com_lormerel_closet_database_CustomizeItemRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(FastShopItem.class)) {
                    com_lormerel_closet_database_FastShopItemRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(FavoriteItem.class)) {
                    com_lormerel_closet_database_FavoriteItemRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CalendarLook.class)) {
                    com_lormerel_closet_database_CalendarLookRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(PackingItem.class)) {
                    com_lormerel_closet_database_PackingItemRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(SettingItem.class)) {
                    com_lormerel_closet_database_SettingItemRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(CalendarItem.class)) {
                    com_lormerel_closet_database_CalendarItemRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(RandomRuleItem.class)) {
                    com_lormerel_closet_database_RandomRuleItemRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Uses the same dispatch as the single-object insert but calls each proxy's insertOrUpdate.
     * The class is resolved the same way, the cache map is forwarded unchanged, and a null obj
     * fails at obj.getClass().
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel,Long> cache) {
        final Class<?> clazz = (obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass();

        if (clazz.equals(LookItem.class)) {
            com_lormerel_closet_database_LookItemRealmProxy.insertOrUpdate(realm, (LookItem) obj, cache);
        } else if (clazz.equals(ClosetItem.class)) {
            com_lormerel_closet_database_ClosetItemRealmProxy.insertOrUpdate(realm, (ClosetItem) obj, cache);
        } else if (clazz.equals(CustomizeItem.class)) {
            com_lormerel_closet_database_CustomizeItemRealmProxy.insertOrUpdate(realm, (CustomizeItem) obj, cache);
        } else if (clazz.equals(FastShopItem.class)) {
            com_lormerel_closet_database_FastShopItemRealmProxy.insertOrUpdate(realm, (FastShopItem) obj, cache);
        } else if (clazz.equals(FavoriteItem.class)) {
            com_lormerel_closet_database_FavoriteItemRealmProxy.insertOrUpdate(realm, (FavoriteItem) obj, cache);
        } else if (clazz.equals(CalendarLook.class)) {
            com_lormerel_closet_database_CalendarLookRealmProxy.insertOrUpdate(realm, (CalendarLook) obj, cache);
        } else if (clazz.equals(PackingItem.class)) {
            com_lormerel_closet_database_PackingItemRealmProxy.insertOrUpdate(realm, (PackingItem) obj, cache);
        } else if (clazz.equals(SettingItem.class)) {
            com_lormerel_closet_database_SettingItemRealmProxy.insertOrUpdate(realm, (SettingItem) obj, cache);
        } else if (clazz.equals(CalendarItem.class)) {
            com_lormerel_closet_database_CalendarItemRealmProxy.insertOrUpdate(realm, (CalendarItem) obj, cache);
        } else if (clazz.equals(RandomRuleItem.class)) {
            com_lormerel_closet_database_RandomRuleItemRealmProxy.insertOrUpdate(realm, (RandomRuleItem) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Collection form of insertOrUpdate, built like the collection insert: empty input does
     * nothing, the first element fixes the class, and the rest of the iterator goes to that
     * class's bulk insertOrUpdate with the same cache.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object;
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        if (iterator.hasNext()) {
            // Perform type check and get real Class reference in case we are dealing with dynamic copies
            object = iterator.next();
            // As in the collection insert, a proxy element is unwrapped, so a managed SettingItem
            // proxy and an unmanaged SettingItem select the same branch.
            final Class<?> clazz = (object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass();

            if (clazz.equals(LookItem.class)) {
                com_lormerel_closet_database_LookItemRealmProxy.insertOrUpdate(realm, (LookItem) object, cache);
            } else if (clazz.equals(ClosetItem.class)) {
                com_lormerel_closet_database_ClosetItemRealmProxy.insertOrUpdate(realm, (ClosetItem) object, cache);
            } else if (clazz.equals(CustomizeItem.class)) {
                com_lormerel_closet_database_CustomizeItemRealmProxy.insertOrUpdate(realm, (CustomizeItem) object, cache);
            } else if (clazz.equals(FastShopItem.class)) {
                com_lormerel_closet_database_FastShopItemRealmProxy.insertOrUpdate(realm, (FastShopItem) object, cache);
            } else if (clazz.equals(FavoriteItem.class)) {
                com_lormerel_closet_database_FavoriteItemRealmProxy.insertOrUpdate(realm, (FavoriteItem) object, cache);
            } else if (clazz.equals(CalendarLook.class)) {
                com_lormerel_closet_database_CalendarLookRealmProxy.insertOrUpdate(realm, (CalendarLook) object, cache);
            } else if (clazz.equals(PackingItem.class)) {
                com_lormerel_closet_database_PackingItemRealmProxy.insertOrUpdate(realm, (PackingItem) object, cache);
            } else if (clazz.equals(SettingItem.class)) {
                com_lormerel_closet_database_SettingItemRealmProxy.insertOrUpdate(realm, (SettingItem) object, cache);
            } else if (clazz.equals(CalendarItem.class)) {
                com_lormerel_closet_database_CalendarItemRealmProxy.insertOrUpdate(realm, (CalendarItem) object, cache);
            } else if (clazz.equals(RandomRuleItem.class)) {
                com_lormerel_closet_database_RandomRuleItemRealmProxy.insertOrUpdate(realm, (RandomRuleItem) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // This is reached only with two or more elements. The iterator already stands at the
            // second element, because next() above consumed the first.
            if (iterator.hasNext()) {
                if (clazz.equals(LookItem.class)) {
                    com_lormerel_closet_database_LookItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(ClosetItem.class)) {
                    com_lormerel_closet_database_ClosetItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CustomizeItem.class)) {
                    com_lormerel_closet_database_CustomizeItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(FastShopItem.class)) {
                    com_lormerel_closet_database_FastShopItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(FavoriteItem.class)) {
                    com_lormerel_closet_database_FavoriteItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CalendarLook.class)) {
                    com_lormerel_closet_database_CalendarLookRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(PackingItem.class)) {
                    com_lormerel_closet_database_PackingItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(SettingItem.class)) {
                    com_lormerel_closet_database_SettingItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(CalendarItem.class)) {
                    com_lormerel_closet_database_CalendarItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(RandomRuleItem.class)) {
                    com_lormerel_closet_database_RandomRuleItemRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Creates, or with update true updates, one object of clazz from a JSONObject by delegating to
     * that class's proxy. This method does not catch JSONException, so it reaches the caller.
     * clazz.cast then checks the proxy's result against the requested class.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update)
        throws JSONException {
        checkClass(clazz);

        if (clazz.equals(LookItem.class)) {
            return clazz.cast(com_lormerel_closet_database_LookItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ClosetItem.class)) {
            return clazz.cast(com_lormerel_closet_database_ClosetItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CustomizeItem.class)) {
            return clazz.cast(com_lormerel_closet_database_CustomizeItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(FastShopItem.class)) {
            return clazz.cast(com_lormerel_closet_database_FastShopItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(FavoriteItem.class)) {
            return clazz.cast(com_lormerel_closet_database_FavoriteItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CalendarLook.class)) {
            return clazz.cast(com_lormerel_closet_database_CalendarLookRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(PackingItem.class)) {
            return clazz.cast(com_lormerel_closet_database_PackingItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(SettingItem.class)) {
            return clazz.cast(com_lormerel_closet_database_SettingItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(CalendarItem.class)) {
            return clazz.cast(com_lormerel_closet_database_CalendarItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(RandomRuleItem.class)) {
            return clazz.cast(com_lormerel_closet_database_RandomRuleItemRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates one object of clazz by reading from an android.util.JsonReader through the matching
     * proxy. Unlike the JSONObject variant, it has no update flag. IOException from reading is not
     * caught and passes straight to the caller.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader)
        throws IOException {
        checkClass(clazz);

        if (clazz.equals(LookItem.class)) {
            return clazz.cast(com_lormerel_closet_database_LookItemRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ClosetItem.class)) {
            return clazz.cast(com_lormerel_closet_database_ClosetItemRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CustomizeItem.class)) {
            return clazz.cast(com_lormerel_closet_database_CustomizeItemRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(FastShopItem.class)) {
            return clazz.cast(com_lormerel_closet_database_FastShopItemRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(FavoriteItem.class)) {
            return clazz.cast(com_lormerel_closet_database_FavoriteItemRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CalendarLook.class)) {
            return clazz.cast(com_lormerel_closet_database_CalendarLookRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(PackingItem.class)) {
            return clazz.cast(com_lormerel_closet_database_PackingItemRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(SettingItem.class)) {
            return clazz.cast(com_lormerel_closet_database_SettingItemRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(CalendarItem.class)) {
            return clazz.cast(com_lormerel_closet_database_CalendarItemRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(RandomRuleItem.class)) {
            return clazz.cast(com_lormerel_closet_database_RandomRuleItemRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Builds an unmanaged copy of a managed object, passing maxDepth and the cache to the proxy
     * unchanged. The class is always taken from the superclass, with no proxy check. A plain model
     * instance therefore never matches its own branch, because getSuperclass steps past its class,
     * and an object whose direct superclass is not one of the ten reaches the exception.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // realmObject is a managed proxy, so its superclass is the model class
        @SuppressWarnings("unchecked") final Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(LookItem.class)) {
            // The literal 0 is passed before maxDepth, so the top object always starts the proxy
            // call at zero no matter which branch is taken.
            return clazz.cast(com_lormerel_closet_database_LookItemRealmProxy.createDetachedCopy((LookItem) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ClosetItem.class)) {
            return clazz.cast(com_lormerel_closet_database_ClosetItemRealmProxy.createDetachedCopy((ClosetItem) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CustomizeItem.class)) {
            return clazz.cast(com_lormerel_closet_database_CustomizeItemRealmProxy.createDetachedCopy((CustomizeItem) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(FastShopItem.class)) {
            return clazz.cast(com_lormerel_closet_database_FastShopItemRealmProxy.createDetachedCopy((FastShopItem) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(FavoriteItem.class)) {
            return clazz.cast(com_lormerel_closet_database_FavoriteItemRealmProxy.createDetachedCopy((FavoriteItem) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CalendarLook.class)) {
            return clazz.cast(com_lormerel_closet_database_CalendarLookRealmProxy.createDetachedCopy((CalendarLook) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(PackingItem.class)) {
            return clazz.cast(com_lormerel_closet_database_PackingItemRealmProxy.createDetachedCopy((PackingItem) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(SettingItem.class)) {
            return clazz.cast(com_lormerel_closet_database_SettingItemRealmProxy.createDetachedCopy((SettingItem) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(CalendarItem.class)) {
            return clazz.cast(com_lormerel_closet_database_CalendarItemRealmProxy.createDetachedCopy((CalendarItem) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(RandomRuleItem.class)) {
            return clazz.cast(com_lormerel_closet_database_RandomRuleItemRealmProxy.createDetachedCopy((RandomRuleItem) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Reports a constant true; nothing in this class changes it.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
