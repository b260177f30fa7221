/*
 * Holds the request paths, JSON keys and extra keys for a product shopping API, and turns one
 * product JSON object into a ShopProduct. ProductFilter carries search state: it can be built
 * from, or written to, a compact JSON string whose "fl" array tags each value with a one-letter
 * prefix, and getParams turns it into HTTP request parameters. getShopProduct drives the parsing
 * and calls the small readers for image url, sizes, category, image list and stock items; these
 * fall back to defaults through getJsonProperty and getDeepJsonProperty instead of throwing.
 * Category and canonical color lookups read the static CATEGORY_MAP and COLOR_MAP, so init must
 * run before products are parsed, or those lookups find nothing.
 */
package com.lormerel.closet.shopv2.shopstyle;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;
import com.lormerel.closet.Constants;
import com.lormerel.closet.R;
import com.lormerel.closet.database.SettingItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopStyleUtils {
    /**
     * Every API path below carries UID as its pid query parameter, and getHostUrl prepends the
     * host, so each path starts with "/".
     */
    public static class Constant {

        /* API paths */
        public static final String UID              = "YOUR_SHOPSTYLE_PID";

        /**
         * Fill the %s with a list id through String.format; it becomes a path segment, and a page
         * holds at most 50 items.
         */
        public static final String LIST_PATH_FORMAT = "/api/v2/lists/%s/items?limit=50&pid=" + UID;

        public static final String PRODUCT_LIST_PATH    = "/api/v2/products?limit=50&pid=" + UID;

        public static final String PRODUCT_ITEM_PATH_FORMAT = "/api/v2/products/%s?pid=" + UID;

        public static final String HISTOGRAM_LIST_PATH  = "/api/v2/products/histogram?pid=" + UID;

        /**
         * depth=1 limits the category tree in the response to one level.
         */
        public static final String CATEGORY_LIST_PATH   = "/api/v2/categories?pid=" + UID + "&depth=1";

        public static final String BRAND_LIST_PATH      = "/api/v2/brands?pid=" + UID;

        public static final String STORE_LIST_PATH      = "/api/v2/retailers?pid=" + UID;

        /* Filter Key */
        public static final String CAT_KEY              = "cat";

        /* JSon Key */
        public static final String COUNT_KEY            = "count";

        public static final String LOCAL_NAME_KEY       = "localizedName";

        public static final String OFFSET_KEY           = "offset";

        public static final String RESPONSE_ROOT       = "root";

        public static final String RESPONSE_PRODUCTS   = "products";

        public static final String RESPONSE_PRODUCT    = "product";

        public static final String RESPONSE_BRANDS     = "brands";

        public static final String RESPONSE_RETAILERS  = "retailers";

        public static final String RESPONSE_CATEGORIES = "categories";

        public static final String RESPONSE_FAVORITES  = "favorites";

        public static final String RESPONSE_METADATA   = "metadata";

        public static final String RESPONSE_TOTAL      = "total";

        public static final String HISTOGRAM_KEY       = "Histogram";

        public static final String FILTERS_KEY         = "filters";

        public static final String PRICE_KEY           = "price";

        public static final String SALE_PRICE_KEY      = "salePrice";

        public static final String CLICK_URL_KEY       = "clickUrl";

        public static final String ID_KEY              = "id";

        public static final String NAME_KEY            = "name";

        public static final String BRAND_KEY           = "brand";

        public static final String RETAILER_KEY        = "retailer";

        public static final String PRICE_LABEL_KEY     = "priceLabel";

        public static final String SALE_PRICE_LABEL_KEY = "salePriceLabel";

        public static final String DESCRIPTION_KEY     = "description";

        public static final String IMAGE_KEY           = "image";

        public static final String ALTERNATE_IMAGES_KEY= "alternateImages";

        public static final String SIZES_KEY           = "sizes";

        public static final String SIZE_KEY            = "size";

        public static final String COLOR_KEY           = "color";

        public static final String COLORS_KEY          = "colors";

        public static final String STOCK_KEY           = "stock";

        public static final String CATEGORY_KEY        = "categories";

        public static final String CANONICAL_COLOR_KEY = "canonicalColors";

        /**
         * Shares the value "sizes" with SIZES_KEY: this one indexes into an image object,
         * SIZES_KEY into the product itself.
         */
        public static final String IMAGE_SIZES_KEY     = "sizes";

        public static final String IMAGE_URL_KEY       = "url";

        public static final String IMAGE_ORIGINAL      = "Original";

        public static final String IMAGE_XLARGE        = "XLarge";

        /**
         * getStockItems reads this key for each color's smaller image url.
         */
        public static final String IMAGE_SMALL         = "Medium";

        /* Filter Category*/

        public static final String BRAND_FILTER        = "Brand";

        public static final String RETAILER_FILTER     = "Retailer";

        public static final String PRICE_FILTER        = "Price";

        public static final String DISCOUNT_FILTER     = "Discount";

        public static final String SIZE_FILTER         = "Size";

        public static final String COLOR_FILTER        = "Color";

        public static final String CATEGORY_FILTER     = "Category";

        /**
         * The three sort values are stored in ProductFilter.sort and sent unchanged as the "sort"
         * parameter.
         */
        public static final String SORT_NEW            = "Recency";

        public static final String SORT_PRICE_HTL      = "PriceHiLo";

        public static final String SORT_PRICE_LTH      = "PriceLoHi";

    }

    /**
     * String keys whose values equal their own field names.
     */
    public static class Extra {
        public static final String INIT_PRODUCT_FILTER = "INIT_PRODUCT_FILTER";

        public static final String PRODUCT_FILTER      = "PRODUCT_FILTER";

        public static final String CURRENT_TAB         = "CURRENT_TAB";

        public static final String CURRENT_ROOT_CAT    = "CURRENT_ROOT_CAT";

        public static final String LIST_ID             = "LIST_ID";

        public static final String TITLE               = "TITLE";

        public static final String PRODUCT_URL         = "PRODUCT_URL";

        public static final String PRODUCT_ID          = "PRODUCT_ID";

        public static final String PRODUCT_OBJECT      = "PRODUCT_OBJECT";

        public static final String SELECTED_COLOR      = "SELECTED_COLOR";

        public static final String FILTER_GROUP        = "FILTER_GROUP";
    }

    /**
     * Search state for one product query; the public fields are changed directly by callers, and
     * the string form from toString can be fed back to the string constructor.
     */
    public static class ProductFilter {
        private static final Gson gson = new Gson();

        public String       keyWord;

        public List<String> categories;

        public List<String> brands;

        public List<String> retailers;

        public List<String> prices;

        public List<String> sales;

        public List<String> sizes;

        public List<String> colors;

        public String       sort;

        /**
         * Seeds categories with the root id from the gender setting, so a new filter always has
         * one category.
         */
        public ProductFilter() {
            keyWord    = "";

            categories = new ArrayList<>();

            categories.add(getRootCategoryID());

            brands     = new ArrayList<>();

            retailers  = new ArrayList<>();

            prices     = new ArrayList<>();

            sales      = new ArrayList<>();

            sizes      = new ArrayList<>();

            colors     = new ArrayList<>();

            sort       = "";
        }

        /**
         * Reads the string written by toString. Unlike the no-arg constructor it does not add the
         * root category unless parsing fails.
         */
        public ProductFilter(String jsonString) {
            keyWord    = "";

            categories = new ArrayList<>();

            brands     = new ArrayList<>();

            retailers  = new ArrayList<>();

            prices     = new ArrayList<>();

            sales      = new ArrayList<>();

            sizes      = new ArrayList<>();

            colors     = new ArrayList<>();

            sort       = "";

            try {
                JSONObject object = new JSONObject(jsonString);

                if (object.has("fts"))
                    keyWord = object.getString("fts");

                if (object.has(Constant.CAT_KEY)) {
                    JSONArray catArray = object.getJSONArray(Constant.CAT_KEY);

                    for (int i = 0; i < catArray.length(); ++i) {
                        String cat = catArray.getString(i);

                        categories.add(cat);
                    }
                }

                if (object.has("fl")) {
                    JSONArray fl = object.getJSONArray("fl");

                    for (int i = 0; i < fl.length(); ++i) {
                        String cell = fl.getString(i);

                        // Strips the one-letter tag, so "b123" adds "123" to brands. An empty cell
                        // makes substring(1) throw, which ends the loop in the catch below.
                        String valueString = cell.substring(1);

                        // Only the first character picks the list; a cell with any other first
                        // letter is dropped.
                        if (cell.startsWith("b"))
                            brands.add(valueString);
                        else if (cell.startsWith("r"))
                            retailers.add(valueString);
                        else if (cell.startsWith("p"))
                            prices.add(valueString);
                        else if (cell.startsWith("d"))
                            sales.add(valueString);
                        else if (cell.startsWith("s"))
                            sizes.add(valueString);
                        else if (cell.startsWith("c"))
                            colors.add(valueString);
                    }
                }

                if (object.has("sort")) {
                    sort = object.getString("sort");
                }
            }
            catch (Exception e) {
                // Any parse failure appends the root category so the filter still has one; values
                // read before the failure are kept, and the root id lands after them.
                categories.add(getRootCategoryID());
            }
        }

        /**
         * Writes the JSON the string constructor reads back. An empty keyword, sort or fl list is
         * left out of the output.
         */
        @Override
        public String toString() {
            JsonObject filterObj = new JsonObject();

            if (!keyWord.isEmpty())
                filterObj.addProperty("fts", keyWord);

            if (categories.size() > 0) {
                JsonArray catArray = new JsonArray();
                // Only the last category is written, so categories ["women", "x"] come back as
                // ["x"] after a round trip.
                catArray.add(categories.get(categories.size() - 1));

                filterObj.add(Constant.CAT_KEY, catArray);
            }

            // gather filter items
            JsonArray flArray = new JsonArray();
            for (String brand : brands)
                flArray.add("b" + brand);
            for (String retailer : retailers)
                flArray.add("r" + retailer);
            for (String price : prices)
                flArray.add("p" + price);
            for (String dis : sales)
                flArray.add("d" + dis);
            for (String size : sizes)
                flArray.add("s" + size);
            for (String color : colors)
                flArray.add("c" + color);

            if (flArray.size() > 0)
                filterObj.add("fl", flArray);

            if (!sort.isEmpty())
                filterObj.addProperty("sort", sort);

            return filterObj.toString();
        }

        /**
         * Builds the query parameters for a product request from the same fields that toString
         * writes.
         */
        public RequestParams getParams() {
            RequestParams params = new RequestParams();

            // put in keyword
            if (!keyWord.isEmpty())
                params.put("fts", keyWord);

            // category
            for (String cat : categories) {
                // Each put with a String under the same key replaces the earlier value in
                // RequestParams, so only the last category is sent, the same one toString keeps.
                params.put(Constant.CAT_KEY, cat);
            }

            // gather filter items
            Set<String> flSet = new HashSet<>();
            for (String brand : brands)
                flSet.add("b" + brand);
            for (String retailer : retailers)
                flSet.add("r" + retailer);
            for (String price : prices)
                flSet.add("p" + price);
            for (String dis : sales)
                flSet.add("d" + dis);
            for (String size : sizes)
                flSet.add("s" + size);
            for (String color : colors)
                flSet.add("c" + color);

            // Put even when empty, so "fl" is handed to RequestParams on every call.
            params.put("fl", flSet);

            if (!sort.isEmpty())
                params.put("sort", sort);

            return params;
        }
    }

    /**
     * Built by getStockItems for each color that appears both in the product's stock entries and
     * in its colors array.
     */
    public static class StockItem {
        public String color;

        public String imageUrl;

        public String smallImageUrl;

        public List<String> sizes;

        public List<String> canonicalColors;
    }

    /**
     * priceValue and salePriceValue are -1 when the price key is missing, and defaultIndex is -1
     * when no stock item's image matches imageUrl.
     */
    public static class ShopProduct {
        public String           id;

        public String           brand;

        public String           retailer;

        public String           itemName;

        public String           priceLabel;

        public String           salePriceLabel;

        public int              priceValue;

        public int              salePriceValue;

        public String           description;

        public String           imageUrl;

        public String           clickUrl;

        public List<String>     sizes;

        public List<String>     allImageUrls;

        public List<StockItem>  stockItems;

        public int              defaultIndex;

        public Pair<String, String>  categoryPair;
    }

    /**
     * A stored location value such as "shop_location_X" becomes the string key
     * "shop_location_host_X"; replace changes every occurrence. With no stored value the US host
     * resource is used, and the path is appended with no separator.
     */
    public static String getHostUrl(Context context, String path) {
        String location = SettingItem.getValueByKey(SettingItem.SettingItemKey.SHOPLOCATION_KEY);

        String host = context.getString(R.string.shop_location_host_us);

        if (location != null) {
            String stringKey = location.replace("shop_location", "shop_location_host");

            host = Constants.getStringByKey(context, stringKey);
        }

        return host + path;
    }

    /**
     * A null setting or "shop_gender_women" gives "women"; any other stored value gives "men".
     */
    public static String getRootCategoryID() {
        String gender = SettingItem.getValueByKey(SettingItem.SettingItemKey.SHOPGENDER_KEY);

        return (gender == null || gender.equals("shop_gender_women")) ? "women" : "men";
    }

    public static void alertConnectError(Context context) {
        String alertString = context.getString(R.string.shop_alert_connection_failed);

        Toast.makeText(context, alertString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Walks image, then sizes, then the given size name, then url; a missing level or a value of
     * the wrong type makes it return null.
     */
    @Nullable
    public static String getImageUrl(JSONObject product, String size) {
        String url = null;

        try {
            JSONObject image = product.getJSONObject(Constant.IMAGE_KEY);
            JSONObject sizes = image.getJSONObject(Constant.IMAGE_SIZES_KEY);
            JSONObject filledSize = sizes.getJSONObject(size);
            url = filledSize.getString(Constant.IMAGE_URL_KEY);
        }
        catch (Exception e) {
            url = null;
        }

        return url;
    }

    /**
     * A null object or a missing key gives the default; a present key returns its stored value,
     * which is JSONObject.NULL for an explicit JSON null.
     */
    public static Object getJsonProperty(JSONObject object, String key, Object defaultValue) {
        try {
            return object.get(key);
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Each key but the last must name a nested object: a missing one is replaced by an empty
     * JSONObject so the last lookup returns the default, and a non-object value fails the cast and
     * the catch returns the default. For example, keys {"brand","name"} give "X" on
     * {"brand":{"name":"X"}} and the default on {}.
     */
    public static Object getDeepJsonProperty(JSONObject object, String[] keys, Object defaultValue) {
        if (keys.length == 0)
            return defaultValue;

        try {
            JSONObject parent = object;

            for (int i = 0; i < keys.length - 1; ++i) {
                parent = (JSONObject) getJsonProperty(parent, keys[i], new JSONObject());
            }

            return getJsonProperty(parent, keys[keys.length - 1], defaultValue);
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * null, the value for a missing key, gives -1; Double and Float are rounded, so 19.5 gives 20;
     * Integer is returned as is; any other type, such as Long, String or JSONObject.NULL, gives 0.
     */
    public static int getPrice(Object priceObject) {
        if (priceObject == null)
            return -1;

        if (priceObject instanceof Double) {
            Double price = (Double)priceObject;

            return (int) Math.round(price);
        }

        if (priceObject instanceof Float) {
            Float price = (Float)priceObject;

            return Math.round(price);
        }

        if (priceObject instanceof Integer) {
            return (Integer) priceObject;
        }

        return 0;
    }

    /**
     * Category id to a pair of strings, replaced by init; it stays empty until then.
     */
    public static HashMap<String, Pair<String, String>> CATEGORY_MAP = new HashMap<>();

    /**
     * Canonical color id to a color name key, filled by init through initColorMap.
     */
    public static HashMap<String, String> COLOR_MAP    = new HashMap<>();

    /**
     * Looks only at the first category entry. It returns null when the array is empty, the entry
     * has no id, or the id is not in CATEGORY_MAP.
     */
    public static Pair<String, String> getProductCategory(JSONObject product) {
        JSONArray categories = (JSONArray) getJsonProperty(product, Constant.CATEGORY_KEY, new JSONArray());

        try {
            JSONObject category = categories.getJSONObject(0);

            String category_id  = category.getString(Constant.ID_KEY);

            return CATEGORY_MAP.containsKey(category_id) ? CATEGORY_MAP.get(category_id) : null;
        }
        catch (Exception e) {
        }

        return null;
    }

    /**
     * Keeps the response order. Entries whose name is missing or empty are skipped, and a
     * non-object entry throws and is skipped by the catch.
     */
    public static List<String> getProductSizes(JSONObject product) {
        List<String> sizes = new ArrayList<>();

        JSONArray sizeArray = (JSONArray) getJsonProperty(product, Constant.SIZES_KEY, new JSONArray());

        for (int i = 0; i < sizeArray.length(); ++i) {
            try {
                String size = (String) getJsonProperty(sizeArray.getJSONObject(i), Constant.NAME_KEY, "");

                if (size.length() > 0)
                    sizes.add(size);
            }
            catch (Exception e) {
                continue;
            }
        }

        return sizes;
    }

    /**
     * First groups stock sizes by color name, then reads image urls and canonical colors for each
     * entry in the colors array, then joins the two by color name. The result follows HashMap
     * iteration order, not the order in the response.
     */
    public static List<StockItem> getStockItems(JSONObject product, String defaultUrl) {
        List<StockItem> items = new ArrayList<>();

        HashMap<String, List<String>> sizeStockMap = new HashMap<>();

        JSONArray stocks = (JSONArray) getJsonProperty(product, Constant.STOCK_KEY, new JSONArray());

        for (int i = 0; i < stocks.length(); ++i) {
            try {
                JSONObject stock = stocks.getJSONObject(i);

                String color = (String)getDeepJsonProperty(stock, new String[] { "color", "name" }, "");

                String size  = (String)getDeepJsonProperty(stock, new String[] { "size", "name" }, "");

                // store color -> sizes in to sizeStockMap
                if (color.length() > 0) {
                    if (sizeStockMap.containsKey(color)) {
                        if (size.length() > 0)
                            sizeStockMap.get(color).add(size);
                    }
                    else {
                        List<String> sizes = new ArrayList<>();

                        if (size.length() > 0)
                            sizes.add(size);

                        sizeStockMap.put(color, sizes);
                    }
                }
            }
            catch (Exception e) {
                continue;
            }
        }

        JSONArray colors = (JSONArray) getJsonProperty(product, Constant.COLORS_KEY, new JSONArray());

        HashMap<String, Pair<String, String>> imageUrlMap = new HashMap<>();

        HashMap<String, List<String>> canonicalColorMap = new HashMap<>();

        for (int i = 0; i < colors.length(); ++i) {
            try {
                JSONObject colorObj = colors.getJSONObject(i);

                String color = (String)getJsonProperty(colorObj, Constant.NAME_KEY, "");

                // The Original url falls back to defaultUrl, and the smaller url falls back to the
                // Original one, so both are null only when defaultUrl is null.
                String size1 = (String)getDeepJsonProperty(colorObj, new String[] { Constant.IMAGE_KEY, Constant.IMAGE_SIZES_KEY, Constant.IMAGE_ORIGINAL, Constant.IMAGE_URL_KEY }, null);

                String size2 = (String)getDeepJsonProperty(colorObj, new String[] { Constant.IMAGE_KEY, Constant.IMAGE_SIZES_KEY, Constant.IMAGE_SMALL, Constant.IMAGE_URL_KEY }, null);

                if (size1 == null)
                    size1 = defaultUrl;

                if (size2 == null)
                    size2 = size1;

                // A repeated color name overwrites the earlier entry in both maps.
                imageUrlMap.put(color, new Pair<>(size1, size2));

                List<String> canonicalColors = new ArrayList<>();

                JSONArray arrayColors = (JSONArray) getJsonProperty(colorObj, Constant.CANONICAL_COLOR_KEY, new JSONArray());

                for (int j = 0; j < arrayColors.length(); ++j) {
                    JSONObject canonicalObj = arrayColors.getJSONObject(j);

                    String id = (String)getJsonProperty(canonicalObj, Constant.ID_KEY, "");

                    // Ids not in COLOR_MAP are skipped, and indexOf keeps each name once even if
                    // two ids map to it.
                    if (!id.isEmpty() && COLOR_MAP.containsKey(id)) {
                        String canonicalName = COLOR_MAP.get(id);

                        if (canonicalColors.indexOf(canonicalName) < 0)
                            canonicalColors.add(canonicalName);
                    }
                }

                canonicalColorMap.put(color, canonicalColors);
            }
            catch (Exception e) {
                // The image pair is already stored at this point, so a failure while reading
                // canonical colors still leaves the color with its images and an empty canonical
                // list.
                continue;
            }
        }

        // now we have sizeStockMap and imageUrlMap, we could build stock items now.
        for (Map.Entry<String, List<String>> entry : sizeStockMap.entrySet()) {
            String color = entry.getKey();

            List<String> sizes = entry.getValue();

            // Sorts the list held in the map in place and as strings, so "10" comes before "8".
            Collections.sort(sizes);

            StockItem item = new StockItem();

            item.color = color;

            item.sizes = sizes;

            // Colors that appear in stock but not in the colors array get no image entry and are
            // dropped.
            if (imageUrlMap.containsKey(color)) {
                Pair<String, String> pair = imageUrlMap.get(color);

                item.imageUrl = pair.first;

                item.smallImageUrl = pair.second;

                item.canonicalColors = new ArrayList<>();

                if (canonicalColorMap.containsKey(color))
                    item.canonicalColors = canonicalColorMap.get(color);

                items.add(item);
            }
        }

        return items;
    }

    // default url first, then the alternate images; duplicates dropped, at most 6 urls.
    public static List<String> getAllImageUrls(JSONObject product, String defaultUrl) {
        // defaultUrl may be null; it is still added first, so the list can start with null.
        List<String> allUrls = new ArrayList<>();

        allUrls.add(defaultUrl);

        JSONArray array = (JSONArray) getJsonProperty(product, Constant.ALTERNATE_IMAGES_KEY, new JSONArray());

        for (int i = 0; i < array.length(); ++i) {
            try {
                JSONObject image = array.getJSONObject(i);

                // Alternate images hold sizes directly, with no "image" level as in getImageUrl.
                String url = (String) getDeepJsonProperty(image, new String[] { Constant.IMAGE_SIZES_KEY, Constant.IMAGE_ORIGINAL, Constant.IMAGE_URL_KEY }, null);

                if (url != null)
                    allUrls.add(url);
            }
            catch (Exception e) {
                continue;
            }
        }

        List<String> rest = new ArrayList<>();

        // Stops as soon as 6 distinct urls are collected; for example [A, B, A, C] gives [A, B,
        // C].
        for (int i = 0; i < allUrls.size(); ++i) {
            if (!rest.contains(allUrls.get(i)))
                rest.add(allUrls.get(i));

            if (rest.size() >= 6)
                break;
        }

        return rest;
    }

    /**
     * imageUrl is read before allImageUrls and stockItems because both use it as their fallback
     * url.
     */
    public static ShopProduct getShopProduct(Context context, JSONObject product) {
        ShopProduct p = new ShopProduct();

        // The id must be stored as an integer; a missing id gives -1, which becomes an empty
        // string.
        int id = (Integer)getJsonProperty(product, Constant.ID_KEY, -1);

        p.id = (id >= 0) ? Integer.toString(id) : "";

        p.brand = (String)getDeepJsonProperty(product, new String[] { Constant.BRAND_KEY, Constant.NAME_KEY }, "");

        p.retailer = (String)getDeepJsonProperty(product, new String[] { Constant.RETAILER_KEY, Constant.NAME_KEY }, "");

        p.itemName = (String)getJsonProperty(product, Constant.NAME_KEY, "");

        p.priceLabel = (String)getJsonProperty(product, Constant.PRICE_LABEL_KEY, "");

        p.salePriceLabel = (String)getJsonProperty(product, Constant.SALE_PRICE_LABEL_KEY, "");

        p.priceValue = getPrice(getJsonProperty(product, Constant.PRICE_KEY, null));

        p.salePriceValue = getPrice(getJsonProperty(product, Constant.SALE_PRICE_KEY, null));

        p.description = (String)getJsonProperty(product, Constant.DESCRIPTION_KEY, "");

        p.imageUrl = getImageUrl(product, Constant.IMAGE_ORIGINAL);

        p.clickUrl = (String)getJsonProperty(product, Constant.CLICK_URL_KEY, "");

        p.sizes = getProductSizes(product);

        p.categoryPair = getProductCategory(product);

        p.allImageUrls = getAllImageUrls(product, p.imageUrl);

        p.stockItems = getStockItems(product, p.imageUrl);

        // Picks the first stock item whose Original image equals the product image. A color
        // without its own image falls back to the product image, so it can match too; defaultIndex
        // stays -1 when nothing matches or imageUrl is null.
        p.defaultIndex = -1;

        for (int i = 0; i < p.stockItems.size(); ++i) {
            if (p.imageUrl != null && p.imageUrl.equals(p.stockItems.get(i).imageUrl)) {
                p.defaultIndex = i;

                break;
            }
        }

        return p;
    }

    /**
     * Keys are the canonical color ids that getStockItems looks up; values are the names added to
     * StockItem.canonicalColors.
     */
    public static HashMap<String, String> initColorMap(Context context) {
        HashMap<String, String> map = new HashMap<>();

        map.put("7",  "color_red");

        map.put("3",  "color_orange");

        map.put("4",  "color_yellow");

        map.put("13", "color_green");

        map.put("10", "color_blue");

        map.put("8",  "color_purple");

        map.put("17", "color_pink");

        map.put("16", "color_black");

        map.put("15", "color_white");

        map.put("14", "color_grey");

        map.put("20", "color_beige");

        map.put("1",  "color_brown");

        map.put("18", "color_gold");

        map.put("19", "color_silver");

        return map;
    }

    /**
     * Replaces both static maps. Call it before getShopProduct, or products get a null
     * categoryPair and empty canonical color lists.
     */
    public static void init(Context context) {
        CATEGORY_MAP = ShopStyleCategoryMap.initCategoryMap(context);

        COLOR_MAP    = initColorMap(context);
    }
}
