/*
 * Builds a lookup table from lowercase hyphenated slugs such as "skinny-jeans" to a pair holding
 * the app's own category id (first) and subcategory id (second). The single static method fills a
 * new HashMap with hard-coded put calls and returns it. No state is kept between calls, so each
 * call rebuilds every entry and hands back an independent map the caller may change. Lookups are
 * exact, case-sensitive string matches: a slug that is not listed gives null from get, while a
 * listed slug always gives a non-null pair. Slugs with a men's prefix often land in a different
 * category than the unprefixed slug for the same kind of item, so the prefix decides the result.
 */
package com.lormerel.closet.shopv2.shopstyle;

import android.content.Context;
import android.util.Pair;

import java.util.HashMap;

/**
 * Maps ShopStyle category ids to the closet's own category and subcategory ids.
 */
public class ShopStyleCategoryMap {
    /**
     * Return a map containing all the categories as keys and the values, a pair with info about what
     * category and subcategory they belong to.
     */
    public static HashMap<String, Pair<String, String>> initCategoryMap(Context context) {
        // A plain HashMap starting at default capacity; with a few hundred puts it resizes several
        // times during the fill, which is part of the cost each call pays. Iteration order of the
        // result has no link to the order of the put calls below.
        HashMap<String, Pair<String, String>> map = new HashMap<>();

        // Except for the key-chains entry, every pair in this table has a subcategory id built
        // from the category id's suffix. For example, "category_accessories" drops "category_" to
        // give "accessories", and the subcategory id is "subcategory_accessories_belts". Keeping
        // that rule when adding entries keeps each pair internally consistent.
        map.put("belts",                  new Pair<>("category_accessories","subcategory_accessories_belts"));
        map.put("gloves",                 new Pair<>("category_accessories","subcategory_accessories_gloves"));
        map.put("hats",                   new Pair<>("category_accessories","subcategory_accessories_hats"));
        map.put("scarves",                new Pair<>("category_accessories","subcategory_accessories_scarves"));
        // Three eyewear slugs here share one pair, so the mapping is many-to-one and cannot be
        // reversed. Given "subcategory_accessories_sunglasses", there is no way to tell which of
        // these three slugs produced it.
        map.put("womens-eyewear",         new Pair<>("category_accessories","subcategory_accessories_sunglasses"));
        map.put("womens-eyeglasses",      new Pair<>("category_accessories","subcategory_accessories_sunglasses"));
        map.put("sunglasses",             new Pair<>("category_accessories","subcategory_accessories_sunglasses"));
        // This slug maps to a pair of two empty strings rather than being left out. A lookup
        // therefore returns a non-null pair, and code that only checks for null will treat it as a
        // known slug.
        map.put("key-chains",             new Pair<>("",""));
        // The women's tech accessories slug and "mens-tech-accessories" further down resolve to
        // the same pair, so gender makes no difference for this item type.
        map.put("womens-tech-accessories",new Pair<>("category_accessories","subcategory_accessories_tech_accessories"));

        //Special
        map.put("womens-athletic-clothes",    new Pair<>("category_special","subcategory_special_activewear"));
        // Every athletic slug in this group, jackets and pants included, goes to the single
        // activewear subcategory under category_special, not to outwear or pants.
        // "sports-bras-and-underwear" also lands here, while the plain "bras" slug goes to
        // underwear.
        map.put("athletic-jackets",           new Pair<>("category_special","subcategory_special_activewear"));
        map.put("athletic-pants",             new Pair<>("category_special","subcategory_special_activewear"));
        map.put("athletic-shorts",            new Pair<>("category_special","subcategory_special_activewear"));
        map.put("athletic-skirts",            new Pair<>("category_special","subcategory_special_activewear"));
        map.put("sports-bras-and-underwear",  new Pair<>("category_special","subcategory_special_activewear"));
        map.put("athletic-tops",              new Pair<>("category_special","subcategory_special_activewear"));

        // The bridal and bridesmaid slugs are spread across several categories by item type:
        // dresses, accessories, bags, jewelry, special and shoes. All bridal dress slugs share the
        // wedding-dress pair.
        map.put("bridal",                    new Pair<>("category_dresses","subcategory_dresses_wedding_dress"));
        map.put("bride",                     new Pair<>("category_dresses","subcategory_dresses_wedding_dress"));
        // "bridal-gowns" goes to the wedding-dress subcategory, whereas the bare "gowns" slug in
        // the intimates group maps to sleepwear. The two keys are unrelated as far as the map is
        // concerned.
        map.put("bridal-gowns",              new Pair<>("category_dresses","subcategory_dresses_wedding_dress"));
        // Veils are filed as a hair accessory under category_accessories, the same pair used by
        // the plain "hair-accessories" slug near the beauty entries.
        map.put("bridal-veils",              new Pair<>("category_accessories","subcategory_accessories_hair_accessories"));
        map.put("bridal-bags",               new Pair<>("category_bags","subcategory_bags_clutches"));
        // Each bridal and bridesmaid jewelry slug falls back to the bracelets subcategory, which
        // matches the pair given to the generic "jewelry" slug.
        map.put("bridal-jewelry",            new Pair<>("category_jewelry","subcategory_jewelry_bracelets"));
        map.put("bridal-lingerie",           new Pair<>("category_special","subcategory_special_underwear"));
        // Bridal shoes use the pumps subcategory, which is also the pair for "womens-shoes" and
        // "evening-shoes".
        map.put("bridal-shoes",              new Pair<>("category_shoes","subcategory_shoes_pumps"));
        map.put("bridesmaid",                new Pair<>("category_dresses","subcategory_dresses_wedding_dress"));
        // "bridal-bridesmaid-dresses" and "bridesmaid-dresses" (in the dresses group) are distinct
        // keys that give equal pairs. Pair.equals compares both members, so a caller comparing the
        // two results gets true.
        map.put("bridal-bridesmaid-dresses", new Pair<>("category_dresses","subcategory_dresses_wedding_dress"));
        map.put("bridesmaid-bags",           new Pair<>("category_bags","subcategory_bags_clutches"));
        map.put("bridesmaid-jewelry",        new Pair<>("category_jewelry","subcategory_jewelry_bracelets"));
        // The bridal-mother slugs mirror the bridesmaid ones: dresses go to wedding dress, bags to
        // clutches and jewelry to bracelets.
        map.put("bridal-mother",             new Pair<>("category_dresses","subcategory_dresses_wedding_dress"));
        map.put("bridal-mother-dresses",     new Pair<>("category_dresses","subcategory_dresses_wedding_dress"));
        map.put("bridal-mother-bags",        new Pair<>("category_bags","subcategory_bags_clutches"));
        map.put("bridal-mother-jewelry",     new Pair<>("category_jewelry","subcategory_jewelry_bracelets"));

        // Women's jeans slugs use their own category_jeans. Men's jeans further down use
        // category_bottoms with "subcategory_bottoms_jeans". For example, "skinny-jeans" yields
        // ("category_jeans", "subcategory_jeans_skinny_jeans"), while "mens-slim-jeans" yields
        // ("category_bottoms", "subcategory_bottoms_jeans").
        map.put("jeans",              new Pair<>("category_jeans","subcategory_jeans_skinny_jeans"));
        // Only three jeans subcategories are used in this group. Bootcut and classic cuts share
        // straight-leg, relaxed goes to boyfriend, and every other cut, flare included, collapses
        // into skinny.
        map.put("bootcut-jeans",      new Pair<>("category_jeans","subcategory_jeans_straight_leg_jeans"));
        map.put("classic-jeans",      new Pair<>("category_jeans","subcategory_jeans_straight_leg_jeans"));
        map.put("cropped-jeans",      new Pair<>("category_jeans","subcategory_jeans_skinny_jeans"));
        map.put("distressed-jeans",   new Pair<>("category_jeans","subcategory_jeans_skinny_jeans"));
        map.put("flare-jeans",        new Pair<>("category_jeans","subcategory_jeans_skinny_jeans"));
        map.put("relaxed-jeans",      new Pair<>("category_jeans","subcategory_jeans_boyfriend_jeans"));
        map.put("skinny-jeans",       new Pair<>("category_jeans","subcategory_jeans_skinny_jeans"));
        map.put("straight-leg-jeans", new Pair<>("category_jeans","subcategory_jeans_straight_leg_jeans"));
        map.put("stretch-jeans",      new Pair<>("category_jeans","subcategory_jeans_skinny_jeans"));

        // The bare "dresses" slug defaults to the casual-dress subcategory. Only cocktail and
        // evening slugs pick a dressier subcategory, and every wedding-related slug picks the
        // wedding-dress pair.
        map.put("dresses",              new Pair<>("category_dresses","subcategory_dresses_casual_dress"));
        map.put("bridal-dresses",       new Pair<>("category_dresses","subcategory_dresses_wedding_dress"));
        map.put("wedding-dresses",      new Pair<>("category_dresses","subcategory_dresses_wedding_dress"));
        map.put("bridesmaid-dresses",   new Pair<>("category_dresses","subcategory_dresses_wedding_dress"));
        map.put("mother-bride-dresses", new Pair<>("category_dresses","subcategory_dresses_wedding_dress"));
        map.put("cocktail-dresses",     new Pair<>("category_dresses","subcategory_dresses_cocktail_dress"));
        map.put("day-dresses",          new Pair<>("category_dresses","subcategory_dresses_casual_dress"));
        map.put("evening-dresses",      new Pair<>("category_dresses","subcategory_dresses_formal_dress"));

        // The intimates group stays mostly in category_special but splits between underwear and
        // sleepwear. One slug, hosiery, crosses into category_accessories.
        map.put("womens-intimates", new Pair<>("category_special","subcategory_special_underwear"));
        map.put("bras",             new Pair<>("category_special","subcategory_special_underwear"));
        map.put("camisoles",        new Pair<>("category_special","subcategory_special_underwear"));
        map.put("chemises",         new Pair<>("category_special","subcategory_special_underwear"));
        map.put("gowns",            new Pair<>("category_special","subcategory_special_sleepwear"));
        // Hosiery is filed with socks under category_accessories, matching the "socks" slug below
        // rather than the underwear pair used by the rest of this group.
        map.put("hosiery",          new Pair<>("category_accessories","subcategory_accessories_socks"));
        map.put("pajamas",          new Pair<>("category_special","subcategory_special_sleepwear"));
        map.put("panties",          new Pair<>("category_special","subcategory_special_underwear"));
        map.put("robes",            new Pair<>("category_special","subcategory_special_sleepwear"));
        map.put("socks",            new Pair<>("category_accessories","subcategory_accessories_socks"));
        map.put("shapewear",        new Pair<>("category_special","subcategory_special_underwear"));
        // Slippers are filed as sleepwear under category_special rather than under category_shoes,
        // and "mens-slippers" follows the same rule.
        map.put("slippers",         new Pair<>("category_special","subcategory_special_sleepwear"));
        map.put("thongs",           new Pair<>("category_special","subcategory_special_underwear"));

        // In the women's outerwear entries, generic jacket slugs map to the coats subcategory. The
        // men's section uses a separate "subcategory_outwear_jackets" for the same kind of slug.
        map.put("jackets",           new Pair<>("category_outwear","subcategory_outwear_coats"));
        map.put("blazers",           new Pair<>("category_outwear","subcategory_outwear_blazers"));
        map.put("casual-jackets",    new Pair<>("category_outwear","subcategory_outwear_coats"));
        map.put("vests",             new Pair<>("category_outwear","subcategory_outwear_vests"));
        // Women's leather jackets and "leather-and-suede-coats" both resolve to
        // "subcategory_outwear_leather_jackets". The men's leather slug uses
        // "subcategory_outwear_leather_suede" instead.
        map.put("leather-jackets",   new Pair<>("category_outwear","subcategory_outwear_leather_jackets"));
        map.put("womens-outerwear",  new Pair<>("category_outwear","subcategory_outwear_coats"));
        map.put("coats",             new Pair<>("category_outwear","subcategory_outwear_coats"));
        map.put("fur-and-shearling-coats",     new Pair<>("category_outwear","subcategory_outwear_fur"));
        map.put("leather-and-suede-coats",     new Pair<>("category_outwear","subcategory_outwear_leather_jackets"));
        // Puffer coats go to the down-jackets subcategory, and raincoats and trenchcoats share the
        // trench-coats subcategory.
        map.put("puffer-coats",                new Pair<>("category_outwear","subcategory_outwear_down_jackets"));
        map.put("raincoats-and-trenchcoats",   new Pair<>("category_outwear","subcategory_outwear_trench_coats"));
        map.put("wool-coats",                  new Pair<>("category_outwear","subcategory_outwear_wool_coats"));

        // The bare "jewelry" slug defaults to bracelets, while "diamond-jewelry" just below
        // defaults to rings. Each generic parent slug gets its own fixed fallback instead of a
        // shared one.
        map.put("jewelry",            new Pair<>("category_jewelry","subcategory_jewelry_bracelets"));
        map.put("diamond-jewelry",    new Pair<>("category_jewelry","subcategory_jewelry_rings"));
        map.put("diamond-bracelets",  new Pair<>("category_jewelry","subcategory_jewelry_bracelets"));
        map.put("diamond-earrings",   new Pair<>("category_jewelry","subcategory_jewelry_earrings"));
        map.put("diamond-necklaces",  new Pair<>("category_jewelry","subcategory_jewelry_necklaces"));
        map.put("diamond-rings",      new Pair<>("category_jewelry","subcategory_jewelry_rings"));
        map.put("bracelets",          new Pair<>("category_jewelry","subcategory_jewelry_bracelets"));
        // Charms and brooches have no subcategory of their own, so both are folded into necklaces.
        map.put("charms",             new Pair<>("category_jewelry","subcategory_jewelry_necklaces"));
        map.put("earrings",           new Pair<>("category_jewelry","subcategory_jewelry_earrings"));
        map.put("necklaces",          new Pair<>("category_jewelry","subcategory_jewelry_necklaces"));
        map.put("brooches-and-pins",  new Pair<>("category_jewelry","subcategory_jewelry_necklaces"));
        map.put("rings",              new Pair<>("category_jewelry","subcategory_jewelry_rings"));
        // Women's watches stay under category_jewelry. The men's watch slug further down resolves
        // to "category_accessories" with "subcategory_accessories_watches", so the two never share
        // a category.
        map.put("watches",            new Pair<>("category_jewelry","subcategory_jewelry_watches"));

        // Women's pants use category_pants. Only dress pants (suit pants) and leggings get their
        // own subcategory; every other cut goes to casual pants.
        map.put("womens-pants", new Pair<>("category_pants","subcategory_pants_casual_pants"));
        map.put("casual-pants", new Pair<>("category_pants","subcategory_pants_casual_pants"));
        map.put("cropped-pants",new Pair<>("category_pants","subcategory_pants_casual_pants"));
        map.put("dress-pants",  new Pair<>("category_pants","subcategory_pants_suit_pants"));
        map.put("leggings",     new Pair<>("category_pants","subcategory_pants_leggings"));
        map.put("skinny-pants", new Pair<>("category_pants","subcategory_pants_casual_pants"));
        map.put("wide-leg-pants",new Pair<>("category_pants","subcategory_pants_casual_pants"));

        // The only women's shorts slug maps to denim shorts, and the maternity, petite, plus-size
        // and teen-girls shorts slugs reuse this exact pair.
        map.put("shorts", new Pair<>("category_shorts","subcategory_shorts_denim_short"));

        // Skirts are sorted by length. The bare slug and "mini-skirts" share the mini subcategory,
        // mid-length maps to knee-length and long maps to maxi.
        map.put("skirts",           new Pair<>("category_skirts","subcategory_skirts_mini_skirt"));
        map.put("mini-skirts",      new Pair<>("category_skirts","subcategory_skirts_mini_skirt"));
        map.put("mid-length-skirts",new Pair<>("category_skirts","subcategory_skirts_knee_length_skirt"));
        map.put("long-skirts",      new Pair<>("category_skirts","subcategory_skirts_maxi_skirt"));

        // Women's suits are filed as blazers under category_outwear, the same pair the men's suit
        // slugs use.
        map.put("womens-suits", new Pair<>("category_outwear","subcategory_outwear_blazers"));

        // Across this group, only the cardigan slug gets its own subcategory. Cashmere, crewneck,
        // v-neck and the remaining slug all collapse into pullovers.
        map.put("sweaters",         new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        map.put("cardigan-sweaters",new Pair<>("category_sweaters","subcategory_sweaters_cardigans"));
        map.put("cashmere-sweaters",new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        map.put("crewneck-sweaters",new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        map.put("turleneck-sweaters",new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        map.put("v-neck-sweaters",  new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));

        // Every swimsuit slug, cover-ups included, maps to the single swimwear pair under
        // category_special.
        map.put("swimsuits",           new Pair<>("category_special","subcategory_special_swimwear"));
        map.put("one-piece-swimsuits", new Pair<>("category_special","subcategory_special_swimwear"));
        map.put("two-piece-swimsuits", new Pair<>("category_special","subcategory_special_swimwear"));
        map.put("swimsuit-coverups",   new Pair<>("category_special","subcategory_special_swimwear"));

        // Tops are sorted by sleeve. Sleeveless, halter and camisole slugs go to tanks,
        // long-sleeve and tunic to long-sleeve tees, and short-sleeve, tee and polo to
        // short-sleeve tees. The bare "womens-tops" slug defaults to blouses.
        map.put("womens-tops",      new Pair<>("category_tops","subcategory_tops_blouses"));
        map.put("button-front-tops",new Pair<>("category_tops","subcategory_tops_blouses"));
        map.put("camisole-tops",    new Pair<>("category_tops","subcategory_tops_tanks"));
        map.put("cashmere-tops",    new Pair<>("category_tops","subcategory_tops_long_sleeve_tees"));
        map.put("halter-tops",      new Pair<>("category_tops","subcategory_tops_tanks"));
        map.put("longsleeve-tops",  new Pair<>("category_tops","subcategory_tops_long_sleeve_tees"));
        map.put("shortsleeve-tops", new Pair<>("category_tops","subcategory_tops_short_sleeve_tees"));
        map.put("sleeveless-tops",  new Pair<>("category_tops","subcategory_tops_tanks"));
        map.put("tank-tops",        new Pair<>("category_tops","subcategory_tops_tanks"));
        map.put("tees-and-tshirts", new Pair<>("category_tops","subcategory_tops_short_sleeve_tees"));
        map.put("tunic-tops",       new Pair<>("category_tops","subcategory_tops_long_sleeve_tees"));
        map.put("polo-tops",        new Pair<>("category_tops","subcategory_tops_short_sleeve_tees"));
        // Sweatshirts are filed under category_tops, in the hoodies subcategory, not under
        // category_sweaters.
        map.put("sweatshirts",      new Pair<>("category_tops","subcategory_tops_sweatshirts_hoodies"));

        // The generic "handbags" slug, along with the hobo, satchel and shoulder slugs, resolves
        // to shoulder bags. Evening handbags join clutches.
        map.put("handbags",          new Pair<>("category_bags","subcategory_bags_shoulder_bags"));
        map.put("backpacks",         new Pair<>("category_bags","subcategory_bags_backpacks"));
        map.put("clutches",          new Pair<>("category_bags","subcategory_bags_clutches"));
        map.put("evening-handbags",  new Pair<>("category_bags","subcategory_bags_clutches"));
        map.put("hobo-bags",         new Pair<>("category_bags","subcategory_bags_shoulder_bags"));
        map.put("satchels",          new Pair<>("category_bags","subcategory_bags_shoulder_bags"));
        map.put("shoulder-bags",     new Pair<>("category_bags","subcategory_bags_shoulder_bags"));
        map.put("tote-bags",         new Pair<>("category_bags","subcategory_bags_totes"));
        map.put("wallets",           new Pair<>("category_bags","subcategory_bags_wallets"));

        // "womens-shoes" defaults to pumps, but "mens-shoes" defaults to athletic, so the fallback
        // for a generic shoe slug depends on the prefix.
        map.put("womens-shoes",     new Pair<>("category_shoes","subcategory_shoes_pumps"));
        map.put("shoes-athletic",   new Pair<>("category_shoes","subcategory_shoes_athletic"));
        map.put("boots",            new Pair<>("category_shoes","subcategory_shoes_boots"));
        map.put("evening-shoes",    new Pair<>("category_shoes","subcategory_shoes_pumps"));
        map.put("flats",            new Pair<>("category_shoes","subcategory_shoes_flats"));
        // Mules and clogs, platforms and wedges have no subcategory of their own and are folded
        // into sandals.
        map.put("mules-and-clogs",  new Pair<>("category_shoes","subcategory_shoes_sandals"));
        map.put("platforms",        new Pair<>("category_shoes","subcategory_shoes_sandals"));
        map.put("pumps",            new Pair<>("category_shoes","subcategory_shoes_pumps"));
        map.put("sandals",          new Pair<>("category_shoes","subcategory_shoes_sandals"));
        map.put("womens-sneakers",  new Pair<>("category_shoes","subcategory_shoes_sneakers"));
        map.put("wedges",           new Pair<>("category_shoes","subcategory_shoes_sandals"));

        // The maternity slugs repeat the default pair of the matching general women's slug, one
        // per garment kind, except that maternity tops map to short-sleeve tees while
        // "womens-tops" maps to blouses.
        map.put("maternity-jeans",    new Pair<>("category_jeans","subcategory_jeans_skinny_jeans"));
        map.put("maternity-dresses",  new Pair<>("category_dresses","subcategory_dresses_casual_dress"));
        map.put("maternity-intimates",new Pair<>("category_special","subcategory_special_underwear"));
        map.put("maternity-jackets",  new Pair<>("category_outwear","subcategory_outwear_coats"));
        map.put("maternity-outerwear",new Pair<>("category_outwear","subcategory_outwear_coats"));
        map.put("maternity-pants",    new Pair<>("category_pants","subcategory_pants_casual_pants"));
        map.put("maternity-shorts",   new Pair<>("category_shorts","subcategory_shorts_denim_short"));
        map.put("maternity-skirts",   new Pair<>("category_skirts","subcategory_skirts_mini_skirt"));
        map.put("maternity-sweaters", new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        map.put("maternity-swimsuits",new Pair<>("category_special","subcategory_special_swimwear"));
        map.put("maternity-tops",     new Pair<>("category_tops","subcategory_tops_short_sleeve_tees"));

        // The petite block has twelve slugs, the same garment kinds as the maternity block plus
        // sweatshirts, with the same pairs. Each size group is a separate set of entries, so
        // changing one group's default leaves the others unchanged.
        map.put("petite-jeans",    new Pair<>("category_jeans","subcategory_jeans_skinny_jeans"));
        map.put("petite-dresses",  new Pair<>("category_dresses","subcategory_dresses_casual_dress"));
        map.put("petite-intimates",new Pair<>("category_special","subcategory_special_underwear"));
        map.put("petite-jackets",  new Pair<>("category_outwear","subcategory_outwear_coats"));
        map.put("petite-outerwear",new Pair<>("category_outwear","subcategory_outwear_coats"));
        map.put("petite-pants",    new Pair<>("category_pants","subcategory_pants_casual_pants"));
        map.put("petite-shorts",   new Pair<>("category_shorts","subcategory_shorts_denim_short"));
        map.put("petite-skirts",   new Pair<>("category_skirts","subcategory_skirts_mini_skirt"));
        map.put("petite-sweatshirts",new Pair<>("category_tops","subcategory_tops_sweatshirts_hoodies"));
        map.put("petite-sweaters", new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        map.put("petite-swimsuits",new Pair<>("category_special","subcategory_special_swimwear"));
        map.put("petite-tops",     new Pair<>("category_tops","subcategory_tops_short_sleeve_tees"));

        // The plus-size block copies the petite block slug for slug, with only the prefix changed.
        map.put("plus-size-jeans",    new Pair<>("category_jeans","subcategory_jeans_skinny_jeans"));
        map.put("plus-size-dresses",  new Pair<>("category_dresses","subcategory_dresses_casual_dress"));
        map.put("plus-size-intimates",new Pair<>("category_special","subcategory_special_underwear"));
        map.put("plus-size-jackets",  new Pair<>("category_outwear","subcategory_outwear_coats"));
        map.put("plus-size-outerwear",new Pair<>("category_outwear","subcategory_outwear_coats"));
        map.put("plus-size-pants",    new Pair<>("category_pants","subcategory_pants_casual_pants"));
        map.put("plus-size-shorts",   new Pair<>("category_shorts","subcategory_shorts_denim_short"));
        map.put("plus-size-skirts",   new Pair<>("category_skirts","subcategory_skirts_mini_skirt"));
        map.put("plus-size-sweatshirts",new Pair<>("category_tops","subcategory_tops_sweatshirts_hoodies"));
        map.put("plus-size-sweaters", new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        map.put("plus-size-swimsuits",new Pair<>("category_special","subcategory_special_swimwear"));
        map.put("plus-size-tops",     new Pair<>("category_tops","subcategory_tops_short_sleeve_tees"));

        // The teen-girls block repeats the same twelve garment kinds with identical pairs, e.g.
        // "teen-girls-skirts" yields ("category_skirts", "subcategory_skirts_mini_skirt").
        map.put("teen-girls-jeans",    new Pair<>("category_jeans","subcategory_jeans_skinny_jeans"));
        map.put("teen-girls-dresses",  new Pair<>("category_dresses","subcategory_dresses_casual_dress"));
        map.put("teen-girls-intimates",new Pair<>("category_special","subcategory_special_underwear"));
        map.put("teen-girls-jackets",  new Pair<>("category_outwear","subcategory_outwear_coats"));
        map.put("teen-girls-outerwear",new Pair<>("category_outwear","subcategory_outwear_coats"));
        map.put("teen-girls-pants",    new Pair<>("category_pants","subcategory_pants_casual_pants"));
        map.put("teen-girls-shorts",   new Pair<>("category_shorts","subcategory_shorts_denim_short"));
        map.put("teen-girls-skirts",   new Pair<>("category_skirts","subcategory_skirts_mini_skirt"));
        map.put("teen-girls-sweatshirts",new Pair<>("category_tops","subcategory_tops_sweatshirts_hoodies"));
        map.put("teen-girls-sweaters", new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        map.put("teen-girls-swimsuits",new Pair<>("category_special","subcategory_special_swimwear"));
        map.put("teen-girls-tops",     new Pair<>("category_tops","subcategory_tops_short_sleeve_tees"));

        // Women's perfume goes to category_beauty. The men's fragrance slug goes to
        // "category_grooming" with "subcategory_grooming_fragrance", so there is no shared
        // fragrance category.
        map.put("perfume", new Pair<>("category_beauty","subcategory_beauty_fragrance"));
        map.put("hair-accessories", new Pair<>("category_accessories","subcategory_accessories_hair_accessories"));

        // Every eye-related slug here, tools and remover included, collapses into the single eyes
        // subcategory under category_beauty.
        map.put("eye-makeup",new Pair<>("category_beauty","subcategory_beauty_eyes"));
        map.put("eye-shadow",new Pair<>("category_beauty","subcategory_beauty_eyes"));
        map.put("eyes-shimmer-glitter",new Pair<>("category_beauty","subcategory_beauty_eyes"));
        map.put("eyeliner",new Pair<>("category_beauty","subcategory_beauty_eyes"));
        map.put("mascara",new Pair<>("category_beauty","subcategory_beauty_eyes"));
        map.put("false-eyelashes",new Pair<>("category_beauty","subcategory_beauty_eyes"));
        map.put("eyebrow-enhancers",new Pair<>("category_beauty","subcategory_beauty_eyes"));
        map.put("eyes-concealer-shadow-base",new Pair<>("category_beauty","subcategory_beauty_eyes"));
        map.put("eye-makeup-remover",new Pair<>("category_beauty","subcategory_beauty_eyes"));
        // Lip slugs share the lips subcategory. "lip-balm-treatments" sits after the nail entries
        // but still maps to lips; put order has no effect on lookups.
        map.put("lip-products",new Pair<>("category_beauty","subcategory_beauty_lips"));
        map.put("lip-gloss",new Pair<>("category_beauty","subcategory_beauty_lips"));
        map.put("lip-plumpers",new Pair<>("category_beauty","subcategory_beauty_lips"));
        map.put("lipstick",new Pair<>("category_beauty","subcategory_beauty_lips"));
        map.put("lip-stain",new Pair<>("category_beauty","subcategory_beauty_lips"));
        map.put("lip-pencils",new Pair<>("category_beauty","subcategory_beauty_lips"));
        map.put("lip-treatments",new Pair<>("category_beauty","subcategory_beauty_lips"));
        // Nail slugs, including the nail-tools slug, map to the nails subcategory. The eyelash
        // curler tool slug goes to eyes, so beauty tools are split by body area.
        map.put("nail-products",new Pair<>("category_beauty","subcategory_beauty_nails"));
        map.put("nail-treatments",new Pair<>("category_beauty","subcategory_beauty_nails"));
        map.put("nail-polish",new Pair<>("category_beauty","subcategory_beauty_nails"));
        map.put("lip-balm-treatments",new Pair<>("category_beauty","subcategory_beauty_lips"));
        map.put("beauty-tools-eyelash-curler",new Pair<>("category_beauty","subcategory_beauty_eyes"));
        map.put("beauty-tools-nail-tools",new Pair<>("category_beauty","subcategory_beauty_nails"));

        //BIG and TALL
        map.put("mens-big-and-tall-coats-and-jackets", new Pair<>("category_outwear","subcategory_outwear_jackets"));
        // From here on, men's garment slugs use category_bottoms for jeans, pants and shorts
        // instead of the separate women's categories category_jeans, category_pants and
        // category_shorts.
        map.put("mens-big-and-tall-jeans",             new Pair<>("category_bottoms","subcategory_bottoms_jeans"));
        map.put("mens-big-and-tall-pants",             new Pair<>("category_bottoms","subcategory_bottoms_casual_pants"));
        map.put("mens-big-and-tall-shirts",            new Pair<>("category_tops","subcategory_tops_casual_shirts"));
        map.put("mens-big-and-tall-shorts",            new Pair<>("category_bottoms","subcategory_bottoms_shorts"));
        map.put("mens-big-and-tall-blazers",           new Pair<>("category_outwear","subcategory_outwear_blazers"));
        map.put("mens-big-and-tall-suits",             new Pair<>("category_outwear","subcategory_outwear_blazers"));
        map.put("mens-big-and-tall-sweaters",          new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        // The combined underwear-and-socks slug maps to underwear under category_special, whereas
        // "mens-socks" alone maps to socks under category_accessories.
        map.put("mens-big-and-tall-underwear-and-socks",new Pair<>("category_special","subcategory_special_underwear"));
        //TEEN GUYS
        map.put("teen-guys-outerwear",                  new Pair<>("category_outwear","subcategory_outwear_jackets"));
        // The teen-guys slugs mirror the big-and-tall ones for shared garment kinds, and also
        // include swimsuits, which map to the swimwear pair.
        map.put("teen-guys-jeans",                      new Pair<>("category_bottoms","subcategory_bottoms_jeans"));
        map.put("teen-guys-pants",                      new Pair<>("category_bottoms","subcategory_bottoms_casual_pants"));
        map.put("teen-guys-shirts",                     new Pair<>("category_tops","subcategory_tops_casual_shirts"));
        map.put("teen-guys-shorts",                     new Pair<>("category_bottoms","subcategory_bottoms_shorts"));
        map.put("teen-guys-blazers",                    new Pair<>("category_outwear","subcategory_outwear_blazers"));
        map.put("teen-guys-suits",                      new Pair<>("category_outwear","subcategory_outwear_blazers"));
        map.put("teen-guys-sweaters",                   new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        map.put("teen-guys-swimsuits",                  new Pair<>("category_special","subcategory_special_swimwear"));
        map.put("teen-guys-underwear-and-socks",        new Pair<>("category_special","subcategory_special_underwear"));
        //TOPS
        map.put("mens-tee-shirts",               new Pair<>("category_tops","subcategory_tops_casual_shirts"));
        // Men's generic shirt and tee slugs go to casual shirts. Dress, long-sleeve, short-sleeve,
        // polo and sweatshirt slugs each get their own subcategory.
        map.put("mens-shirts",                   new Pair<>("category_tops","subcategory_tops_casual_shirts"));
        map.put("mens-dress-shirts",             new Pair<>("category_tops","subcategory_tops_dress_shirts"));
        map.put("mens-longsleeve-shirts",        new Pair<>("category_tops","subcategory_tops_long_sleeve_tees"));
        map.put("mens-shortsleeve-shirts",       new Pair<>("category_tops","subcategory_tops_short_sleeve_tees"));
        // Polo shirts get "subcategory_tops_polos" only for the men's slug. The women's
        // "polo-tops" slug maps to short-sleeve tees.
        map.put("mens-polo-shirts",              new Pair<>("category_tops","subcategory_tops_polos"));
        map.put("mens-tees-and-tshirts",         new Pair<>("category_tops","subcategory_tops_casual_shirts"));
        map.put("mens-sweatshirts",              new Pair<>("category_tops","subcategory_tops_sweatshirts_hoodies"));
        //BOTTOMS
        map.put("mens-jeans",                    new Pair<>("category_bottoms","subcategory_bottoms_jeans"));
        // Each men's jeans cut shares the single bottoms-jeans pair, so cut details are not kept,
        // unlike the women's jeans group.
        map.put("mens-bootcut-jeans",            new Pair<>("category_bottoms","subcategory_bottoms_jeans"));
        map.put("mens-distressed-jeans",         new Pair<>("category_bottoms","subcategory_bottoms_jeans"));
        map.put("mens-loose-jeans",              new Pair<>("category_bottoms","subcategory_bottoms_jeans"));
        map.put("mens-low-rise-jeans",           new Pair<>("category_bottoms","subcategory_bottoms_jeans"));
        map.put("mens-relaxed-jeans",            new Pair<>("category_bottoms","subcategory_bottoms_jeans"));
        map.put("mens-slim-jeans",               new Pair<>("category_bottoms","subcategory_bottoms_jeans"));
        map.put("mens-straight-leg-jeans",       new Pair<>("category_bottoms","subcategory_bottoms_jeans"));
        map.put("mens-pants",                    new Pair<>("category_bottoms","subcategory_bottoms_casual_pants"));
        map.put("mens-cargo-pants",              new Pair<>("category_bottoms","subcategory_bottoms_casual_pants"));
        map.put("mens-casual-pants",             new Pair<>("category_bottoms","subcategory_bottoms_casual_pants"));
        map.put("mens-chinos-and-khakis",        new Pair<>("category_bottoms","subcategory_bottoms_casual_pants"));
        // Men's dress pants use "subcategory_bottoms_dress_pants", while the women's "dress-pants"
        // slug uses "subcategory_pants_suit_pants" under category_pants.
        map.put("mens-dress-pants",              new Pair<>("category_bottoms","subcategory_bottoms_dress_pants"));
        map.put("mens-shorts",                   new Pair<>("category_bottoms","subcategory_bottoms_shorts"));
        //OUTERS
        map.put("mens-outerwear",                new Pair<>("category_outwear","subcategory_outwear_jackets"));
        // Men's jackets, denim jackets and the outerwear parent slug all land in
        // "subcategory_outwear_jackets", not the coats subcategory used for the women's
        // equivalents.
        map.put("mens-denim-jackets",            new Pair<>("category_outwear","subcategory_outwear_jackets"));
        map.put("mens-jackets",                  new Pair<>("category_outwear","subcategory_outwear_jackets"));
        map.put("mens-blazers-and-sport-coats",  new Pair<>("category_outwear","subcategory_outwear_blazers"));
        map.put("mens-suits",                    new Pair<>("category_outwear","subcategory_outwear_blazers"));
        // The men's leather slug uses a leather_suede subcategory that no women's entry uses.
        map.put("mens-leather-and-suede-coats",  new Pair<>("category_outwear","subcategory_outwear_leather_suede"));
        // Overcoats and trenchcoats share the trench-coats subcategory, the same one used by the
        // women's raincoats slug.
        map.put("mens-overcoats-and-trenchcoats",new Pair<>("category_outwear","subcategory_outwear_trench_coats"));
        map.put("mens-wool-coats",               new Pair<>("category_outwear","subcategory_outwear_wool_coats"));
        map.put("mens-vests",                    new Pair<>("category_outwear","subcategory_outwear_vests"));
        //SWEATERS
        map.put("mens-sweaters",                 new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        // As with the women's sweaters, only the cardigan slug gets its own subcategory; every
        // other men's sweater slug collapses into pullovers.
        map.put("mens-cardigan-sweaters",        new Pair<>("category_sweaters","subcategory_sweaters_cardigans"));
        map.put("mens-cashmere-sweaters",        new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        map.put("mens-crewneck-sweaters",        new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        map.put("mens-half-zip-sweaters",        new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        map.put("mens-turtleneck-sweaters",      new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        map.put("mens-v-neck-sweaters",          new Pair<>("category_sweaters","subcategory_sweaters_pullovers"));
        //SLEEPWEAR
        map.put("mens-sleepwear",                new Pair<>("category_special","subcategory_special_sleepwear"));
        // The pajamas, robes and slippers slugs all share the sleepwear pair with the generic
        // "mens-sleepwear" slug.
        map.put("mens-pajamas",                  new Pair<>("category_special","subcategory_special_sleepwear"));
        map.put("mens-robes",                    new Pair<>("category_special","subcategory_special_sleepwear"));
        map.put("mens-slippers",                 new Pair<>("category_special","subcategory_special_sleepwear"));
        //SWIMWEAR
        map.put("mens-swimsuits",                new Pair<>("category_special","subcategory_special_swimwear"));
        //UNDERWEAR
        map.put("mens-underwear-and-socks",      new Pair<>("category_special","subcategory_special_underwear"));
        // Briefs and boxers share the underwear pair with the combined underwear-and-socks slug
        // above.
        map.put("mens-briefs",                   new Pair<>("category_special","subcategory_special_underwear"));
        map.put("mens-boxers",                   new Pair<>("category_special","subcategory_special_underwear"));
        //SPECIAL -> ACTIVEWEAR
        map.put("mens-athletic",                 new Pair<>("category_special","subcategory_special_activewear"));
        // Each men's athletic slug goes to the activewear pair under category_special, matching
        // the women's athletic slugs, so activewear is the one garment area where prefix does not
        // change the category.
        map.put("mens-athletic-jackets",         new Pair<>("category_special","subcategory_special_activewear"));
        map.put("mens-athletic-pants",           new Pair<>("category_special","subcategory_special_activewear"));
        map.put("mens-athletic-shirts",          new Pair<>("category_special","subcategory_special_activewear"));
        map.put("mens-athletic-shorts",          new Pair<>("category_special","subcategory_special_activewear"));
        //ACCESSORIES
        map.put("mens-accessories",              new Pair<>("category_accessories","subcategory_accessories_belts"));
        // The generic "mens-accessories" slug defaults to belts, the same pair as "mens-belts".
        map.put("mens-belts",                    new Pair<>("category_accessories","subcategory_accessories_belts"));
        // Men's eyewear, eyeglasses and sunglasses all map to "subcategory_accessories_glasses",
        // whereas the women's eyewear slugs map to "subcategory_accessories_sunglasses".
        map.put("mens-eyewear",                  new Pair<>("category_accessories","subcategory_accessories_glasses"));
        map.put("mens-eyeglasses",               new Pair<>("category_accessories","subcategory_accessories_glasses"));
        map.put("mens-sunglasses",               new Pair<>("category_accessories","subcategory_accessories_glasses"));
        map.put("mens-gloves",                   new Pair<>("category_accessories","subcategory_accessories_gloves"));
        map.put("mens-scarves",                  new Pair<>("category_accessories","subcategory_accessories_scarves"));
        map.put("mens-hats",                     new Pair<>("category_accessories","subcategory_accessories_hats"));
        map.put("mens-tech-accessories",         new Pair<>("category_accessories","subcategory_accessories_tech_accessories"));
        map.put("mens-ties",                     new Pair<>("category_accessories","subcategory_accessories_ties"));
        map.put("mens-umbrellas",                new Pair<>("category_accessories","subcategory_accessories_umbrellas"));
        // Men's jewelry, including the combined watches-and-jewelry slug, is filed under
        // category_accessories, not category_jewelry. Only the separate watches slug goes to the
        // watches subcategory.
        map.put("mens-watches-and-jewelry",      new Pair<>("category_accessories","subcategory_accessories_jewelry"));
        map.put("mens-cuff-links",               new Pair<>("category_accessories","subcategory_accessories_cuff_links_tie_clips"));
        map.put("mens-jewelry",                  new Pair<>("category_accessories","subcategory_accessories_jewelry"));
        // Here watches come under category_accessories; the women's "watches" slug gives
        // "category_jewelry" with "subcategory_jewelry_watches".
        map.put("mens-watches",                  new Pair<>("category_accessories","subcategory_accessories_watches"));
        map.put("mens-socks",                    new Pair<>("category_accessories","subcategory_accessories_socks"));
        //BAGS
        map.put("mens-bags",                     new Pair<>("category_bags","subcategory_bags_business"));
        // The generic "mens-bags" slug defaults to the business subcategory. Backpacks, messenger,
        // tote, sports and wallet slugs each have their own subcategory under category_bags.
        map.put("mens-backpacks",                new Pair<>("category_bags","subcategory_bags_backpacks"));
        map.put("mens-business-bags",            new Pair<>("category_bags","subcategory_bags_business"));
        map.put("mens-messenger-bags",           new Pair<>("category_bags","subcategory_bags_messenger"));
        map.put("mens-tote-bags",                new Pair<>("category_bags","subcategory_bags_totes"));
        map.put("mens-sports-bags",              new Pair<>("category_bags","subcategory_bags_sports"));
        map.put("mens-wallets",                  new Pair<>("category_bags","subcategory_bags_wallets"));
        //SHOES
        map.put("mens-shoes",                    new Pair<>("category_shoes","subcategory_shoes_athletic"));
        // Both generic men's shoe slugs go to athletic. Lace-up, slip-on, boot, sandal and sneaker
        // slugs get specific subcategories.
        map.put("mens-shoes-athletic",           new Pair<>("category_shoes","subcategory_shoes_athletic"));
        map.put("mens-boots",                    new Pair<>("category_shoes","subcategory_shoes_boots"));
        map.put("mens-sandals",                  new Pair<>("category_shoes","subcategory_shoes_sandals"));
        map.put("mens-lace-up-shoes",            new Pair<>("category_shoes","subcategory_shoes_lace_ups"));
        // Slip-on shoes are filed as loafers; no separate slip-on subcategory is used.
        map.put("mens-slip-ons-shoes",           new Pair<>("category_shoes","subcategory_shoes_loafers"));
        map.put("mens-sneakers",                 new Pair<>("category_shoes","subcategory_shoes_sneakers"));
        //GROOMING
        map.put("mens-grooming",                 new Pair<>("category_grooming","subcategory_grooming_bath"));
        // Grooming slugs use their own category_grooming. Body, deodorant, hand-and-foot and
        // tooth-care slugs all collapse into the bath subcategory.
        map.put("mens-bath-body",                new Pair<>("category_grooming","subcategory_grooming_bath"));
        map.put("mens-bath-shower-gel",          new Pair<>("category_grooming","subcategory_grooming_bath"));
        map.put("mens-body-moisturizers",        new Pair<>("category_grooming","subcategory_grooming_bath"));
        map.put("mens-cleansing-bars",           new Pair<>("category_grooming","subcategory_grooming_bath"));
        map.put("mens-deodorants",               new Pair<>("category_grooming","subcategory_grooming_bath"));
        map.put("mens-hands-feet-care",          new Pair<>("category_grooming","subcategory_grooming_bath"));
        map.put("mens-tooth-care",               new Pair<>("category_grooming","subcategory_grooming_bath"));
        map.put("mens-fragrances",               new Pair<>("category_grooming","subcategory_grooming_fragrance"));
        // Each hair slug, styling tools included, maps to haircare.
        map.put("mens-hair-care",                new Pair<>("category_grooming","subcategory_grooming_haircare"));
        map.put("mens-hair-conditioners",        new Pair<>("category_grooming","subcategory_grooming_haircare"));
        map.put("mens-hair-styling-tools",       new Pair<>("category_grooming","subcategory_grooming_haircare"));
        map.put("mens-hair-treatments",          new Pair<>("category_grooming","subcategory_grooming_haircare"));
        map.put("mens-hair-shampoos",            new Pair<>("category_grooming","subcategory_grooming_haircare"));
        map.put("mens-hair-styling-products",    new Pair<>("category_grooming","subcategory_grooming_haircare"));
        // Shaving products, post-shave and tools share the shaving subcategory, and the one
        // skin-care slug below gets skincare.
        map.put("mens-shaving",                  new Pair<>("category_grooming","subcategory_grooming_shaving"));
        map.put("mens-shaving-products",         new Pair<>("category_grooming","subcategory_grooming_shaving"));
        map.put("mens-post-shave",               new Pair<>("category_grooming","subcategory_grooming_shaving"));
        map.put("mens-shaving-tools",            new Pair<>("category_grooming","subcategory_grooming_shaving"));
        map.put("mens-skin-care",                new Pair<>("category_grooming","subcategory_grooming_skincare"));

        // The caller gets sole ownership of a freshly built, mutable map. It is a plain HashMap
        // with no synchronization, so a caller that shares it between threads while changing it
        // has to coordinate access itself.
        return map;
    }
}
