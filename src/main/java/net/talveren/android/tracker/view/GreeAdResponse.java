package net.talveren.android.tracker.view;

import android.content.Context;
import android.content.res.Configuration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import net.talveren.android.tracker.GreeServiceTracker;
import net.talveren.android.tracker.utility.Tools;
import net.talveren.android.tracker.utility.TrackerLog;
import net.talveren.android.tracker.utility.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides the methods to parse the JSON response.
 *
 */
public class GreeAdResponse {

    /* =========================================
     * Private constants
     * ========================================= */

    private final String NULL_DATA_FOR_JSON = "{}";

    /* =========================================
     * Private variables
     * ========================================= */

    /** Response data */
    private JSONObject mMeta = new JSONObject(), mCampaign = new JSONObject(), mAdarea = new JSONObject();

    /** Target campaign and creative ID */
    private int mSelectedCampaignId = -1, mSelectedCreativeId = -1;


    /* =========================================
     * Public methods
     * ========================================= */

    public GreeAdResponse() {
        // Starts with empty meta, adarea and campaign objects, so every getter can run without a
        // null check and returns its fallback value until putResponse or loadFromFile supplies
        // data.
        TrackerLog.enter();
        mMeta = new JSONObject();
        mAdarea = new JSONObject();
        mCampaign = new JSONObject();

        mSelectedCampaignId = -1;
        mSelectedCreativeId = -1;

        TrackerLog.exit();
    }

    /**
     * Constructor that would take a JSONObject and then
     * parse and store the details of campaign, creative,
     * and adarea.
     *
     * @param json : The JSON Object returned by the request
     * We'd then store the meta, campaign and adarea data
     * and use that in our parse methods.
     */
    public GreeAdResponse(JSONObject json) {
        TrackerLog.enter();

        // -1 means nothing has been selected yet. It is also the value returned when an ID lookup
        // fails.
        mSelectedCampaignId = -1;
        mSelectedCreativeId = -1;

        // If json has a key but its value is not an object, getJSONObject throws. The fields
        // assigned before that stay set, and the later ones stay empty.
        try {

            if (json.has("meta")) {
                mMeta = json.getJSONObject("meta");
            } else {
                // A missing section becomes an empty object rather than null. Lookups on it then
                // fail with JSONException and fall back to the getter's default.
                mMeta = new JSONObject(NULL_DATA_FOR_JSON);
            }

            if (json.has("adarea")) {
                mAdarea = json.getJSONObject("adarea");
            } else {
                mAdarea = new JSONObject(NULL_DATA_FOR_JSON);
            }

            if (json.has("campaign")) {
                mCampaign = json.getJSONObject("campaign");
            } else {
                mCampaign = new JSONObject(NULL_DATA_FOR_JSON);
            }

        } catch (JSONException e) {
            TrackerLog.d(e.getMessage());
        }

        TrackerLog.exit();
    }

    /**
     * Returns current orientation key (landscape or portrait)
     * @return String key of current orientation
     */
    private String getCurrentOrientation() {
        TrackerLog.enter();

        String curOrientation = null;
        // Any orientation other than landscape or portrait yields null. The insti lookups below
        // then throw JSONException and take the fallback path.
        if (Configuration.ORIENTATION_LANDSCAPE == Util.getOrientation()) {
            curOrientation = "landscape";
            TrackerLog.exit(curOrientation);

        } else if (Configuration.ORIENTATION_PORTRAIT == Util.getOrientation()) {
            curOrientation = "portrait";
            TrackerLog.exit(curOrientation);

        } else {
            TrackerLog.exit();
        }

        return curOrientation;
    }

    /**
     * Returns the ID from the text data stored for
     * adarea in the JSON extract. The key here is insti.id.
     * @return : ID of the adarea
     */
    public int getAdareaId() {
        TrackerLog.enter();

        int retVal = -1;

        try {
            // Reads adarea.insti.id. A missing key is swallowed and -1 is returned.
            retVal = mAdarea.getJSONObject("insti").getInt("id");
        } catch (JSONException e) {}

        TrackerLog.exit(String.valueOf(retVal));

        return retVal;
    }


    /**
     * Returns the ID from the text data stored for
     * campaign in the JSON extract. The key here is campaign.id
     * @return ID of the campaign
     */
    public int getCampaignId() {
        TrackerLog.enter();

        int retVal = -1;

        try {
            retVal = mCampaign.getInt("id");
            TrackerLog.exit(String.valueOf(retVal));

        } catch (JSONException e) {
            TrackerLog.exit("JSONException : " + e.getMessage());
        }

        return retVal;
    }

