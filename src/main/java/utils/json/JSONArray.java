package utils.json;

/**
 * The project's JSON array, on top of org.json's.
 */
public class JSONArray extends org.json.JSONArray {

  public JSONArray(org.json.JSONArray array) {
    // Lets JSONObject.getJSONArray return this type through its covariant override.
    super(array);
  }

}
