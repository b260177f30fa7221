/*
 * Stands in for the shop catalogue server (the maker's GraphQL backend behind GraphQL.host): a small
 * working replacement that listens on 127.0.0.1 with a free port. It answers the fixed queries that
 * data/GraphQL.java and data/ShopAPI.java send (group, items, count, item; itemMulti by POST) by
 * filtering, sorting and paging the products of shop_catalogue.json, kept beside this class and read
 * from the class path, and serves each product's images (plain PNGs of one solid colour, drawn here)
 * and a plain page for its link.
 *
 * Use: String base = new ShopCatalogueServer().start();  ("http://127.0.0.1:PORT/")
 *      GraphQL.host = base + "graphql?";                   (what the app's host setting expects)
 *      ... server.stop();
 *
 * Requests: GET /graphql?query=..&variables=<JSON>, or POST /graphql with the JSON body
 * {"query": "..", "variables": "<JSON>"} (the variables object as a string, as the app sends it). The GraphQL text is read
 * only as far as these queries need: the operation (the first field of the query), the fields it
 * selects and group's literal "first" argument. The variables are where (ShopParams' fields),
 * search, orderBy (field_ASC / field_DESC), first, skip, groupby, and id / ids. Every answer is a
 * JSON object, {"data": ..} or {"errors": [..]}, with the header shopsql-version (the catalogue's
 * load time in Unix seconds).
 *
 * A product of the file: id, name, brand, store, firstCategory, secondCategory, gender, price,
 * salePrice (only while on sale), status ("D" sold out), colors and sizes (the names the filters
 * use), rawColors and rawSizes (the shop's labels; default colors and sizes), added (for
 * addedTime), swatch (the images' colour), images (how many, default 1), description (HTML).
 * Answers add currency (USD), salePrice (the price when not on sale), the image URLs and clickUrl
 * (the product's page here).
 */
