/*
 * Persists named random-outfit rules, each a JSON array of category and subcategory pairs, and
 * turns a rule into a display label. Static helpers each open the default Realm, do one read or
 * write, and close it, returning detached copies from reads. Rules are listed oldest first by
 * addTime, looked up or deleted by ruleName, and checked for duplicates by their exact JSON text.
 */
package com.lormerel.closet.database;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lormerel.closet.Constants;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RandomRuleItem extends RealmObject {

    /**
     * Shape of one element in the ruleItems JSON; either field may be absent.
     */
    public static class RuleItem {
        public String category;
        public String subcategory;
    }

    @PrimaryKey
    @Required
    public String ruleName;

    /**
     * Besides being decoded, this JSON text is the duplicate key used by isItemExisted, so the
     * same rules serialized in another order count as a different rule.
     */
    @Required
    public String ruleItems;

    @Required
    public Date addTime;

    public List<RuleItem> getRuleItemList() {
        Type type = new TypeToken<List<RuleItem>>() {}.getType();
        Gson gson = new Gson();
        return gson.fromJson(ruleItems, type);
    }

    /**
     * Builds a label from each non-null rule entry, preferring the subcategory string key over the
     * category one and resolving it through Constants.getStringByKey. For example,
     * [{category:"c1"},{category:"c2",subcategory:"s2"}] yields the text for c1, then " + ", then
     * the text for s2. Entries with both fields null add nothing.
     */
    public String getRandomRuleName(Context context) {
        List<RuleItem> ruleItemList = getRuleItemList();
        List<String> detailParts = new ArrayList<>();
        for (RuleItem ruleItem: ruleItemList) {
            if (ruleItem == null) {
                continue;
            }
            if (ruleItem.subcategory != null) {
                detailParts.add(Constants.getStringByKey(context, ruleItem.subcategory));
            } else if (ruleItem.category != null) {
                detailParts.add(Constants.getStringByKey(context, ruleItem.category));
            }
        }
        return TextUtils.join(" + ", detailParts);
    }

    public static List<RandomRuleItem> getItems() {
        Realm realm = Realm.getDefaultInstance();
        // Ascending order, so the oldest rule comes first, unlike PackingItem.getItems.
        RealmResults<RandomRuleItem> randomRuleItemList = realm.where(RandomRuleItem.class).sort("addTime", Sort.ASCENDING).findAll();
        List<RandomRuleItem> randomRuleItems = realm.copyFromRealm(randomRuleItemList);
        realm.close();
        return randomRuleItems;
    }

    public static RandomRuleItem getItemByRuleName(String ruleNameStr) {
        Realm realm = Realm.getDefaultInstance();
        RandomRuleItem randomRuleItem = realm.where(RandomRuleItem.class).equalTo("ruleName", ruleNameStr).findFirst();
        if (randomRuleItem != null)
            randomRuleItem = realm.copyFromRealm(randomRuleItem);
        realm.close();
        return randomRuleItem;
    }

    public static void insertItem(RandomRuleItem randomRuleItem) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(randomRuleItem);
        realm.commitTransaction();
        realm.close();
    }

    public static boolean isItemExisted(String ruleItemsStr) {
        Realm realm = Realm.getDefaultInstance();
        // Exact string equality on the stored JSON; no parsing or normalizing is done.
        RandomRuleItem randomRuleItem = realm.where(RandomRuleItem.class).equalTo("ruleItems", ruleItemsStr).findFirst();
        // Closing before the return is fine here, since only the null check is used and the
        // managed object is never read.
        realm.close();
        return (randomRuleItem != null);
    }

    public static void deleteItemByRuleName(String ruleNameStr) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RandomRuleItem randomRuleItem = realm.where(RandomRuleItem.class).equalTo("ruleName", ruleNameStr).findFirst();
        if (randomRuleItem != null) {
            randomRuleItem.deleteFromRealm();
        }
        realm.commitTransaction();
        realm.close();
    }

    public String realmGet$ruleName() {
        return ruleName;
    }

    public void realmSet$ruleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public void realmSet$ruleItems(String ruleItems) {
        this.ruleItems = ruleItems;
    }

    public void realmSet$addTime(Date addTime) {
        this.addTime = addTime;
    }
}