    /**
     * Returns the frame offset from the text data stored for
     * campaign in the JSON extract, scaled by the button scale.
     * The key here is insti.(orientation).frameoffset.
     * @param campaign_id : campaign ID
     * @return Offset of x, y
     */
    public int[] getFrameOffset(int campaign_id) {

        TrackerLog.enter();

        // Default offset used when the lookup throws.
        int[] retVal = new int[] {9, -9};

        try {

            // Returns null, not the default pair, when the requested campaign is not the one held.
            // A missing campaign id throws and returns the default pair instead.
            if (mCampaign == null || campaign_id != mCampaign.getInt("id")) {
                TrackerLog.e("No valid URL of campaign id " + campaign_id);
                retVal = null;
                return retVal;
            }

            TrackerLog.d("campaign_id: " + String.valueOf(campaign_id) + " orientation: " + getCurrentOrientation());

            JSONObject objFrameOffsetSize = mCampaign.getJSONObject("insti").getJSONObject(getCurrentOrientation()).getJSONObject("frameoffset");

            // buttonscale is read as an int, so the offset only scales by whole factors. Example:
            // frameoffset x=4, y=-4 with buttonscale 2 gives {8, -8}.
            int scale = mCampaign.getJSONObject("insti").getJSONObject(getCurrentOrientation()).getInt("buttonscale");

            int offset_x = objFrameOffsetSize.getInt("x") * scale;
            int offset_y = objFrameOffsetSize.getInt("y") * scale;
            retVal[0] = offset_x;
            retVal[1] = offset_y;

            TrackerLog.exit();

        } catch (JSONException e) {
            TrackerLog.exit("JSONException : " + e.getMessage());
        }

        return retVal;
    }

    /**
     * Returns the URL of the button from the text data stored for
     * campaign in the JSON extract. The key here is insti.(orientation).button
     * @param campaign_id : campaign ID
     * @return URL of the button image
     */
    public String getInterstitialButtonUrl(int campaign_id) {
        TrackerLog.enter();

        String retUrl = null;

        try {

            // Every per-campaign getter first checks that the ID matches the single campaign held.
            // Asking for any other ID returns null or -1.
            if (mCampaign == null || campaign_id != mCampaign.getInt("id")) {
                TrackerLog.e("No valid URL of campaign id " + campaign_id);
                retUrl = null;
                return retUrl;
            }

            TrackerLog.d("campaign_id: " + String.valueOf(campaign_id) + " orientation: " + getCurrentOrientation());

            retUrl = mCampaign.getJSONObject("insti").getJSONObject(getCurrentOrientation()).getString("button");

            TrackerLog.d(retUrl);
            TrackerLog.exit(retUrl);

        } catch (JSONException e) {
            TrackerLog.exit("JSONException : " + e.getMessage());
        }

        return retUrl;
    }

    /**
     * Returns the URL of the href from the text data stored for
     * campaign in the JSON extract. The key here is insti.(orientation).href
     * @param campaign_id : campaign ID
     * @return href of the image
     */
    public String getInterstitialClickUrl(int campaign_id) {
        TrackerLog.enter();

        String retUrl = null;

        try {
            // Unlike the sibling getters, this returns null without logging an error.
            if (mCampaign == null || campaign_id != mCampaign.getInt("id")) {
                return null;
            }
            retUrl = mCampaign.getJSONObject("insti").getJSONObject(getCurrentOrientation()).getString("href");
            TrackerLog.exit(retUrl);

        } catch (JSONException e) {
            TrackerLog.exit();
        }

        return retUrl;
    }

    /**
     * Returns the URL of the frame from the text data stored for
     * campaign in the JSON extract. The key here is insti.(orientation).frame
     * @param campaign_id : campaign ID
     * @return URL of the frame image
     */
    public String getInterstitialFrameUrl(int campaign_id) {
        TrackerLog.enter();

        String retUrl = null;

        try {

            if (mCampaign == null || campaign_id != mCampaign.getInt("id")) {
                TrackerLog.e("No valid URL of campaign id " + campaign_id);
                retUrl = null;
                return retUrl;
            }

            TrackerLog.d("campaign_id: " + String.valueOf(campaign_id) + " orientation: " + getCurrentOrientation());

            retUrl = mCampaign.getJSONObject("insti").getJSONObject(getCurrentOrientation()).getString("frame");

            TrackerLog.d(retUrl);
            TrackerLog.exit(retUrl);

        } catch (JSONException e) {
            TrackerLog.exit("JSONException : " + e.getMessage());
        }

        return retUrl;
    }

