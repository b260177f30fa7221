/*
 * Builds GET URLs for a GraphQL product API. It holds query strings for a single item, several
 * items, a product search, a count and a grouped count, each with a fixed field selection.
 * Variables come either as a raw JsonObject or as ShopAPI.ShopParams, and the second form is first
 * narrowed by category and by the gender stored in the settings. Both forms encode the query and
 * its variables as the query-string parameters "query" and "variables".
 */
package com.lormerel.closet.data;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.lormerel.closet.database.SettingItem;

import java.util.Arrays;

public class GraphQL {

    // SERVER constants

    private static String[] ItemProps = {
            "id",
            "name",
            "brand",
            "store",
            "firstCategory",
            "secondCategory",
            "currency",
            "price",
            "salePrice",
            "images",
            "clickUrl",
            "status",
            "description",
            "colors",
            "rawColors",
            "rawSizes"
    };

    /**
     * The smaller field set used for lists. It omits description, colors, rawColors and rawSizes,
     * which only the single-item query asks for.
     */
    private static String[] SimpleItemProps = {
            "id",
            "name",
            "brand",
            "store",
            "firstCategory",
            "secondCategory",
            "currency",
            "price",
            "salePrice",
            "images",
            "clickUrl",
            "status"
    };


    public static String host = "https://graph.shop-api.example/graphql?";


    /**
     * Field names are joined with newlines, which GraphQL treats as separators, so adding a field
     * needs only a new array entry.
     */
    public static String ItemQuery = "query ItemQuery($id: String){" +
            "item(id:$id){" + TextUtils.join("\n", ItemProps) + "}}";
    public static String MultiItemQuery = "query ItemMultiQuery($ids: [String]){itemMulti(ids:$ids){" + TextUtils.join("\n", SimpleItemProps) + "}}";
    public static String ProductsQuery = "query ProductsQuery($where: ItemWhereInput, $search: String, $orderBy: ItemOrderByInput, $first: Int, $skip: Int){\n" +
            "items(where: $where, search: $search, orderBy: $orderBy, first: $first, skip: $skip) {" + TextUtils.join("\n", SimpleItemProps) + "}}";
    public static String ProductCountQuery = "query ProductCountQuery($where: ItemWhereInput, $search: String){count(where: $where, search: $search)}";
    /**
     * Asks for at most 3000 groups, each returning its option value and its item count.
     */
    public static String GroupQuery = "query GroupQuery($where: ItemWhereInput, $search: String, $groupby: GroupByField!){\n" +
            "group(where: $where, search: $search, groupby: $groupby, first: 3000) {" +
            "option\ncount}}";

    /**
     * A missing setting or "shop_gender_women" gives "women"; any other stored value gives "men".
     */
    private static String getGender() {
        String gender = SettingItem.getValueByKey(SettingItem.SettingItemKey.SHOPGENDER_KEY);
        if (gender == null || gender.equals("shop_gender_women")) {
            return "women";
        }
        return "men";
    }

    @Nullable
    private static RequestParams convertQueryToParams(String query, JsonObject payload) {
        try {

            JsonObject params = payload.deepCopy(); // values will be changed

            RequestParams result = new RequestParams();
            result.put("query", query);
            result.put("variables", params.toString());

            return result;


        } catch (JsonIOException ioException) {
            return null;
        }
    }

    @Nullable
    private static RequestParams convertQueryToParams(String query, ShopAPI.ShopParams shopParams) {
        try {

            // Working on a copy keeps the caller's params free of the category and gender filters
            // added below.
            ShopAPI.ShopParams params = shopParams.deepCopy(); // values will be changed

            // The filters are added only when a where clause exists, so queries without one are
            // sent unfiltered.
            if (params.where != null) {
                // exclude unwanted categories
                params.where.firstCategory_not_in = Arrays.asList("Kids", "Home");
                // Matches items marked unisex as well as those of the chosen gender.
                params.where.gender_in = Arrays.asList("unisex", getGender());
            }

            RequestParams result = new RequestParams();
            result.put("query", query);
            // The variables text comes from ShopParams' own toString.
            result.put("variables", params.toString());

            return result;


        } catch (JsonIOException ioException) {
            return null;
        }
    }


    /**
     * Returns null when building the parameters fails, so callers must check before requesting.
     */
    public static String convertQueryToUrl(String query, JsonObject params) {
        RequestParams request = convertQueryToParams(query, params);
        if (request == null) {
            return null;
        }

        // Passing false leaves the parameter values URL-encoded normally rather than treating them
        // as already encoded.
        return AsyncHttpClient.getUrlWithQueryString(false, host, request);
    }

    public static String convertQueryToUrl(String query, ShopAPI.ShopParams params) {
        RequestParams request = convertQueryToParams(query, params);
        if (request == null) {
            return null;
        }

        return AsyncHttpClient.getUrlWithQueryString(false, host, request);
    }

}