package com.lormerel.closet.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ShopCatalogueServer {
    private static final String PRODUCT_FILE = "shop_catalogue.json";
    private static final Pattern OPERATION = Pattern.compile("\\{\\s*(\\w+)\\s*[({]");
    private static final Pattern GROUP_FIRST = Pattern.compile("group\\s*\\([^)]*\\bfirst\\s*:\\s*(\\d+)");
    private static final int IMAGE_WIDTH = 120, IMAGE_HEIGHT = 160;

    private final List<JsonObject> products = new ArrayList<>();
    private final String version;
    private HttpServer server;
    private String baseUrl;

    public ShopCatalogueServer() {
        try (InputStream in = ShopCatalogueServer.class.getResourceAsStream(PRODUCT_FILE)) {
            if (in == null) {
                throw new IllegalStateException(PRODUCT_FILE + " is not on the class path");
            }
            for (JsonElement product : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                products.add(product.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        long now = System.currentTimeMillis();
        version = String.format(Locale.ROOT, "%d.%03d", now / 1000, now % 1000);
    }

    /** Starts listening (once) and returns the base URL, e.g. "http://127.0.0.1:40123/". */
    public synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.createContext("/graphql", exchange -> handle(exchange, this::graphql));
            server.createContext("/images/", exchange -> handle(exchange, this::image));
            server.createContext("/products/", exchange -> handle(exchange, this::page));
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "shop-catalogue");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    // MARK: HTTP

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private interface Handler {
        Reply answer(HttpExchange exchange) throws IOException;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        Reply reply;
        try {
            reply = handler.answer(exchange);
        } catch (RuntimeException e) {
            reply = json(error(String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.getResponseHeaders().set("shopsql-version", version);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply json(JsonObject body) {
        return new Reply(200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return body;
    }

    // The path's part after the context, e.g. "S_1001/0.png" for /images/S_1001/0.png.
    private static String rest(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(exchange.getHttpContext().getPath().length());
    }

    // MARK: GraphQL

    private Reply graphql(HttpExchange exchange) throws IOException {
        String query;
        String variables;
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonObject body;
            try (InputStream in = exchange.getRequestBody()) {
                body = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            // Unlike the usual GraphQL-over-HTTP form, where "variables" is a JSON object, this
            // stub accepts only a string there. An object makes Gson's getAsString throw, and a
            // missing member fails on null. handle turns either failure into an {"errors": ..}
            // reply with status 200.
            query = body.get("query").getAsString();
            variables = body.get("variables").getAsString();
        } else {
            Map<String, String> params = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            query = params.get("query");
            variables = params.get("variables");
        }
        return json(answer(query, JsonParser.parseString(variables).getAsJsonObject()));
    }

    private JsonObject answer(String query, JsonObject variables) {
        // A GraphQL server answers every top-level field of an operation. Here only the first word
        // that follows an opening brace and comes before "(" or "{" is taken, so any further
        // top-level fields get no data.
        Matcher operation = OPERATION.matcher(query);
        if (!operation.find()) {
            return error("no operation in the query");
        }
        String name = operation.group(1);
        List<String> fields = selection(query, operation.end(1));
        JsonObject data = new JsonObject();
        switch (name) {
            case "group": {
                // A GraphQL server would substitute a variable here. This stub reads group's
                // "first" only as a literal number in the query text, so if it is written as a
                // variable the pattern does not match and every option is returned.
                Matcher first = GROUP_FIRST.matcher(query);
                data.add("group", group(select(variables), string(variables, "groupby"),
                        first.find() ? Integer.parseInt(first.group(1)) : Integer.MAX_VALUE));
                break;
            }
            case "items": {
                List<JsonObject> found = select(variables);
                sort(found, string(variables, "orderBy"));
                int skip = Math.min(integer(variables, "skip", 0), found.size());
                int first = Math.min(integer(variables, "first", found.size()), found.size() - skip);
                JsonArray items = new JsonArray();
                for (JsonObject product : found.subList(skip, skip + first)) {
                    items.add(view(product, fields));
                }
                data.add("items", items);
                break;
            }
            case "count":
                data.addProperty("count", select(variables).size());
                break;
            case "item": {
                JsonObject product = byId(string(variables, "id"));
                data.add("item", product == null ? JsonNull.INSTANCE : view(product, fields));
                break;
            }
            case "itemMulti": {
                JsonArray items = new JsonArray();
                JsonElement ids = variables.get("ids");
                for (JsonElement id : ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
                    JsonObject product = id.isJsonNull() ? null : byId(id.getAsString());
                    items.add(product == null ? JsonNull.INSTANCE : view(product, fields));
                }
                data.add("itemMulti", items);
                break;
            }
            default:
                return error("unknown query " + name);
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        return body;
    }

    // The names in the operation's selection set, e.g. {id name brand}; none for count.
    private static List<String> selection(String query, int from) {
        List<String> fields = new ArrayList<>();
        // Only one flat level is read, from the first "{" after the operation name to the first
        // "}" after it. The tokens, split on spaces and commas, are taken as field names as they
        // stand, so aliases, field arguments, fragments and nested selections are not interpreted
        // as a GraphQL server would.
        int open = query.indexOf('{', from);
        int close = open < 0 ? -1 : query.indexOf('}', open);
        if (close > open) {
            for (String field : query.substring(open + 1, close).split("[\\s,]+")) {
                if (!field.isEmpty()) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    // MARK: the catalogue

    private JsonObject byId(String id) {
        for (JsonObject product : products) {
            if (product.get("id").getAsString().equals(id)) {
                return product;
            }
        }
        return null;
    }

    private List<JsonObject> select(JsonObject variables) {
        JsonObject where = variables.has("where") && variables.get("where").isJsonObject()
                ? variables.getAsJsonObject("where") : new JsonObject();
        String search = string(variables, "search");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject product : products) {
            if (matches(product, where) && matchesSearch(product, search)) {
                found.add(product);
            }
        }
        return found;
    }

    private static boolean matches(JsonObject product, JsonObject where) {
        for (Map.Entry<String, JsonElement> filter : where.entrySet()) {
            JsonElement value = filter.getValue();
            if (value.isJsonNull()) {
                continue;
            }
            boolean ok;
            switch (filter.getKey()) {
                case "brand_in_ci":
                    ok = containsIgnoreCase(strings(value), string(product, "brand"));
                    break;
                case "store_in":
                case "firstCategory_in":
                case "secondCategory_in":
                case "gender_in":
                    ok = strings(value).contains(string(product, field(filter.getKey())));
                    break;
                case "firstCategory_not_in":
                    ok = !strings(value).contains(string(product, "firstCategory"));
                    break;
                case "colors_in":
                case "sizes_in": {
                    List<String> wanted = strings(value);
                    ok = false;
                    for (String own : strings(product.get(field(filter.getKey())))) {
                        ok |= wanted.contains(own);
                    }
                    break;
                }
                case "discount_gt":
                    ok = discount(product) > value.getAsDouble();
                    break;
                case "salePrice_gte":
                    ok = salePrice(product) >= value.getAsDouble();
                    break;
                case "salePrice_lte":
                    ok = salePrice(product) <= value.getAsDouble();
                    break;
                default:
                    throw new IllegalArgumentException("unknown filter " + filter.getKey());
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    // The product field that a filter names: "store_in" -> "store".
    private static String field(String filter) {
        return filter.substring(0, filter.length() - "_in".length());
    }

    private static boolean containsIgnoreCase(List<String> values, String value) {
        for (String candidate : values) {
            if (candidate.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    // Every word of the search text appears in the product's name, brand, store, categories,
    // colours or description (ignoring case).
    private static boolean matchesSearch(JsonObject product, String search) {
        if (search.trim().isEmpty()) {
            return true;
        }
        String text = (string(product, "name") + " " + string(product, "brand") + " " + string(product, "store") + " "
                + string(product, "firstCategory") + " " + string(product, "secondCategory") + " "
                + String.join(" ", strings(product.get("colors"))) + " " + string(product, "description")).toLowerCase(Locale.ROOT);
        for (String word : search.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static double price(JsonObject product) {
        return product.get("price").getAsDouble();
    }

    // The price paid: the sale price while on sale, else the price.
    private static double salePrice(JsonObject product) {
        return product.has("salePrice") ? product.get("salePrice").getAsDouble() : price(product);
    }

    // Percent off the price.
    private static double discount(JsonObject product) {
        return price(product) > 0 ? (price(product) - salePrice(product)) * 100 / price(product) : 0;
    }

    // orderBy "field_ASC" or "field_DESC" over addedTime, salePrice, price or name; ties keep id order.
    private static void sort(List<JsonObject> found, String orderBy) {
        if (orderBy.isEmpty()) {
            return;
        }
        int cut = orderBy.lastIndexOf('_');
        String field = cut < 0 ? orderBy : orderBy.substring(0, cut);
        Comparator<JsonObject> order;
        switch (field) {
            case "addedTime":
                order = Comparator.comparing(product -> string(product, "added"));
                break;
            case "salePrice":
                order = Comparator.comparingDouble(ShopCatalogueServer::salePrice);
                break;
            case "price":
                order = Comparator.comparingDouble(ShopCatalogueServer::price);
                break;
            case "name":
                order = Comparator.comparing(product -> string(product, "name"));
                break;
            default:
                throw new IllegalArgumentException("unknown orderBy " + orderBy);
        }
        if (orderBy.endsWith("_DESC")) {
            order = order.reversed();
        }
        found.sort(order.thenComparing(product -> string(product, "id")));
    }

    // Options of one field over the products found, most frequent first, then by name.
    private static JsonArray group(List<JsonObject> found, String groupBy, int first) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject product : found) {
            JsonElement value = product.get(groupBy);
            for (String option : value != null && value.isJsonArray() ? strings(value) : single(string(product, groupBy))) {
                counts.merge(option, 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> options = new ArrayList<>(counts.entrySet());
        options.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        JsonArray group = new JsonArray();
        for (Map.Entry<String, Integer> option : options.subList(0, Math.min(first, options.size()))) {
            JsonObject entry = new JsonObject();
            entry.addProperty("option", option.getKey());
            entry.addProperty("count", option.getValue());
            group.add(entry);
        }
        return group;
    }

    private static List<String> single(String value) {
        List<String> list = new ArrayList<>();
        if (!value.isEmpty()) {
            list.add(value);
        }
        return list;
    }

    // The selected fields of a product as the app reads them; unknown fields are null.
    private JsonObject view(JsonObject product, List<String> fields) {
        String id = string(product, "id");
        JsonObject out = new JsonObject();
        for (String field : fields) {
            switch (field) {
                case "currency":
                    out.addProperty(field, product.has(field) ? string(product, field) : "USD");
                    break;
                case "price":
                    out.addProperty(field, price(product));
                    break;
                case "salePrice":
                    out.addProperty(field, salePrice(product));
                    break;
                case "status":
                    out.addProperty(field, product.has(field) ? string(product, field) : "A");
                    break;
                case "images": {
                    JsonArray images = new JsonArray();
                    int count = product.has("images") ? product.get("images").getAsInt() : 1;
                    for (int i = 0; i < count; i++) {
                        images.add(baseUrl + "images/" + id + "/" + i + ".png");
                    }
                    out.add(field, images);
                    break;
                }
                case "clickUrl":
                    out.addProperty(field, baseUrl + "products/" + id);
                    break;
                case "colors":
                case "rawColors":
                    out.add(field, product.has(field) ? product.get(field) : product.get("colors"));
                    break;
                case "rawSizes":
                    out.add(field, product.has(field) ? product.get(field) : product.get("sizes"));
                    break;
                default:
                    out.add(field, product.has(field) ? product.get(field) : JsonNull.INSTANCE);
            }
        }
        return out;
    }

    // MARK: images and pages

    // /images/<id>/<n>.png: a PNG filled with the product's colour.
    private Reply image(HttpExchange exchange) throws IOException {
        String rest = rest(exchange);
        int slash = rest.indexOf('/');
        JsonObject product = slash < 0 ? null : byId(rest.substring(0, slash));
        if (product == null || !rest.endsWith(".png")) {
            return notFound();
        }
        BufferedImage image = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(product.has("swatch") ? string(product, "swatch") : "#9e9e9e").getRGB();
        for (int y = 0; y < IMAGE_HEIGHT; y++) {
            for (int x = 0; x < IMAGE_WIDTH; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    // /products/<id>: the product's page, where its link leads.
    private Reply page(HttpExchange exchange) {
        JsonObject product = byId(rest(exchange));
        if (product == null) {
            return notFound();
        }
        String html = "<html><head><title>" + escape(string(product, "name")) + "</title></head><body><h1>"
                + escape(string(product, "brand")) + "</h1><p>" + escape(string(product, "name")) + "</p><p>"
                + String.format(Locale.ROOT, "%.2f", salePrice(product)) + "</p><img src=\"" + baseUrl + "images/"
                + string(product, "id") + "/0.png\"></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // MARK: JSON helpers

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int integer(JsonObject object, String key, int fallback) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsInt();
    }

    private static List<String> strings(JsonElement value) {
        List<String> list = new ArrayList<>();
        if (value != null && value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                list.add(element.getAsString());
            }
        }
        return list;
    }
}