    /**
     * Returns the ID of the interstitial object stored in
     * the response object
     * @param campaign_id : campaign ID
     * @return : ID of the interstitial
     */
    public int getInterstitialId(int campaign_id) {
        TrackerLog.enter();

        int iId = -1;

        try {
            if (mCampaign == null || campaign_id != mCampaign.getInt("id")) {
                return iId;
            }

            // Side effect: looking up the interstitial also records it as the selected creative,
            // overwriting what setSelectedCampaignId chose.
            mSelectedCreativeId = mCampaign.getJSONObject("insti").getJSONObject(getCurrentOrientation()).getInt("id");
            TrackerLog.exit(String.valueOf(mSelectedCreativeId));
            iId = mSelectedCreativeId;

        } catch (JSONException e) {
            TrackerLog.exit("JSONException : " + e.getMessage());
        }

        return iId;
    }

    /**
     * Returns the URL of the source image from the text data stored for
     * campaign in the JSON extract. The key here is insti.(orientation).src
     * @param campaign_id : campaign ID
     * @return URL of the source image
     */
    public String getInterstitialImageUrl(int campaign_id) {
        TrackerLog.enter();

        String retUrl = null;

        try {

            if (mCampaign == null || campaign_id != mCampaign.getInt("id")) {
                TrackerLog.e("No valid URL of campaign id " + campaign_id);
                retUrl = null;
                return retUrl;
            }

            TrackerLog.d("campaign_id: " + String.valueOf(campaign_id) + " orientation: " + getCurrentOrientation());

            retUrl = mCampaign.getJSONObject("insti").getJSONObject(getCurrentOrientation()).getString("src");

            TrackerLog.d(retUrl);
            TrackerLog.exit(retUrl);

        } catch (JSONException e) {
            TrackerLog.exit();
        }

        return retUrl;
    }

    /**
     * Returns the ID of the campaign that has been selected
     * for display -- either ad served or stored.
     * @return : campaign ID
     */
    public int getSelectedCampaignId() {
        TrackerLog.enter();
        TrackerLog.exit(String.valueOf(mSelectedCampaignId));
        return mSelectedCampaignId;
    }

    /**
     * Returns the ID of the creative that has been selected
     * for display.
     * @return : creative ID
     */
    public int getSelectedCreativeId() {
        TrackerLog.enter();
        TrackerLog.exit(String.valueOf(mSelectedCreativeId));
        return mSelectedCreativeId;
    }

    /**
     * Returns the string data.
     * @return meta and campaign data as a string
     */
    public String getString() {
        TrackerLog.enter();
        // Meta and campaign are joined back to back, so the result is not itself one valid JSON
        // object.
        TrackerLog.exit(mMeta.toString() + mCampaign.toString());
        return mMeta.toString() + mCampaign.toString();
    }

    /**
     * Launches the URL stored for a particular
     * campaign id we have to show.
     * @param ctx : the context
     */
    public void handleClick(Context ctx) {
        TrackerLog.enter();

        // Stays empty if the lookup throws, so the log line then shows an empty URL.
        String url = "";
        try {
            // Uses the selected campaign, so setSelectedCampaignId must run first. With no
            // selection (-1) the click URL is null, and any failure to build or start the intent
            // is caught and only logged.
            url = getInterstitialClickUrl(mSelectedCampaignId);
            ctx.startActivity(Tools.createIntent(url));

        } catch (Exception ex) {
            TrackerLog.e("url : " + url + " is invalid.");
        }

        TrackerLog.exit();
    }

    /**
     * Function returns success / failure based on whether the
     * JSON received from the server has a campaign ID or not.
     * @return : true/false based on whether the response has campaign or not
     */
    public boolean hasCampaign() {
        TrackerLog.enter();

        // A campaign counts as present only if it has an id key. An empty campaign from a missing
        // section returns false.
        if (mCampaign != null && mCampaign.has("id")) {
            TrackerLog.exit();
            return true;

        } else {
            TrackerLog.exit();
            return false;
        }

    }

