/*
 * Collects raw live-timing payloads by key, then parses them into a driver list and the session
 * values the UI reads. Callers store payloads with _input_ under "f", "o" and "sq", set the mode
 * with setMode, and then call parseData; getPilotDataItems, getLaps, getTemp and isError reflect
 * that parse. The "f" payload creates one PilotData per driver record and reads the lap, total
 * laps, session name, qualifying session and flag. The "o" payload adds sector data to those
 * drivers by array index, and "sq" supplies the temperatures. Any exception during parsing is
 * logged and stops the rest of the parse.
 */
package ru.f1n.ltnew;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RaceData {
    /**
     * Driver list filled by parseData. The adapter sorts this same list in place, which does not
     * affect sector matching because that uses the PilotData id, not the list index.
     */
    List<PilotData> PilotData = new ArrayList<PilotData>();
    private String air_temp = "";
    private String track_temp = "";
    private String flag;
    private String qualifying_session;

    private int lap;
    private int total_laps;
    /**
     * Session name from the "S" field of "f"; it is separate from mode, which callers set.
     */
    private String current_mode;

    private boolean error = false;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    private String mode;

    /**
     * Raw payload text keyed by type; the map is created on the first _input_ call, and a repeated
     * key replaces the earlier payload.
     */
    HashMap<String, String> all_data;

    /**
     * Never returns null; the returned list is the field itself, so a caller's changes show up
     * here.
     */
    public List<PilotData> getPilotDataItems() {
        if (PilotData == null) {
            PilotData = new ArrayList<PilotData>();
        }
        return PilotData;
    }

    public void _input_(String type, String data) {
        if (all_data == null) {
            all_data = new HashMap<String, String>();
        }
        all_data.put(type, data);
    }

    public void parseData() {
        // error starts true and is cleared by the first driver or sector record found. An
        // exception thrown after that point leaves it false. An empty mode skips all parsing and
        // keeps it true, and so does a null mode or no stored payloads, since either throws before
        // any record.
        error = true;
        try {
            if (!mode.isEmpty() && !all_data.isEmpty()) {

                // All three keys must have been stored: a missing one is null, its isEmpty call
                // throws and the parse ends. An empty string just skips that part.
                String f = all_data.get("f");
                String o = all_data.get("o");
                String sq = all_data.get("sq");

                if (!f.isEmpty()) {
                    JSONObject json = new JSONObject(f.toString());
                    if (json.has("free")) {
                        JSONObject free = json.getJSONObject("free");
                        if (free.has("DR")) {
                            JSONArray DR = free.getJSONArray("DR");
                            // Each "F" record becomes a driver whose id is its index i in this
                            // array. Drivers are appended, so a second parseData call adds a
                            // second set.
                            for (int i = 0; i < DR.length(); i++) {
                                JSONObject item = DR.getJSONObject(i);
                                if (item.has("F")) {
                                    String pd = item.getString("F");
                                    PilotData.add(new PilotData(pd, i));
                                    error = false;
                                }
                            }
                        }
                        if (free.has("L")) {
                            lap = free.getInt("L");
                        }
                        if (free.has("TL")) {
                            total_laps = free.getInt("TL");
                        }
                        if (free.has("S")) {
                            current_mode = free.getString("S");
                        }
                        if (free.has("QS")) {
                            qualifying_session = free.getString("QS");
                        }
                        if (free.has("FL")) {
                            flag = free.getString("FL");
                        }
                    }
                }

                if (!o.isEmpty()) {
                    // Cuts out the text from the first {"DR" up to and including the first }] and
                    // adds a closing brace, so 'x({"DR":[{"O":"a"}]})' becomes
                    // '{"DR":[{"O":"a"}]}'. If {"DR" is absent, indexOf gives -1 and substring
                    // throws.
                    JSONObject json = new JSONObject(o.substring(o.indexOf("{\"DR\""), o.indexOf("}]") +2) +"}");
                    if (json.has("DR")) {
                        JSONArray DR = json.getJSONArray("DR");
                        // The "O" record at index i goes to the driver created from the "F" record
                        // at the same index.
                        for (int i = 0; i < DR.length(); i++) {
                            JSONObject item = DR.getJSONObject(i);
                            if (item.has("O")) {
                                String pd = item.getString("O");
                                addPilotSectorTime(pd, i);
                                error = false;
                            }
                        }
                    }
                }

                if (!sq.isEmpty()) {
                    JSONObject json = new JSONObject(sq);
                    Iterator<String> keys = json.keys();
                    // Every top-level object with a "W" field overwrites the temperatures, so the
                    // last one visited wins.
                    while (keys.hasNext()) {
                        String currentDynamicKey = keys.next();
                        Object temp_obj = json.get(currentDynamicKey);
                        if (temp_obj instanceof JSONObject) {
                            JSONObject obj = json.getJSONObject(currentDynamicKey);
                            if (obj.has("W")) {
                                // Element 0 is the track temperature and element 1 the air
                                // temperature; a missing element keeps the previous value.
                                String weather = obj.getString("W");
                                List<String> dList = new ArrayList<String>(Arrays.asList(weather.split(",")));
                                if (dList.size() > 0) {
                                    track_temp = dList.get(0);
                                }
                                if (dList.size() > 1) {
                                    air_temp = dList.get(1);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("lt_new parsing error", e.toString());
        }
    }

    public boolean isError() {
        return error;
    }

    /**
     * Scans the whole list for drivers with this id. Fields used are 2 for sector colors, 3 for
     * number color and 5 to 7 for sector times in seconds. Each is applied only if present and
     * non-empty, and a bad number throws into parseData's catch.
     */
    private void addPilotSectorTime(String pd, int id) {
        for(int i=0; i<PilotData.size(); i++) {
            if (PilotData.get(i).getId() == id) {
                List<String> dList = new ArrayList<String>(Arrays.asList(pd.split(",")));
                PilotData pi = PilotData.get(i);
                if (dList.size()>2 && !dList.get(2).isEmpty()) {
                    pi.setSectorColors(dList.get(2));
                }
                if (dList.size()>3 && !dList.get(3).isEmpty()) {
                    pi.setNumberColor(dList.get(3));
                }
                if (dList.size()>5 && !dList.get(5).isEmpty()) {
                    pi.setS1Time(dList.get(5));
                }
                if (dList.size()>6 && !dList.get(6).isEmpty()) {
                    pi.setS2Time(dList.get(6));
                }
                if (dList.size()>7 && !dList.get(7).isEmpty()) {
                    pi.setS3Time(dList.get(7));
                }
            }
        }
    }

    public String getLaps() {
        String s = "";
        // current_mode comes from the "S" field, not from setMode. "Race" gives e.g. "L12/57" and
        // "Qualifying" gives "Q" plus the session; other modes, or none, give an empty string.
        if ("Race".equals(current_mode)) {
            s = "L" + String.valueOf(lap) + "/" + String.valueOf(total_laps);
        }
        if ("Qualifying".equals(current_mode)) {
            s = "Q" + qualifying_session;
        }
        return  s;
    }

    /**
     * Needs both temperatures, with air first; air "24" and track "38" give "24/38C".
     */
    public String getTemp() {
        String s ="";
        if (!track_temp.isEmpty() && !air_temp.isEmpty()) {
            s = air_temp + "/" + track_temp +"C";
        }
        return  s;
    }
}
