/*
 * Tests the shop's data rules: the GraphQL variables built from search parameters, the reading of
 * a product's JSON, size and category mapping, and the favorite cache. variablesOf turns the
 * parameters into a request URL and parses its variables query parameter back into JSON, so the
 * assertions see exactly what would be sent. loadFavorites collects the two answers that
 * loadAllFavoriteProducts gives, and the cache test uses it to compare a fresh cache with a stale
 * one.
 */
package com.lormerel.closet.shopv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lormerel.closet.data.GraphQL;
import com.lormerel.closet.data.ShopAPI;
import com.lormerel.closet.data.cache.FavoriteCache;
import com.lormerel.closet.database.SettingItem;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ShopRulesTest extends ShopTestCase {

    private static JsonObject variablesOf(ShopAPI.ShopParams params) {
        // The query is sent as a GET, so the variables sit as JSON in the URL's "variables"
        // parameter, and reading it back shows the request as the server receives it.
        String url = GraphQL.convertQueryToUrl(GraphQL.ProductsQuery, params);
        return new Gson().fromJson(Uri.parse(url).getQueryParameter("variables"), JsonObject.class);
    }

    @Test
    public void queryVariablesAddTheShopperAndCategoryFiltersToACopy() {
        ShopAPI.ShopParams params = new ShopAPI.ShopParams();
        params.where.brand_in_ci = Arrays.asList("Acme");
        params.first = 50;
        JsonObject variables = variablesOf(params);
        // Only brand_in_ci was set, yet the sent filter gains the excluded first categories Kids
        // and Home and the default gender list unisex and women.
        assertEquals("{\"brand_in_ci\":[\"Acme\"],\"firstCategory_not_in\":[\"Kids\",\"Home\"],\"gender_in\":[\"unisex\",\"women\"]}",
                variables.get("where").toString());
        assertEquals(50, variables.get("first").getAsInt());
        assertFalse(variables.has("search"));
        // The added filters go into a copy, so the caller's params keep gender_in null and can be
        // reused.
        assertNull(params.where.gender_in);

        // Setting the shop gender to men changes the added gender filter to unisex and men on the
        // next build from the same params.
        SettingItem.setValueByKey(SettingItem.SettingItemKey.SHOPGENDER_KEY, "shop_gender_men");
        assertEquals("[\"unisex\",\"men\"]", variablesOf(params).getAsJsonObject("where").get("gender_in").toString());
    }

    @Test
    public void productPricesSizesAndCategoriesAreRead() throws Exception {
        // This JSON tests edge cases: a numeric id gives an empty id, "12.50" in GBP becomes the
        // label "£12.5", a null sale price gives an empty sale label, and teal is dropped from the
        // colors while red maps to color_red.
        ShopAPI.ShopProduct plain = ShopAPI.getShopProduct(new JSONObject(
                "{\"id\":123,\"price\":\"12.50\",\"salePrice\":null,\"currency\":\"GBP\",\"colors\":[\"red\",\"teal\"]}"));
        assertEquals("", plain.id);
        assertEquals("\u00A312.5", plain.priceLabel);
        assertEquals("", plain.salePriceLabel);
        assertEquals(Collections.singletonList("color_red"), plain.colors);
        // A sale price equal to the price is not shown as a sale.
        assertEquals("", ShopAPI.getShopProduct(new JSONObject("{\"price\":100,\"salePrice\":100}")).salePriceLabel);
        // A sale price of 0 is still shown as "0", and an unknown currency code gives bare numbers
        // with no symbol.
        ShopAPI.ShopProduct free = ShopAPI.getShopProduct(new JSONObject("{\"price\":10,\"salePrice\":0,\"currency\":\"XYZ\"}"));
        assertEquals("0", free.salePriceLabel);
        assertEquals("10", free.priceLabel);
        // The simple name drops the brand, whatever its letter case, and everything from the comma
        // on.
        assertEquals("Wide Leg Trousers", ShopAPI.getProductSimpleName("HALDEN Wide Leg Trousers, Plum", "Halden"));

        List<String> sizes = new ArrayList<>();
        // Raw size codes map as follows: w is a waist size, s with a decimal is a US shoe size,
        // s38 is an EU shoe size, 10 is US and 42 is EU, and an unknown code such as xl is kept
        // unchanged.
        for (String size : Arrays.asList("one size", "w30", "s8.5", "s38", "10", "42", "xl")) {
            sizes.add(ShopV2Helper.Companion.mapSizeName(context(), size));
        }
        assertEquals(Arrays.asList("One size", "Waist 30", "US shoe 8.5", "EU shoe 38", "US 10", "EU 42", "xl"), sizes);

        // Dresses map to a category with an empty subcategory, Hats map to both a category and a
        // subcategory, and pairs with no mapping give two empty strings.
        assertEquals(Pair.create("category_dresses", ""), ShopAPI.mapCategory("Clothing", "Dresses"));
        assertEquals(Pair.create("category_accessories", "subcategory_accessories_hats"), ShopAPI.mapCategory("Accessories", "Hats"));
        assertEquals(Pair.create("category_shoes", ""), ShopAPI.mapCategory("Shoes", "Loafers & Slip-Ons"));
        assertEquals(Pair.create("", ""), ShopAPI.mapCategory("Clothing", "Bridal"));
        assertEquals(Pair.create("", ""), ShopAPI.mapCategory("Home", "Bedding"));
    }

    /** The two answers of loadAllFavoriteProducts: the cached products, then the merged list. */
    private static List<List<String>> loadFavorites(String... ids) {
        List<List<String>> answers = new ArrayList<>();
        ShopAPI.loadAllFavoriteProducts(context(), Arrays.asList(ids), new ShopAPI.FetchProductsListener() {
            @Override
            public void onSuccess(List<ShopAPI.ShopProduct> products) {
                List<String> names = new ArrayList<>();
                for (ShopAPI.ShopProduct product : products) {
                    names.add(product.name);
                }
                answers.add(names);
            }

            @Override
            public void onFailure(Throwable t) {
                // Throwing inside the listener makes any failed load fail the test.
                throw new AssertionError(t);
            }
        });
        // The listener is called twice, once from the cache and once after the fetch, so the
        // helper waits for both answers.
        await(() -> answers.size() == 2);
        return answers;
    }

    @Test
    public void favoriteCacheServesFreshProductsAndRefetchesStaleOnes() {
        FavoriteCache cache = FavoriteCache.getInstance(context());
        // ShopTestCase clears the singleton before each test, so this cache starts with no version
        // and counts as expired.
        assertTrue(cache.isExpired());
        ShopAPI.ShopProduct cached = new ShopAPI.ShopProduct();
        cached.id = "1034";
        cached.name = "Kept name";
        cache.setAll(Collections.singletonList(cached));
        // A version 23 hours old counts as fresh, while one 25 hours old (set further down) counts
        // as expired, so the limit lies between them.
        cache.setVersion(new Date(System.currentTimeMillis() - 23 * 3600_000L));
        assertFalse(cache.isExpired());

        List<List<String>> answers = loadFavorites("1022", "1034");
        // The first answer holds only the cached product; the second adds 1022, fetched from the
        // server, and keeps the cached name for 1034 instead of refetching it.
        assertEquals(Arrays.asList("Kept name"), answers.get(0));
        assertEquals(Arrays.asList("Bellwether Zip Hoodie", "Kept name"), answers.get(1));

        cache.setVersion(new Date(System.currentTimeMillis() - 25 * 3600_000L));
        assertTrue(cache.isExpired());
        // With a stale cache, 1034 is fetched again, so its server name replaces "Kept name", and
        // the cache is renewed.
        answers = loadFavorites("1034");
        assertEquals(Arrays.asList("Halden Wide Leg Trousers"), answers.get(1));
        assertFalse(cache.isExpired());
        assertEquals("Halden Wide Leg Trousers", cache.getAll().get("1034").name);
    }
}
