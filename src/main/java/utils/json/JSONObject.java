package utils.json;

/**
 * The project's JSON object, on top of org.json's.
 */
public class JSONObject extends org.json.JSONObject {

  public JSONObject() {
    super();
  }

  public JSONObject(String source) {
    super(source);
  }

  @Override
  public JSONArray getJSONArray(String key) {
    // A missing or non-array key throws JSONException, as in org.json.
    return new JSONArray(super.getJSONArray(key));
  }

  /**
   * Same as {@link #getJSONArray(String)}.
   */
  public JSONArray getArr(String key) {
    return getJSONArray(key);
  }

}