    /**
     * Loads the meta and campaign data back from the disk file.
     * @return true if the data was loaded, false otherwise
     */
    public boolean loadFromFile() {
        TrackerLog.enter();

        boolean retVal = false;

        try {

            String line;
            StringBuilder content = new StringBuilder();
            // Reads the same file storeToFile writes. All lines are joined without separators
            // before parsing.
            FileInputStream fin = GreeServiceTracker.getInstance().getContext().openFileInput("cstore.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

            while ((line = reader.readLine()) != null) {
                content.append(line);
            }

            // The streams are closed once read, before parsing. A read error leaves them open.
            reader.close();
            fin.close();

            JSONObject jobj = new JSONObject(content.toString());
            // A file without meta or campaign throws JSONException. mMeta is replaced only if meta
            // parses, and mCampaign only if both parse.
            mMeta = jobj.getJSONObject("meta");
            mCampaign = jobj.getJSONObject("campaign");

        } catch (FileNotFoundException e) {
            TrackerLog.exit("FileNotFoundException : " + e.getMessage());
            return retVal;

        } catch (IOException e) {
            TrackerLog.exit("IOException : " + e.getMessage());
            return retVal;

        } catch (JSONException e) {
            TrackerLog.exit("JSONException : " + e.getMessage());
            return retVal;

        }

        TrackerLog.exit();
        retVal = true;
        return retVal;
    }

    /**
     * Overwrites the meta and the campaign data in the response.
     * Called when we get the data from the server.
     * @param json : The JSONObject from the server.
     */
    public void putResponse(JSONObject json) {
        TrackerLog.enter();

        try {

            // Same section handling as the JSON constructor, but it replaces the current data and
            // clears nothing else. A selected campaign ID from earlier stays in place.
            if (json.has("meta")) {
                mMeta = json.getJSONObject("meta");
            } else {
                mMeta = new JSONObject(NULL_DATA_FOR_JSON);
            }

            if (json.has("adarea")) {
                mAdarea = json.getJSONObject("adarea");
            } else {
                mAdarea = new JSONObject(NULL_DATA_FOR_JSON);
            }

            if (json.has("campaign")) {
                mCampaign = json.getJSONObject("campaign");
            } else {
                mCampaign = new JSONObject(NULL_DATA_FOR_JSON);
            }

            /** stores the cstore meta data into a disk file */
            storeToFile();

        } catch (JSONException e) {
            TrackerLog.e("Illegal Response Format : " + json.toString());
        }

    }

    /**
     * Updates in the response object, the campaign id and
     * the creative id that we would show.
     * @param campaignId : the campaign ID
     */
    public void setSelectedCampaignId(int campaignId) {
        TrackerLog.enter();

        TrackerLog.d("CampaignID: " + String.valueOf(campaignId));

        // The creative is reset first, so a failed lookup leaves -1 rather than the creative of
        // the previous campaign.
        mSelectedCampaignId = campaignId;
        mSelectedCreativeId = -1;

        try {

            if (mCampaign != null && mCampaign.getInt("id") == mSelectedCampaignId) {
                // The creative depends on the orientation at the time of this call. Rotating
                // afterwards does not update it until this runs again.
                mSelectedCreativeId = mCampaign.getJSONObject("insti").getJSONObject(getCurrentOrientation()).getInt("id");
            }

        } catch (JSONException e) {}

        TrackerLog.exit(String.valueOf(mSelectedCreativeId));
    }

    /**
     * Saves the meta JSON data into the disk file.
     * @return : success / failure based on whether the
     * data was stored or not.
     */
    public boolean storeToFile() {
        TrackerLog.enter();

        boolean retVal = false;

        try {

            JSONObject jobj = new JSONObject();
            // meta.cstore, the meta and the campaign are persisted. If meta has no cstore, nothing
            // is written and false is returned.
            jobj.put("cstore", mMeta.getJSONObject("cstore"));
            jobj.put("meta", mMeta);
            jobj.put("campaign", mCampaign);

            // MODE_PRIVATE truncates and replaces any earlier file of the same name.
            FileOutputStream fout = GreeServiceTracker.getInstance().getContext().openFileOutput("cstore.json", Context.MODE_PRIVATE);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fout));
            writer.write(jobj.toString());

            writer.flush();
            writer.close();
            fout.close();

        } catch (IOException e) {
            TrackerLog.exit("IOException : " + e.getMessage());
            return retVal;

        } catch (JSONException e) {
            TrackerLog.exit("JSONException : " + e.getMessage());
            return retVal;

        }

        TrackerLog.exit();
        retVal = true;
        return retVal;
    }

}
