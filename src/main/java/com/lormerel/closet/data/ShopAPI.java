/*
 * Turns shop queries into asynchronous GraphQL requests and the JSON replies into ShopProduct
 * objects, then reports each result through a small listener interface. Filters, paging and sort
 * live in ShopParams. The fetch methods hand either ShopParams or a variables object to GraphQL
 * and send the request through OKHttpHelper.asyncRequest. In the callback they cast data.* to the
 * expected shape, so a parse or cast error inside it becomes onFailure. getShopProduct maps
 * fields, falls back to defaults through the getJsonProperty overloads, and translates shop
 * categories and colors with mapCategory and mapColor. Outgoing ids get an "S_" prefix unless they
 * start with an uppercase letter, returned ids lose a leading "S_", and favorites merge
 * FavoriteCache contents with a batched fetch of the ids the cache cannot serve.
 */
package com.lormerel.closet.data;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.lormerel.closet.data.cache.FavoriteCache;
import com.lormerel.closet.shopv2.shopstyle.ShopStyleUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopAPI {
    /**
     * JSON field names read by getShopProduct. getShopProductFromShopStyle reuses ID, NAME,
     * CURRENCY, PRICE, SALE_PRICE, CLICK_URL and DESCRIPTION but reads brand and store from nested
     * objects instead.
     */
    public static final String ID_KEY = "id";
    public static final String NAME_KEY = "name";
    public static final String BRAND_KEY = "brand";
    public static final String STORE_KEY = "store";
    public static final String FIRST_CAT_KEY = "firstCategory";
    public static final String SECOND_CAT_KEY = "secondCategory";
    public static final String CURRENCY_KEY = "currency";
    public static final String PRICE_KEY = "price";
    public static final String SALE_PRICE_KEY = "salePrice";
    public static final String IMAGES_KEY = "images";
    public static final String CLICK_URL_KEY = "clickUrl";
    public static final String STATUS_KEY = "status";
    public static final String DESCRIPTION_KEY = "description";
    public static final String COLORS_KEY = "colors";
    public static final String RAW_COLORS_KEY = "rawColors";
    public static final String RAW_SIZES_KEY = "rawSizes";

    /**
     * Six top-level shop categories with their second-level names. The child lists come from
     * Arrays.asList, so they are fixed-size and adding a child throws
     * UnsupportedOperationException. mapCategory does not branch on every child listed here:
     * Clothing/Bridal ends as an empty pair, while Shoes/Loafers & Slip-Ons falls back to
     * category_shoes with no subcategory.
     */
    public static final List<CategoryObject> CATEGORY_MAP = Arrays.asList(
            new CategoryObject("Clothing", Arrays.asList("Activewear", "Blazers", "Bridal", "Coats & Jackets", "Dresses", "Jeans", "Jumpsuit", "Pants", "Shirts", "Shorts", "Skirts", "Sleepwear", "Suits", "Sweaters", "Sweatshirt & Hoodies", "Swimwear", "Tees", "Tops", "Underwear")),
            new CategoryObject("Shoes", Arrays.asList("Athletic", "Boots", "Flats", "Loafers & Slip-Ons", "Pumps", "Sandals", "Sneakers")),
            new CategoryObject("Bags", Arrays.asList("Backpacks", "Briefcases", "Clutches", "Luggage", "Shoulder Bags", "Totes", "Wallets")),
            new CategoryObject("Accessories", Arrays.asList("Belts", "Gloves", "Hair Accessories", "Hats", "Scarves", "Socks", "Sunglasses", "Tech Accessories", "Ties", "Other Accessories")),
            new CategoryObject("Jewelry", Arrays.asList("Bracelets", "Earrings", "Necklaces", "Rings", "Watch", "Other Jewelry")),
            new CategoryObject("Beauty", Arrays.asList("Eyes", "Face", "Fragrance", "Grooming", "Hair", "Lips", "Makeup Tools", "Makeup Sets", "Nails", "Skincare"))
    );

    /**
     * Lowercase color names accepted by mapColor. Matching is exact and case-sensitive, so "Red"
     * or "gray" are not recognised. The list is fixed-size, but the field is not final and can be
     * reassigned.
     */
    public static List<String> SYSTEM_COLORS = Arrays.asList("red", "orange", "yellow", "green", "blue", "purple", "pink", "black", "white", "grey", "beige", "brown", "gold", "silver");

    /**
     * True when the id is non-empty and starts with an ASCII letter A to Z; such ids are sent as
     * they are. An empty id returns false instead of throwing.
     */
    private static boolean isNewProduct (String productID) {
        return productID.length() > 0 && productID.charAt(0) >= 'A' && productID.charAt(0) <= 'Z';
    }

    /**
     * Gives the id the server is sent: "12345" becomes "S_12345", while "ABC1" stays. An id
     * already holding the prefix, such as "S_12345", starts with 'S' and passes through unchanged
     * rather than becoming "S_S_12345".
     */
    private static String getShopV2ProductID(String productID) {
        return isNewProduct(productID) ? productID : "S_" + productID;
    }

    /**
     * Strips "S_" only when it sits at index 0, so "S_12345" becomes "12345". "AS_1" and
     * unprefixed ids such as "ABC1" come back unchanged.
     */
    private static String getRawProductID(String productID) {
        return productID.indexOf("S_") == 0 ? productID.substring("S_".length()) : productID;
    }

    /**
     * Maps a currency code to the symbol that prefixes price labels. Codes compare exactly, so
     * "usd" or any unlisted code yields an empty label and the price shows as a bare number. A
     * null code throws NullPointerException.
     */
    private static String getCurrencyLabel (String currencyString) {
        if (currencyString.equals("USD")) return "$";
        if (currencyString.equals("GBP")) return "\u00A3";
        if (currencyString.equals("EUR")) return "\u20AC";
        if (currencyString.equals("JPY")) return "\u00a5";
        if (currencyString.equals("CAD")) return "c$";
        if (currencyString.equals("AUD")) return "au$";
        return "";
    }

    // Given a product name and the brand, try to extract the simple name. e.g. Nike Axis Shoe -> Axis Shoe
    public static String getProductSimpleName (String productName, String brandName) {
        // Stays the full name when the brand is empty or when splitting on the brand leaves no
        // pieces.
        String nameWithoutBrand = productName;
        if (brandName.length() > 0) {
            // The brand is quoted so characters like "+" or "." match literally, and (?i) makes
            // the match case-insensitive. For "Foo Axis Shoe" with brand "foo" the split gives
            // ["", " Axis Shoe"].
            String[] brandSplitArray = productName.split("(?i)" + Pattern.quote(brandName));
            if (brandSplitArray.length > 0) {
                // With two or more pieces, the one after the first brand occurrence is kept, so
                // "Axis Foo Shoe" gives " Shoe" and text before the brand is dropped. A name equal
                // to the brand splits into only empty strings, which split() trims to a
                // zero-length array, so the length check keeps the full name.
                nameWithoutBrand = brandSplitArray.length > 1 ? brandSplitArray[1] : brandSplitArray[0];
            }
        }
        // Keeps the text before the first comma. If the name starts with a comma, as in ", Axis
        // Shoe", the first piece is blank and the second is used instead.
        String[] dashSplit = nameWithoutBrand.split(",");
        if (dashSplit[0].trim().length() == 0 && dashSplit.length > 1) {
            dashSplit[0] = dashSplit[1];
        }
        // Then cuts at the first spaced dash, so " Axis Shoe - Black" reduces to " Axis Shoe". A
        // bare hyphen as in "T-Shirt" is not a separator, and the same blank-first-piece rule
        // applies.
        String[] commaSplit = dashSplit[0].split(" - ");
        if (commaSplit[0].trim().length() == 0 && commaSplit.length > 1) {
            commaSplit[0] = commaSplit[1];
        }
        String finalString = commaSplit[0].trim();
        // Every step left only whitespace, so the original name is returned rather than an empty
        // title.
        if (finalString.length() == 0) {
            return productName;
        }
        return finalString;
    }

    /**
     * Builds a readable label for a saved search. A free-text search wins outright; otherwise the
     * parts are joined with single spaces in a fixed order: Sale, brand, store, categories. A
     * filter with discount_gt set, brand_in_ci ["Foo"] and secondCategory_in ["Sneakers", "Boots"]
     * gives "Sale Foo Sneakers, Boots".
     */
    public static String getSavedSearchNameFromParams (ShopAPI.ShopParams params) {
        try {
            // An empty search string counts as absent and falls through to the where filters.
            if (params.search != null && !params.search.isEmpty()) {
                return params.search;
            } else if (params.where != null) {
                ShopAPI.WhereParams where = params.where;
                List<String> outputList = new ArrayList<>();
                // if filtering by discount, add sale
                if (where.discount_gt != null) {
                    outputList.add("Sale");
                }
                // If exactly one brand is specified, add it.
                if (where.brand_in_ci != null && where.brand_in_ci.size() == 1) {
                    outputList.add(where.brand_in_ci.get(0));
                }
                // Same single-value rule for stores: a list of two or more stores adds nothing to
                // the label.
                if (where.store_in != null && where.store_in.size() == 1) {
                    outputList.add(where.store_in.get(0));
                }
                // If second category is specified, add it. otherwise first category.
                if (where.secondCategory_in != null) {
                    // An empty list still takes this branch and adds an empty string, which leaves
                    // a trailing space after the other parts when they are joined.
                    outputList.add(TextUtils.join(", ", where.secondCategory_in));
                } else if (where.firstCategory_in != null) {
                    outputList.add(TextUtils.join(", ", where.firstCategory_in));
                }
                // With no filter set, this returns an empty string.
                return TextUtils.join(" ", outputList);
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    public interface FetchProductListener {
        public void onSuccess(ShopProduct product);
        public void onFailure(Throwable t);
    }

    /**
     * The listener is called on whatever thread OKHttpHelper delivers on. A response missing
     * data.item, or one whose shape is wrong, is reported through onFailure. The product id is
     * stripped of "S_", as in the list fetches.
     */
    public static void fetchProductById(String productId, FetchProductListener listener) {
        JsonObject variables = new JsonObject();
        // The id goes out in server form, so a numeric id like "12345" is requested as "S_12345".
        variables.addProperty("id", getShopV2ProductID(productId));
        // The single-item lookup is a GET, with query and variables put into the URL by
        // GraphQL.convertQueryToUrl.
        String url = GraphQL.convertQueryToUrl(GraphQL.ItemQuery, variables);
        OKHttpHelper.asyncRequest(new Request.Builder().url(url).build(), new OKHttpHelper.CallBackHelper() {
            @Override
            public void onResponse(JSONObject response, OKHttpHelper.MetaData metaData) {
                try {
                    // getShopProduct substitutes defaults for missing fields, so past the outer
                    // casts only a non-numeric price or sale price fails here.
                    ShopProduct product  = ShopAPI.getShopProduct((JSONObject)((JSONObject)response.get("data")).get("item"));
                    product.id = getRawProductID(product.id);
                    listener.onSuccess(product);
                } catch (Exception e) {
                    listener.onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }

    /**
     * Batch lookup, called in this class only by loadAllFavoriteProducts. The callback gets
     * products in the order of the response, not of productIdList.
     */
    private static void fetchProductsByIdList(List<String> productIdList, FetchProductsWithVersionDateListener listener) {
        JsonArray jsonIdArray = new JsonArray();
        // Each id is converted to server form before sending, so "12345" travels as "S_12345" and
        // "ABC1" as it is.
        for (int i=0; i<productIdList.size(); i++) {
            if (!isNewProduct(productIdList.get(i))) {
                jsonIdArray.add(getShopV2ProductID(productIdList.get(i)));
            } else {
                jsonIdArray.add(productIdList.get(i));
            }
        }
        JsonObject variables = new JsonObject();
        variables.add("ids", jsonIdArray);
        JsonObject params = new JsonObject();
        // Unlike the other fetches, this one is a POST to GraphQL.host whose JSON body holds the
        // query text itself.
        params.addProperty("query", GraphQL.MultiItemQuery);
        // variables is added in its string form, so the body carries it as a JSON-encoded string
        // such as "{\"ids\":[\"S_1\"]}" rather than as a nested object.
        params.addProperty("variables", variables.toString());
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), params.toString());
        // The request also sets a fixed User-Agent header, which the GET fetches in this class do
        // not.
        OKHttpHelper.asyncRequest(new Request.Builder().url(GraphQL.host).post(body).header("User-Agent", "SmartClosetAndroid").build(), new OKHttpHelper.CallBackHelper() {
            @Override
            public void onResponse(JSONObject response, OKHttpHelper.MetaData metaData) {
                try {
                    JSONArray productListJSON = (JSONArray) ((JSONObject)response.get("data")).get("itemMulti");
                    List<ShopProduct> productList = new ArrayList<>();
                    for (int i=0; i < productListJSON.length(); i++) {
                        // Null entries in itemMulti are skipped, so the list can be shorter than
                        // the list of ids sent.
                        if (!productListJSON.isNull(i)) {
                            ShopProduct product = ShopAPI.getShopProduct(productListJSON.getJSONObject(i));
                            product.id = getRawProductID(product.id);
                            productList.add(product);
                        }
                    }
                    // versionDate comes from the response metadata and may be null;
                    // loadAllFavoriteProducts stores it as the cache version.
                    listener.onSuccess(productList, metaData.versionDate);
                } catch (Exception e) {
                    listener.onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }

    /**
     * Log tag; getCanonicalName gives the fully qualified class name.
     */
    private static String TAG = ShopAPI.class.getCanonicalName();

    // Fetch all favorite products with caching. Return with list of all ShopProduct objects.
    public static void loadAllFavoriteProducts(Context context, List<String> productIdList, FetchProductsListener listener) {
        // productMap collects products by id for the second callback; fetchIds gathers the ids the
        // cache cannot serve.
        Map<String,ShopProduct> productMap = new HashMap<>();
        List<String> fetchIds = new ArrayList<>();
        // The first onSuccess below runs synchronously on the caller's thread with whatever the
        // cache holds for productIdList, in that order. A second onSuccess follows from the
        // network callback only when fetchIds is non-empty.
        Map<String,ShopProduct> cacheProducts = FavoriteCache.getInstance(context).getAll();
        // loading cached products first
        listener.onSuccess(getProductListFromMap(cacheProducts, productIdList));

        // When the cache has expired, every id is refetched and productMap keeps no cached
        // entries, so the second list holds only products the server returned.
        if (FavoriteCache.getInstance(context).isExpired()) {
            // Fetch all the product ids.
            fetchIds.addAll(productIdList);
        } else {
            // only fetch ids that are not in cacheProducts dictionary.
            for (String productId : productIdList) {
                // A key mapped to null counts as missing and is refetched.
                if (!cacheProducts.containsKey(productId) || cacheProducts.get(productId) == null) {
                    // Record id for fetching.
                    fetchIds.add(productId);
                } else {
                    // Record product for return
                    productMap.put(productId, cacheProducts.get(productId));
                }
            }
        }

        Log.v(TAG, "loadAllFavoriteProducts with cache " + productMap.size() + " and fetchIds " + fetchIds.size());

        // With an unexpired cache covering every id, no request is made and the listener gets only
        // the first callback. A failed fetch still calls onFailure after the cached onSuccess, so
        // a listener may see both.
        if (fetchIds.size() > 0) {
            // Fetch the missing ids in one batch and store the results in the favorite cache.
            fetchProductsByIdList(fetchIds, new FetchProductsWithVersionDateListener() {
                @Override
                public void onSuccess(List<ShopProduct> productsList, @Nullable Date versionDate) {
                    for (ShopProduct product : productsList) {
                        // Fetched products are keyed by product.id, already stripped of "S_", so
                        // ids in productIdList must be in that unprefixed form to be matched.
                        productMap.put(product.id, product);
                    }
                    // Rebuilt from productIdList, so order follows the caller's list and ids still
                    // unresolved are simply absent.
                    listener.onSuccess(getProductListFromMap(productMap, productIdList));

                    // Only the newly fetched products are passed to setAll, followed by the
                    // response's version date.
                    FavoriteCache.getInstance(context).setAll(productsList);
                    FavoriteCache.getInstance(context).setVersion(versionDate);
                }

                @Override
                public void onFailure(Throwable t) {
                    listener.onFailure(t);
                }
            });
        }
    }

    /**
     * Keeps productIdList order. Ids not in the map are skipped and a duplicate id appears twice.
     * A key present with a null value adds a null entry, since containsKey is true for it.
     */
    private static List<ShopProduct> getProductListFromMap(Map<String,ShopProduct> productMap, List<String> productIdList) {
        List<ShopProduct> outputList = new ArrayList<>();
        for (int i = 0; i < productIdList.size(); i++) {
            if (productMap.containsKey(productIdList.get(i))) {
                outputList.add(productMap.get(productIdList.get(i)));
            }
        }
        return outputList;
    }

    /**
     * List callback for fetchProductList and loadAllFavoriteProducts; the latter may call
     * onSuccess twice.
     */
    public interface FetchProductsListener {
        public void onSuccess(List<ShopProduct> products);
        public void onFailure(Throwable t);
    }

    /**
     * Like FetchProductsListener, but also passes the response version date, which may be null.
     */
    public interface FetchProductsWithVersionDateListener {
        public void onSuccess(List<ShopProduct> products, @Nullable Date versionDate);
        public void onFailure(Throwable t);
    }

    public interface FetchNumberListener {
        public void onSuccess(int number);
        public void onFailure(Throwable t);
    }

    /**
     * Callback for fetchGroupList: each pair holds a group option and its count, in the server's
     * order.
     */
    public interface FetchOptionListListener {
        public void onSuccess(List<Pair<String,Integer>> params);
        public void onFailure(Throwable t);
    }

    /**
     * Fetches grouped option counts for the filters in shopParams, sent as a GET built by
     * GraphQL.convertQueryToUrl.
     */
    public static void fetchGroupList(ShopAPI.ShopParams shopParams, FetchOptionListListener listener) {
        String url = GraphQL.convertQueryToUrl(GraphQL.GroupQuery, shopParams);
        OKHttpHelper.asyncRequest(new Request.Builder().url(url).build(), new OKHttpHelper.CallBackHelper() {
            @Override
            public void onResponse(JSONObject response, OKHttpHelper.MetaData metaData) {
                try {
                    List<Pair<String, Integer>> outputList = new ArrayList<>();
                    JSONObject data = (JSONObject) response.get("data");
                    JSONArray groupListJSON = (JSONArray) (data.get("group"));
                    for (int i=0; i<groupListJSON.length(); i++) {
                        JSONObject groupObject = (JSONObject) (groupListJSON.get(i));
                        String option = (String) groupObject.get("option");
                        // The option must be a string and the count an int-range integer. A JSON
                        // null, or a value org.json parses as Long or Double, fails the cast, and
                        // the whole result goes to onFailure.
                        Integer count = (Integer) groupObject.get("count");
                        outputList.add(Pair.create(option, count));
                    }
                    listener.onSuccess(outputList);
                } catch (Exception e) {
                    listener.onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }

    /**
     * Fetches one page of products for shopParams as a GET. The list keeps the server order, and
     * each id is stripped of "S_".
     */
    public static void fetchProductList(ShopParams shopParams, FetchProductsListener listener) {
        String url = GraphQL.convertQueryToUrl(GraphQL.ProductsQuery, shopParams);
        OKHttpHelper.asyncRequest(new Request.Builder().url(url).build(), new OKHttpHelper.CallBackHelper() {
            @Override
            public void onResponse(JSONObject response, OKHttpHelper.MetaData metaData) {
                try {
                    JSONArray itemListJSON = (JSONArray) ((JSONObject)response.get("data")).get("items");
                    List<ShopProduct> itemList = new ArrayList<>();
                    for (int i = 0; i < itemListJSON.length(); i++) {
                        // Every entry must be an object. Unlike the batch fetch, nulls are not
                        // skipped, so a single null entry fails the cast and the whole page goes
                        // to onFailure.
                        ShopAPI.ShopProduct product = ShopAPI.getShopProduct((JSONObject) (itemListJSON.get(i)));
                        product.id = getRawProductID(product.id);
                        itemList.add(product);
                    }
                    listener.onSuccess(itemList);
                } catch (Exception e) {
                    listener.onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }

    /**
     * Sends the count query built from shopParams and reports data.count.
     */
    public static void fetchProductCount(ShopAPI.ShopParams shopParams, FetchNumberListener listener) {
        String url = GraphQL.convertQueryToUrl(GraphQL.ProductCountQuery, shopParams);
        OKHttpHelper.asyncRequest(new Request.Builder().url(url).build(), new OKHttpHelper.CallBackHelper() {
            @Override
            public void onResponse(JSONObject response, OKHttpHelper.MetaData metaData) {
                try {
                    // data.count must arrive as an Integer. A null, or a value org.json reads as
                    // Long because it exceeds int range, fails the cast and goes to onFailure.
                    int count = (Integer)((JSONObject)response.get("data")).get("count");
                    listener.onSuccess(count);
                } catch (Exception e) {
                    listener.onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }

    /**
     * Maps one server product object to ShopProduct. Missing or JSON-null fields fall back to
     * defaults: empty strings, USD, price 0, sale price -1 and empty lists. Only a price or sale
     * price that is not numeric text throws, as NumberFormatException from BigDecimal.
     */
    public static ShopAPI.ShopProduct getShopProduct(JSONObject productJSON) {
        ShopAPI.ShopProduct product = new ShopAPI.ShopProduct();
        // A numeric id fails the String cast in getJsonProperty and becomes "", so ids must arrive
        // as JSON strings.
        product.id = getJsonProperty(productJSON, ID_KEY, "");
        product.name = getJsonProperty(productJSON, NAME_KEY, "");
        product.brand = getJsonProperty(productJSON, BRAND_KEY, "");
        product.store = getJsonProperty(productJSON, STORE_KEY, "");
        product.firstCategory = getJsonProperty(productJSON, FIRST_CAT_KEY, "");
        product.secondCategory = getJsonProperty(productJSON, SECOND_CAT_KEY, "");

        // convert category to internal category id
        Pair<String, String> mapCategory = mapCategory(product.firstCategory, product.secondCategory);
        // Shoes/Boots gives category_shoes and subcategory_shoes_boots; unknown categories leave
        // both as empty strings. The raw firstCategory and secondCategory stay on the product
        // alongside.
        product.category = mapCategory.first;
        product.subcategory = mapCategory.second;

        // USD is used only when the field is missing, null or not a string. An unlisted code is
        // kept and just gets no symbol.
        product.currency = getJsonProperty(productJSON, CURRENCY_KEY, "USD");
        // The int default selects the Object overload of getJsonProperty, which returns the raw
        // number; getFloatFromObject parses its text, so a missing price becomes 0.
        product.price = getFloatFromObject(getJsonProperty(productJSON, PRICE_KEY, 0));
        // -1 marks the absence of a sale price when the field is missing or null.
        product.salePrice = getFloatFromObject(getJsonProperty(productJSON, SALE_PRICE_KEY, -1));
        // Create price label
        String currencyLabel = getCurrencyLabel(product.currency);
        // A sale label appears only for a real markdown: price 50 with salePrice 39.99 in USD
        // gives "$39.99". A salePrice equal to or above the price, or the -1 default, leaves the
        // label empty.
        if (product.salePrice >= 0 && product.salePrice < product.price) {
            product.salePriceLabel = currencyLabel + formatFloatNumber(product.salePrice);
        } else {
            product.salePriceLabel = "";
        }
        // The full price always gets a label, e.g. "$50" for 50.0, since whole numbers drop the
        // decimal.
        product.priceLabel = currencyLabel + formatFloatNumber(product.price);
        // Image URLs keep their server order. Conversion stops at the first non-string element and
        // keeps the URLs before it.
        product.images = convertJSONArrayToArrayList(getJsonProperty(productJSON, IMAGES_KEY, new JSONArray()));
        product.clickUrl = getJsonProperty(productJSON, CLICK_URL_KEY, "");
        product.status = getJsonProperty(productJSON, STATUS_KEY, "");
        product.description = getJsonProperty(productJSON, DESCRIPTION_KEY, "");

        // Only colors listed in SYSTEM_COLORS survive, as "color_"-prefixed names: ["red", "navy",
        // "Blue"] becomes ["color_red"].
        List<String> rawColors = convertJSONArrayToArrayList(getJsonProperty(productJSON, COLORS_KEY, new JSONArray()));
        product.colors = new ArrayList<>();
        for (String color : rawColors) {
            String colorResourceName = mapColor(color);
            if (colorResourceName != null) {
                product.colors.add(colorResourceName);
            }
        }
        // Raw colors and sizes are flattened to display strings, e.g. ["S", "M"] becomes "S, M"; a
        // missing array gives an empty string.
        product.rawColors = TextUtils.join(", ", convertJSONArrayToArrayList(getJsonProperty(productJSON, RAW_COLORS_KEY, new JSONArray())));
        product.rawSizes = TextUtils.join(", ", convertJSONArrayToArrayList(getJsonProperty(productJSON, RAW_SIZES_KEY, new JSONArray())));
        return product;
    }

    /**
     * Builds the same ShopProduct from a differently shaped product JSON: a numeric id, nested
     * brand and retailer objects and an inStock flag, with price, image, category, size and stock
     * data read through ShopStyleUtils. firstCategory and secondCategory are not set here and stay
     * null; only category and subcategory are filled.
     */
    public static ShopAPI.ShopProduct getShopProductFromShopStyle(JSONObject productJSON) {
        ShopAPI.ShopProduct product = new ShopAPI.ShopProduct();
        // The id must be a JSON integer in int range. A missing or null id uses -1, but a value of
        // another type fails the Integer cast and throws out of this method.
        int rawId = (Integer) getJsonProperty(productJSON, ID_KEY, -1);
        // A negative id, including the -1 default, becomes an empty id string.
        product.id = rawId >= 0 ? Integer.toString(rawId) : "";
        product.name = getJsonProperty(productJSON, NAME_KEY, "");
        // Reads brand.name. If brand is missing or null, an empty object stands in and the default
        // "" comes back.
        product.brand = (String) getDeepJsonProperty(productJSON, new String[]{"brand", "name"}, "");
        product.store = (String) getDeepJsonProperty(productJSON, new String[]{"retailer", "name"}, "");
        // A null pair from ShopStyleUtils leaves both category fields empty.
        Pair<String,String> categoryPair = ShopStyleUtils.getProductCategory(productJSON);
        product.category = (categoryPair == null) ? "" : categoryPair.first;
        product.subcategory = (categoryPair == null) ? "" : categoryPair.second;

        product.currency = getJsonProperty(productJSON, CURRENCY_KEY, "USD");
        // getJsonProperty passes 0, or -1 for the sale price, to ShopStyleUtils.getPrice when the
        // field is missing or null; multiplying by 1.0f makes the result a float.
        product.price = 1.0f * ShopStyleUtils.getPrice(getJsonProperty(productJSON, PRICE_KEY, 0));
        product.salePrice = 1.0f * ShopStyleUtils.getPrice(getJsonProperty(productJSON, SALE_PRICE_KEY, -1));
        // Create price label
        String currencyLabel = getCurrencyLabel(product.currency);
        // Same sale-label rule as getShopProduct: shown only when the sale price is non-negative
        // and below the price.
        if (product.salePrice >= 0 && product.salePrice < product.price) {
            product.salePriceLabel = currencyLabel + formatFloatNumber(product.salePrice);
        } else {
            product.salePriceLabel = "";
        }
        product.priceLabel = currencyLabel + formatFloatNumber(product.price);
        // The "Original" image URL is passed as the default to both the image list and the stock
        // items.
        String defaultImage = ShopStyleUtils.getImageUrl(productJSON, "Original");
        product.images = ShopStyleUtils.getAllImageUrls(productJSON, defaultImage);
        product.clickUrl = getJsonProperty(productJSON, CLICK_URL_KEY, "");
        // inStock true maps to status "D"; false, missing or null maps to "I". A non-boolean value
        // fails the cast and throws.
        product.status = (boolean) getJsonProperty(productJSON, "inStock", false) ? "D" : "I";
        product.description = getJsonProperty(productJSON, DESCRIPTION_KEY, "");

        List<ShopStyleUtils.StockItem> stockItems = ShopStyleUtils.getStockItems(productJSON, defaultImage);
        product.colors = new ArrayList<>();
        List<String> rawColors = new ArrayList<>();

        // Each stock item adds its raw color to rawColors and its first canonical color, if any,
        // to colors, so colors can be shorter. Unlike getShopProduct, canonical colors are taken
        // as given and not passed through mapColor.
        for (ShopStyleUtils.StockItem item : stockItems) {
            if (item.canonicalColors.size() > 0) {
                product.colors.add(item.canonicalColors.get(0));
            }
            rawColors.add(item.color);
        }

        product.rawColors = TextUtils.join(", ", rawColors);
        product.rawSizes = TextUtils.join(", ", ShopStyleUtils.getProductSizes(productJSON));
        return product;
    }

    /**
     * A named category with its child names, as used in CATEGORY_MAP.
     */
    public static class CategoryObject {
        public String name;
        public List<String> children;

        /**
         * Starts with an empty, growable child list.
         */
        public CategoryObject(String name) {
            this.name = name;
            this.children = new ArrayList<>();
        }

        /**
         * Stores the given list reference. CATEGORY_MAP passes fixed-size lists, so its children
         * cannot grow.
         */
        public CategoryObject(String name, List<String> children) {
            this.name = name;
            this.children = children;
        }
    }

    /**
     * String overload: returns the value only if it is a JSON string. A missing key throws
     * JSONException, and a JSON null or a number fails the cast, so {"id": 123} read with default
     * "" gives "".
     */
    public static String getJsonProperty(JSONObject jsonObject, String key, String defaultValue) {
        try {
            return (String) jsonObject.get(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * JSONArray overload: returns the array, or the default when the key is missing, null or holds
     * something else.
     */
    public static JSONArray getJsonProperty(JSONObject jsonObject, String key, JSONArray defaultValue) {
        try {
            return (JSONArray) jsonObject.get(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // Returns the raw value, or the default when the key is missing or null.
    public static Object getJsonProperty(JSONObject jsonObject, String key, Object defaultValue) {
        // Java picks this overload whenever the default is neither a String nor a JSONArray, e.g.
        // a boxed int or a JSONObject. A non-null value of any type comes back as it is, so
        // callers cast the result themselves.
        try {
            return jsonObject.isNull(key) ? defaultValue : jsonObject.get(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // takes path to find value deep in the json object
    public static Object getDeepJsonProperty(JSONObject jsonObject, String[] path, Object defaultValue) {
        // Walks every key but the last through the Object overload, then reads the last key with
        // defaultValue. For {"brand":{"name":"X"}} and path ["brand","name"] the result is "X"; an
        // empty path returns the default.
        try {
            if (path.length == 0) return defaultValue;
            JSONObject currentJsonObject = jsonObject;
            for (int i=0; i<path.length-1; i++) {
                // A missing or null step yields a fresh empty JSONObject, so the walk continues
                // and ends at the default. A step holding a non-object, such as a string, fails
                // the cast, and the catch returns the default.
                currentJsonObject = (JSONObject) getJsonProperty(currentJsonObject, path[i], new JSONObject());
            }
            return getJsonProperty(currentJsonObject, path[path.length-1], defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Collects string elements in order. The cast fails at the first non-string or null element,
     * and the catch keeps what was collected so far: ["a", 5, "b"] gives ["a"]. A null array gives
     * an empty list.
     */
    public static List<String> convertJSONArrayToArrayList(JSONArray jsonArray) {
        List<String> output = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                output.add((String) jsonArray.get(i));
            }
        } catch (Exception ignore) {
        }
        return output;
    }

    /**
     * Parses the value's text with BigDecimal, so Integer 50 gives 50.0f and Double 39.99 gives
     * 39.99f. A null throws NullPointerException and non-numeric text throws
     * NumberFormatException; neither is caught here.
     */
    public static float getFloatFromObject (Object valueObject) {
        return new BigDecimal(valueObject.toString()).floatValue();
    }

    /**
     * Prints whole numbers without decimals and other values with Float.toString: 50.0f gives "50"
     * and 12.5f gives "12.5", with no padding to two decimals.
     */
    public static String formatFloatNumber(float num) {
        // The cast truncates toward zero, so the comparison holds only when num has no fractional
        // part; -1.0f prints as "-1".
        long ceilNum = (long) num;
        if (num == ceilNum) {
            return String.format(Locale.getDefault(), "%d", ceilNum);
        } else {
            // %s on a boxed float uses Float.toString, so this branch ignores the locale, while
            // the %d branch formats with the default locale's digits.
            return String.format(Locale.getDefault(), "%s",  num);
        }

    }

    /**
     * Returns "color_" plus the name for a SYSTEM_COLORS entry, e.g. "grey" becomes "color_grey",
     * and null for anything else; getShopProduct drops the nulls.
     */
    public static String mapColor(String externalColor) {
        if (SYSTEM_COLORS.indexOf(externalColor) >= 0) {
            return "color_" + externalColor;
        } else {
            return null;
        }
    }

    /**
     * Translates the shop's first and second category into internal category and subcategory names
     * by exact, case-sensitive comparison. Each first category except Clothing has a fallback with
     * an empty subcategory. An unmatched Clothing child such as "Jumpsuit" leaves that block and
     * ends with the empty pair. Null arguments throw NullPointerException; getShopProduct passes
     * "" instead.
     */
    public static Pair<String,String> mapCategory (String shopFirstCat, String shopSecondCat) {
        // Shirts and Tops both map to category_tops with no subcategory, while Tees and Sweatshirt
        // & Hoodies get their own tops subcategories. Activewear, Sleepwear, Swimwear and
        // Underwear all go to category_special.
        if (shopFirstCat.equals("Clothing")) {
            if (shopSecondCat.equals("Activewear")) {
                return new Pair<String,String>("category_special", "subcategory_special_activewear");
            }
            if (shopSecondCat.equals("Blazers")) {
                return new Pair<String,String>("category_outwear", "subcategory_outwear_blazers");
            }
            if (shopSecondCat.equals("Coats & Jackets")) {
                return new Pair<String,String>("category_outwear", "subcategory_outwear_coats");
            }
            if (shopSecondCat.equals("Dresses")) {
                return new Pair<String,String>("category_dresses", "");
            }
            if (shopSecondCat.equals("Jeans")) {
                return new Pair<String,String>("category_jeans", "");
            }
            if (shopSecondCat.equals("Pants")) {
                return new Pair<String,String>("category_pants", "");
            }
            if (shopSecondCat.equals("Shirts")) {
                return new Pair<String,String>("category_tops", "");
            }
            if (shopSecondCat.equals("Shorts")) {
                return new Pair<String,String>("category_shorts", "");
            }
            if (shopSecondCat.equals("Skirts")) {
                return new Pair<String,String>("category_skirts", "");
            }
            if (shopSecondCat.equals("Sleepwear")) {
                return new Pair<String,String>("category_special", "subcategory_special_sleepwear");
            }
            if (shopSecondCat.equals("Sweaters")) {
                return new Pair<String,String>("category_sweaters", "");
            }
            if (shopSecondCat.equals("Sweatshirt & Hoodies")) {
                return new Pair<String,String>("category_tops", "subcategory_tops_sweatshirts_hoodies");
            }
            if (shopSecondCat.equals("Swimwear")) {
                return new Pair<String,String>("category_special", "subcategory_special_swimwear");
            }
            if (shopSecondCat.equals("Tees")) {
                return new Pair<String,String>("category_tops", "subcategory_tops_short_sleeve_tees");
            }
            if (shopSecondCat.equals("Tops")) {
                return new Pair<String,String>("category_tops", "");
            }
            if (shopSecondCat.equals("Underwear")) {
                return new Pair<String,String>("category_special", "subcategory_special_underwear");
            }
        }
        // Loafers & Slip-Ons, listed in CATEGORY_MAP, has no branch and gets the shoes fallback
        // below.
        if (shopFirstCat.equals("Shoes")) {
            if (shopSecondCat.equals("Athletic")) {
                return new Pair<String,String>("category_shoes", "subcategory_shoes_athletic");
            }
            if (shopSecondCat.equals("Boots")) {
                return new Pair<String,String>("category_shoes", "subcategory_shoes_boots");
            }
            if (shopSecondCat.equals("Flats")) {
                return new Pair<String,String>("category_shoes", "subcategory_shoes_flats");
            }
            if (shopSecondCat.equals("Pumps")) {
                return new Pair<String,String>("category_shoes", "subcategory_shoes_pumps");
            }
            if (shopSecondCat.equals("Sandals")) {
                return new Pair<String,String>("category_shoes", "subcategory_shoes_sandals");
            }
            if (shopSecondCat.equals("Sneakers")) {
                return new Pair<String,String>("category_shoes", "subcategory_shoes_sneakers");
            }
            return new Pair<String,String>("category_shoes", "");
        }
        // Briefcases, Luggage and any other unmatched bag type get category_bags with no
        // subcategory.
        if (shopFirstCat.equals("Bags")) {
            if (shopSecondCat.equals("Backpacks")) {
                return new Pair<String,String>("category_bags", "subcategory_bags_backpacks");
            }
            if (shopSecondCat.equals("Clutches")) {
                return new Pair<String,String>("category_bags", "subcategory_bags_clutches");
            }
            if (shopSecondCat.equals("Shoulder Bags")) {
                return new Pair<String,String>("category_bags", "subcategory_bags_shoulder_bags");
            }
            if (shopSecondCat.equals("Totes")) {
                return new Pair<String,String>("category_bags", "subcategory_bags_totes");
            }
            if (shopSecondCat.equals("Wallets")) {
                return new Pair<String,String>("category_bags", "subcategory_bags_wallets");
            }
            return new Pair<String,String>("category_bags", "");
        }
        // Hair Accessories, Socks, Tech Accessories, Ties and Other Accessories use the
        // accessories fallback.
        if (shopFirstCat.equals("Accessories")) {
            if (shopSecondCat.equals("Belts")) {
                return new Pair<String,String>("category_accessories", "subcategory_accessories_belts");
            }
            if (shopSecondCat.equals("Gloves")) {
                return new Pair<String,String>("category_accessories", "subcategory_accessories_gloves");
            }
            if (shopSecondCat.equals("Hats")) {
                return new Pair<String,String>("category_accessories", "subcategory_accessories_hats");
            }
            if (shopSecondCat.equals("Scarves")) {
                return new Pair<String,String>("category_accessories", "subcategory_accessories_scarves");
            }
            if (shopSecondCat.equals("Sunglasses")) {
                return new Pair<String,String>("category_accessories", "subcategory_accessories_sunglasses");
            }
            return new Pair<String,String>("category_accessories", "");
        }
        // The second category "Watch" maps to the plural subcategory_jewelry_watches.
        if (shopFirstCat.equals("Jewelry")) {
            if (shopSecondCat.equals("Bracelets")) {
                return new Pair<String,String>("category_jewelry", "subcategory_jewelry_bracelets");
            }
            if (shopSecondCat.equals("Earrings")) {
                return new Pair<String,String>("category_jewelry", "subcategory_jewelry_earrings");
            }
            if (shopSecondCat.equals("Necklaces")) {
                return new Pair<String,String>("category_jewelry", "subcategory_jewelry_necklaces");
            }
            if (shopSecondCat.equals("Rings")) {
                return new Pair<String,String>("category_jewelry", "subcategory_jewelry_rings");
            }
            if (shopSecondCat.equals("Watch")) {
                return new Pair<String,String>("category_jewelry", "subcategory_jewelry_watches");
            }
            return new Pair<String,String>("category_jewelry", "");
        }
        // Face, Grooming, Hair, Makeup Tools, Makeup Sets and Skincare fall back to
        // category_beauty alone.
        if (shopFirstCat.equals("Beauty")) {
            if (shopSecondCat.equals("Eyes")) {
                return new Pair<String,String>("category_beauty", "subcategory_beauty_eyes");
            }
            if (shopSecondCat.equals("Fragrance")) {
                return new Pair<String,String>("category_beauty", "subcategory_beauty_fragrance");
            }
            if (shopSecondCat.equals("Lips")) {
                return new Pair<String,String>("category_beauty", "subcategory_beauty_lips");
            }
            if (shopSecondCat.equals("Nails")) {
                return new Pair<String,String>("category_beauty", "subcategory_beauty_nails");
            }
            return new Pair<String,String>("category_beauty", "");
        }
        // Return an empty pair for unknown shop categories.
        return new Pair<String,String>("","");
    }

    /**
     * String constants naming product fields. Size and Color hold the plural names "sizes" and
     * "colors".
     */
    public static class GroupBy {
        public static String Store = "store";
        public static String Brand = "brand";
        public static String FirstCategory = "firstCategory";
        public static String SecondCategory = "secondCategory";
        public static String Size = "sizes";
        public static String Color = "colors";
    }

    /**
     * Filter set held by ShopParams. Gson uses the field names verbatim as JSON keys and by
     * default leaves null fields out, so only the filters a caller sets appear in toString and
     * count in equals.
     */
    public static class WhereParams {
        public List<String> brand_in_ci;
        public List<String> colors_in;
        /**
         * Being non-null is enough for getSavedSearchNameFromParams to add "Sale"; the value
         * itself is not read there.
         */
        public Float discount_gt;
        public List<String> firstCategory_in;
        public List<String> firstCategory_not_in;
        public List<String> gender_in;
        public Float salePrice_gte;
        public Float salePrice_lte;
        public List<String> store_in;
        public List<String> secondCategory_in;
        public List<String> sizes_in;
    }

    /**
     * Sort strings; both price orders sort on salePrice, as their values show.
     */
    public static class OrderBy {
        public static String AddedTimeDesc = "addedTime_DESC";
        public static String PriceAsc = "salePrice_ASC";
        public static String PriceDesc = "salePrice_DESC";
    }

    /**
     * Mutable product record filled by getShopProduct or getShopProductFromShopStyle. toString and
     * fromString round-trip it through Gson with these field names as keys, so renaming a field
     * changes its JSON form.
     */
    public static class ShopProduct {
        public String id;
        public String name;
        public String brand;
        public String firstCategory;
        public String secondCategory;
        public String category;
        public String subcategory;
        public String currency;
        public float price;
        /**
         * In getShopProduct this is -1.0 when the source had no sale price.
         */
        public float salePrice;
        public String priceLabel;
        public String salePriceLabel;
        public List<String> images;
        public String clickUrl;
        /**
         * The server's status string in getShopProduct; "D" or "I" from the inStock flag in
         * getShopProductFromShopStyle.
         */
        public String status;
        public String description;
        public List<String> colors;
        public String rawColors;
        public String rawSizes;
        public String store;

        public String toString () {
            return new Gson().toJson(this);
        }

        /**
         * Returns null instead of throwing when the text is not valid JSON for this class.
         */
        public static @Nullable ShopProduct fromString (String str) {
            try {
                return new Gson().fromJson(str, ShopProduct.class);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Query parameters serialized with Gson. The constructor creates an empty where, so
     * params.where is non-null unless replaced or parsed from JSON holding "where": null.
     */
    public static class ShopParams {
        public WhereParams where;
        public String orderBy;
        public Integer skip;
        public Integer first;
        public String groupby;
        public String search;
        public ShopParams() {
            this.where = new WhereParams();
        }

        /**
         * Malformed text throws JsonSyntaxException, which is not a JsonIOException and so reaches
         * the caller; only JsonIOException yields fresh defaults. Gson uses the no-argument
         * constructor, so JSON without a where key still gets an empty WhereParams, and a null
         * string returns null.
         */
        public static ShopParams fromString(String string) {
            try {
                return new Gson().fromJson(string, ShopParams.class);
            } catch (JsonIOException e) {
                return new ShopParams();
            }
        }

        public String toString () {
            return new Gson().toJson(this);
        }

        /**
         * The round trip builds new list objects, so changing the copy's filters leaves this
         * instance alone; null fields stay null.
         */
        public ShopParams deepCopy() {
            // copies through a JSON round trip
            return new Gson().fromJson(toString(), ShopParams.class);
        }

        /**
         * Two params are equal when their Gson JSON matches, so list order counts: brand_in_ci
         * ["a","b"] differs from ["b","a"]. This overloads equals rather than overriding
         * equals(Object), so HashSet and List.contains still compare identity. A null argument
         * throws NullPointerException.
         */
        public boolean equals(ShopParams theirParam) {
            return toString().equals(theirParam.toString());
        }
    }
}
