package nl.taldatro.eventframework.appnative;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppNativeAction {

    private String action;
    private String url;
    private Map<String, String> params;
    


    public AppNativeAction(String action, String url) {
        this.action = action;
        this.url = url;
        // Parameters are parsed from what follows "?", only when that contains "="; otherwise
        // params stays null and hasParameters returns false.
        String query = url.substring(url.indexOf('?') + 1);
        params = (url.contains("?") && query.contains("="))?splitQuery(query):null;
    }

    public String getUrl() {
        return url;
    }



    public void setUrl(String url) {
        this.url = url;
    }


    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }


    /**
     * Checks if the intent has all keys specified as parameters
     * @param keys
     * @return boolean "true"|"false"
     *
     */
    public boolean hasParameters(String... keys){
        // With no parsed parameters no key can match. With parameters and no keys given, this
        // returns true.
        if (params == null ) return false;
        for(int i = 0;i < keys.length; i++){
            if (params.get(keys[i]) == null)
                return false;
        }
        return true;
    }

    /**
     * Gets a parameter in the intent
     * @param key
     * @return
     *
     */

    public String getParameter(String key){
        return params.get(key);
    }

    /**
     * Gets a parameters inside a intent
     * @param keys
     * @return
     *
     */

    public String[] getParameters(String... keys){
        // Results follow the order of keys, and a missing key gives a null entry.
        String[] retValue = new String[keys.length];
        for(int i=0;i<keys.length;i++){
            retValue[i] = params.get(keys[i]);
        }

        return retValue;
    }

    /**
     * Splits a url in to it's pairs
     * @param query url to be split
     * @return  Map<String> with splitted requests
     *
     */

    public Map<String, String> splitQuery(String query) {
        // LinkedHashMap keeps the pairs in url order; a repeated key keeps its last value.
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx < 0) continue;
            try {
                // Splitting on "&" and "=" happens before decoding, so an encoded "%26" stays
                // inside its value; decoding turns "+" into a space. A part without "=", or one
                // that does not decode, is left out.
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Log.e("splitQuery",e.getMessage());
                e.printStackTrace();
            }
        }
        return query_pairs;
    }

}
