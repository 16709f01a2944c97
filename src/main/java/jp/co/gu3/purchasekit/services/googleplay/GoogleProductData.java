/*
 * Turns Google Play product-detail JSON strings into Product objects, copying the id, title,
 * description, price text, currency code and a numeric price; toData converts a whole list in
 * order.
 */
package jp.co.gu3.purchasekit.services.googleplay;

import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.co.gu3.purchasekit.Product;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleProductData extends Product {
    // Matches a trailing " (...)" suffix in a product title
    final static Pattern titleSuffixRegex = Pattern.compile("\\s\\(.*\\)$");

    public GoogleProductData(final String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        id = json.getString("productId");
        // Remove trailing parenthesized suffix
        localizedTitle = titleSuffixRegex.matcher(json.getString("title")).replaceAll("");
        localizedDescription = json.getString("description");
        localizedPrice = json.getString("price");
        currency = json.getString("price_currency_code");
        // Micros are millionths of the currency unit, so 1990000 becomes 1.99.
        price = json.getLong("price_amount_micros") / 1000000.0;
    }

    public static Product[] toData(ArrayList<String> pulldownDetailList) throws JSONException {
        Product[] products = new Product[pulldownDetailList.size()];
        // A single malformed entry throws and discards the whole array.
        for (int i = 0; i < pulldownDetailList.size(); i ++) {
            products[i] = new GoogleProductData(pulldownDetailList.get(i));
        }
        return products;
    }

}
