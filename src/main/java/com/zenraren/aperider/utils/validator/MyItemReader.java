/*
 * Reads an entire input stream as one JSON array and turns each element's lat and lng numbers into
 * a map item, keeping the array's order.
 */
package com.zenraren.aperider.utils.validator;

import com.zenraren.aperider.features.googlemap.MyItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyItemReader {

    /**
     * \A matches only at the start of input, so next() returns the whole rest of the stream as one
     * token; an empty stream makes next() throw NoSuchElementException rather than JSONException.
     */
    private static final String REGEX_INPUT_BOUNDARY_BEGINNING = "\\A";

    public List<MyItem> read(InputStream inputStream) throws JSONException {
        List<MyItem> items = new ArrayList<MyItem>();
        String json = new Scanner(inputStream)
                .useDelimiter(REGEX_INPUT_BOUNDARY_BEGINNING).next();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // getDouble throws JSONException if the key is missing or not numeric, so one bad
            // element aborts the whole read and no partial list is returned.
            double lat = object.getDouble("lat");
            double lng = object.getDouble("lng");
            items.add(new MyItem(lat, lng));
        }
        return items;
    }
}
