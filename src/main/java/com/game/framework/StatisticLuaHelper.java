/*
 * Forwards game analytics events to MobilerStats. The public log method takes an event name and a
 * string payload, and picks the matching private handler. That handler parses the payload and
 * calls one MobilerStats method. For setDataVersion and setCurrentLevel the payload is a bare
 * integer; for the other names it is a JSON object whose fields are all read as strings. logPay is
 * a separate entry point that turns a Purchase into a pay event, using the price table from
 * AppsFlyerHelper. The class keeps no state of its own, and every method is static.
 */
package com.game.framework;

import com.game.billing.Purchase;
import com.mobiler.stats.MobilerStats;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticLuaHelper {

    /**
     * The payload is a bare decimal integer, e.g. "3" gives setDataVersion(3); any other text
     * makes parseInt throw NumberFormatException to the caller.
     */
    private static void setDataVersion(String logData) {
        int ver = Integer.parseInt(logData);
        MobilerStats.setDataVersion(ver);
    }

    private static void levelEnd(String logData) {
        try {
            JSONObject jsb = new JSONObject(logData);
            // Each field is read with optString, so numbers and flags arrive as text, or as ""
            // when the key is absent. parseInt of "" or of non-digit text throws
            // NumberFormatException, which is not caught here and reaches the caller of log.
            int levelId = Integer.parseInt(jsb.optString("levelId"));
            // Boolean.valueOf gives true only for "true" in any letter case, so "1", "yes" or a
            // missing field all give false.
            boolean isNormalLevel = Boolean.valueOf(jsb.optString("isNormalLevel"));
            boolean isWin = Boolean.valueOf(jsb.optString("isWin"));
            int playTime = Integer.parseInt(jsb.optString("playTime"));
            boolean isItemUsed = Boolean.valueOf(jsb.optString("isItemUsed"));

            MobilerStats.levelEnd (levelId, isNormalLevel, isWin, playTime, isItemUsed);            
        } catch (JSONException e) {
            e.printStackTrace();
        }        
    }

    public static void logPay(Purchase purchase) {
        String orderId = purchase.getOrderId();
        String productId = purchase.getSku();
        // The table maps a SKU to a price string, e.g. {"pack_small":"99"} with SKU "pack_small"
        // gives pay(orderId, "pack_small", 99).
        JSONObject item = AppsFlyerHelper.getPriceItem();
        if (item != null) {
            String priceStr = item.optString(productId);
            // A SKU missing from the table yields "", so the purchase is skipped rather than
            // logged with a made-up price.
            if (!priceStr.isEmpty()) {
                // The price must be a whole integer string; "0.99" throws NumberFormatException.
                int price = Integer.parseInt(priceStr);
                MobilerStats.pay(orderId, productId, price);
            }            
        }
    }
    
    private static void logItemUse(String logData) {
        try {
            JSONObject jsb = new JSONObject(logData);
            int level = Integer.parseInt(jsb.optString("level"));
            int itemId = Integer.parseInt(jsb.optString("itemId"));
            int count = Integer.parseInt(jsb.optString("count"));
            MobilerStats.itemUse(level, itemId, count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like setDataVersion, the payload is a plain integer string rather than JSON.
     */
    private static void setCurrentLevel(String strLevel) {
        int level = Integer.parseInt(strLevel);
        MobilerStats.setCurrentLevel(level);        
    }

    private static void logItemGet(String logData) {
        try {
            JSONObject jsb = new JSONObject(logData);
            int level = Integer.parseInt(jsb.optString("level"));
            int itemId = Integer.parseInt(jsb.optString("itemId"));
            int count = Integer.parseInt(jsb.optString("count"));
            int source = Integer.parseInt(jsb.optString("source"));
            MobilerStats.itemGet(level, itemId, count, source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void logCrystalGet(String logData) {
        try {
            JSONObject jsb = new JSONObject(logData);
            int level = Integer.parseInt(jsb.optString("level"));
            int currencyId = Integer.parseInt(jsb.optString("currencyId"));
            int count = Integer.parseInt(jsb.optString("count"));
            int source = Integer.parseInt(jsb.optString("source"));
            // The currencyId field is passed through unchanged, so this handler logs a gain for
            // whichever currency id the payload names.
            MobilerStats.currencyGet(level, currencyId, count, source);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void logCrystalCost(String logData) {
        try {
            JSONObject jsb = new JSONObject(logData);
            int level = Integer.parseInt(jsb.optString("level"));
            int currencyId = Integer.parseInt(jsb.optString("currencyId"));
            int count = Integer.parseInt(jsb.optString("count"));
            int target = Integer.parseInt(jsb.optString("target"));
            MobilerStats.currencyUse(level, currencyId, count, target);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void logCustomNumberEvent(String logData) {
        try {
            JSONObject jsb = new JSONObject(logData);
            int level = Integer.parseInt(jsb.optString("level"));
            int category = Integer.parseInt(jsb.optString("category"));
            int action = Integer.parseInt(jsb.optString("action"));
            int eventValue = Integer.parseInt(jsb.optString("eventValue"));
            MobilerStats.customNumberEvent(level, category, action, eventValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void logCustomCountEvent(String logData) {
        try {
            JSONObject jsb = new JSONObject(logData);
            int level = Integer.parseInt(jsb.optString("level"));
            int category = Integer.parseInt(jsb.optString("category"));
            int eventValue = Integer.parseInt(jsb.optString("eventValue"));
            // Unlike logCustomNumberEvent, this payload has no action field, and it needs only
            // level, category and eventValue.
            MobilerStats.customCountEventWithValue(level, category ,eventValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void logReachLevelTotalTime( String logData)
    {
        try {
            JSONObject jsb = new JSONObject(logData);
            int level = Integer.parseInt(jsb.optString("level"));
            int totalTimeInSec = Integer.parseInt(jsb.optString("totalTimeInSec"));
            MobilerStats.reachLevelTotalTime(level, totalTimeInSec);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Names are matched exactly and with case, so "logLevelEnd" routes to levelEnd and any unknown
     * name is ignored without error. A null methodName throws NullPointerException before any
     * match.
     */
    public static void log(String methodName, String logData) {
        if (methodName.equals("setDataVersion"))
        {
            setDataVersion(logData);
        } else if (methodName.equals("setCurrentLevel")) {
            setCurrentLevel(logData);
        } else if (methodName.equals("logLevelEnd")) {
            levelEnd(logData);
        } else if (methodName.equals("logItemGet")) {
            logItemGet(logData);
        } else if (methodName.equals("logItemUse")) {
            logItemUse(logData);
        } else if (methodName.equals("logCrystalGet")){
            logCrystalGet(logData);
        } else if (methodName.equals("logCrystalCost")) {
            logCrystalCost(logData);
        } else if (methodName.equals("logCustomNumberEvent")) {
            logCustomNumberEvent(logData);
        } else if (methodName.equals("logCustomCountEvent")) {
            logCustomCountEvent(logData);
        } else if (methodName.equals("logReachLevelTotalTime")) {
            logReachLevelTotalTime(logData);
        }
    }

}
