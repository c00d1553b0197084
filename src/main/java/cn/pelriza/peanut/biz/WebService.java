package cn.pelriza.peanut.biz;

import android.content.Context;

import cn.pelriza.peanut.bean.Notice;
import cn.pelriza.peanut.bean.PointSummary;
import cn.pelriza.peanut.bean.Survey;
import cn.pelriza.peanut.bean.User;
import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.bean.Vote;
import cn.pelriza.peanut.biz.inf.IWebService;
import cn.pelriza.peanut.error.NetWorkException;
import cn.pelriza.peanut.error.ThreadStopException;
import cn.pelriza.peanut.error.WebServiceException;
import cn.pelriza.peanut.utils.Config;
import cn.pelriza.peanut.utils.ObjectUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the panel server's JSON API. Each call POSTs a JSON body through getServerData and
 * reads a response shaped as {"status":{"code":..},"result":..}.
 */
public class WebService implements IWebService {

    private Context context;

    public WebService(Context context){
        this.context = context;
    }



    /**
     * Get enquete list
     *
     * @param mobileToken
     *            user's mobile token string
     *
     * @return survey list
     *
     * @throws ClientProtocolException
     *             Client protocol exception
     *
     * @throws URISyntaxException
     *             Wrong URI
     *
     * @throws IOException
     *             Cannot connect the server
     *
     * @throws JSONException
     *             Cannot get the response or parse the response from server
     *
     * @throws WebServiceException
     *             Response 400
     *
     * @throws NetWorkException
     *             Response not 200 or 400
     *
     * @throws ThreadStopException
     *             Thread is interrupted
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Survey> getEnqueteList(String mobileToken)
            throws ClientProtocolException, URISyntaxException, IOException,
            JSONException, WebServiceException, NetWorkException,
            ThreadStopException {
        // Stays null when the token gate below is closed or the response has no entity, so callers
        // can tell "not asked" (null) from "asked, nothing returned" (empty list).
        List<Survey> surveyResults = null;

        // check token
        if (UserStatus.authenticate || !UserStatus.hasCheckToken) {

            // urls
            String theURL = Config.URI_PANEL_API + "/enquete/getEnqueteList";

            // post parameter
            JSONObject params = new JSONObject();
            params.put("mobile_token", mobileToken);

            // execute and get json object result
            String resultString = getServerData(theURL, params);
            if (resultString != null) {

                // Created before parsing, so a status code other than 200, or a reflection failure
                // part way through, still yields an empty or partial list and not null.
                surveyResults = new ArrayList<Survey>();
                try {

                    JSONObject jsonObj = new JSONObject(resultString);
                    JSONObject status = jsonObj.getJSONObject("status");

                    int code = status.getInt("code");
                    // A code other than 200 in the JSON status is not an error here; the list
                    // simply stays empty. HTTP-level 400 and other codes are thrown from
                    // getServerData instead.
                    if (code == 200) {


                        // result
                        JSONArray results = jsonObj.getJSONArray("result");

                        // convert json object to object model
                        int size = results.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject result = results.getJSONObject(i);
                            // Reflection-based mapping. If it fails, the exception is only printed
                            // and the items added so far are returned.
                            Survey item = (Survey) ObjectUtils.jsonToObject(
                                    result, Survey.class);
                            surveyResults.add(item);
                        }
                    }

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }

        return surveyResults;

    }

    /**
     * Get active vote list
     *
     * @param mobileToken
     *            user's mobile token string
     *
     * @return vote list
     *
     * @throws ClientProtocolException
     *             Client protocol exception
     *
     * @throws URISyntaxException
     *             Wrong URI
     *
     * @throws IOException
     *             Cannot connect the server
     *
     * @throws JSONException
     *             Cannot get the response or parse the response from server
     *
     * @throws WebServiceException
     *             Response 400
     *
     * @throws NetWorkException
     *             Response not 200 or 400
     *
     * @throws ThreadStopException
     *             Thread is interrupted
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Vote> getActiveVoteList(String mobileToken)
            throws ClientProtocolException, URISyntaxException, IOException,
            JSONException, WebServiceException, NetWorkException,
            ThreadStopException {
        List<Vote> voteResults = null;

        // check token
        if (UserStatus.authenticate || !UserStatus.hasCheckToken) {

            // urls
            String theURL = Config.URI_PANEL_API + "/vote/getActiveVoteList";

            // post parameter
            JSONObject params = new JSONObject();
            params.put("mobile_token", mobileToken);

            // execute and get json object result
            String resultString = getServerData(theURL, params);
            if (resultString != null) {

                // Non-null from here on, so a body with a status code other than 200 gives an
                // empty list.
                voteResults = new ArrayList<Vote>();
                try {

                    JSONObject jsonObj = new JSONObject(resultString);
                    JSONObject status = jsonObj.getJSONObject("status");

                    int code = status.getInt("code");
                    if (code == 200) {

                        // result
                        JSONArray results = jsonObj.getJSONArray("result");

                        // convert json object to object model
                        int size = results.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject result = results.getJSONObject(i);
                            Vote item = (Vote) ObjectUtils.jsonToObject(result,
                                    Vote.class);
                            voteResults.add(item);
                        }
                    }

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }

        return voteResults;

    }

    /**
     * Get inactive vote list
     *
     * @param mobileToken
     *            user's mobile token string
     * @param sinceId
     *            minimum id
     * @param maxId
     *            maximum id
     * @param limit
     *            content count
     *
     * @return vote list
     *
     * @throws ClientProtocolException
     *             Client protocol exception
     *
     * @throws URISyntaxException
     *             Wrong URI
     *
     * @throws IOException
     *             Cannot connect the server
     *
     * @throws JSONException
     *             Cannot get the response or parse the response from server
     *
     * @throws WebServiceException
     *             Response 400
     *
     * @throws NetWorkException
     *             Response not 200 or 400
     *
     * @throws ThreadStopException
     *             Thread is interrupted
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Vote> getInactiveVoteList(String mobileToken, Integer sinceId,
                                          Integer maxId, Integer limit) throws ClientProtocolException,
            URISyntaxException, IOException, JSONException, WebServiceException,
            NetWorkException, ThreadStopException {
        List<Vote> voteResults = null;

        // check token
        if (UserStatus.authenticate || !UserStatus.hasCheckToken) {

            // urls
            String theURL = Config.URI_PANEL_API + "/vote/getInactiveVoteList";

            // post parameter
            JSONObject params = new JSONObject();
            params.put("mobile_token", mobileToken);
            // A null Integer makes JSONObject.put remove the key, so an unset bound is left out of
            // the request and not sent as null.
            params.put("since_id", sinceId);
            params.put("max_id", maxId);
            params.put("limit", limit);

            // execute and get json object result
            String resultString = getServerData(theURL, params);
            if (resultString != null) {

                // Empty, not null, when the body parses but the status code is not 200.
                voteResults = new ArrayList<Vote>();
                try {
                    JSONObject jsonObj = new JSONObject(resultString);
                    JSONObject status = jsonObj.getJSONObject("status");

                    int code = status.getInt("code");
                    if (code == 200) {

                        // result
                        JSONArray results = jsonObj.getJSONArray("result");

                        // convert json object to object model
                        int size = results.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject result = results.getJSONObject(i);
                            Vote item = (Vote) ObjectUtils.jsonToObject(result,
                                    Vote.class);
                            voteResults.add(item);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }

        return voteResults;

    }

    /**
     * Get notice list
     *
     * @param mobileToken
     *            user's mobile token string
     *
     * @return notice list
     *
     * @throws ClientProtocolException
     *             Client protocol exception
     *
     * @throws URISyntaxException
     *             Wrong URI
     *
     * @throws IOException
     *             Cannot connect the server
     *
     * @throws JSONException
     *             Cannot get the response or parse the response from server
     *
     * @throws WebServiceException
     *             Response 400
     *
     * @throws NetWorkException
     *             Response not 200 or 400
     *
     * @throws ThreadStopException
     *             Thread is interrupted
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Notice> getNoticeList(String mobileToken)
            throws ClientProtocolException, URISyntaxException, IOException,
            JSONException, WebServiceException, NetWorkException,
            ThreadStopException {

        List<Notice> noticeResults = null;

        // check token
        if (UserStatus.authenticate || !UserStatus.hasCheckToken) {

            // urls
            String theURL = Config.URI_PANEL_API + "/notice/getNoticeList";

            // post parameter
            JSONObject params = new JSONObject();
            params.put("mobile_token", mobileToken);

            // execute and get json object result
            String resultString = getServerData(theURL, params);
            if (resultString != null) {

                // An empty list means the server answered without a 200 status; null means no
                // request was made or the body was empty.
                noticeResults = new ArrayList<Notice>();
                try {
                    JSONObject jsonObj = new JSONObject(resultString);
                    JSONObject status = jsonObj.getJSONObject("status");

                    int code = status.getInt("code");
                    if (code == 200) {

                        // result
                        JSONArray results = jsonObj.getJSONArray("result");

                        // convert json object to object model
                        int size = results.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject result = results.getJSONObject(i);
                            Notice item = (Notice) ObjectUtils.jsonToObject(
                                    result, Notice.class);
                            noticeResults.add(item);
                        }
                    }

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }

        return noticeResults;
    }

    /**
     * Delete notice
     *
     * @param mobileToken
     *            user's mobile token string
     * @param notice
     *            notice object to be removed
     *
     * @return true or false
     *
     * @throws ClientProtocolException
     *             Client protocol exception
     *
     * @throws URISyntaxException
     *             Wrong URI
     *
     * @throws IOException
     *             Cannot connect the server
     *
     * @throws JSONException
     *             Cannot get the response or parse the response from server
     *
     * @throws WebServiceException
     *             Response 400
     *
     * @throws NetWorkException
     *             Response not 200 or 400
     *
     * @throws ThreadStopException
     *             Thread is interrupted
     */
    public Boolean deleteNotice(String mobileToken, Notice notice)
            throws ClientProtocolException, URISyntaxException, IOException,
            JSONException, WebServiceException, NetWorkException,
            ThreadStopException {

        Boolean result = null;

        // check token
        if (UserStatus.authenticate || !UserStatus.hasCheckToken) {

            // urls
            String theURL = Config.URI_PANEL_API + "/notice/deleteNotice";

            // post parameter
            JSONObject params = new JSONObject();
            params.put("mobile_token", mobileToken);
            // Concatenation sends the id as a string, for example 42 becomes "42". A null notice
            // throws a NullPointerException before any request.
            params.put("notice_id", notice.getNotice_id() + "");

            // execute and get json object result
            String resultString = getServerData(theURL, params);
            if (resultString != null) {

                // Once a body is received the result is false or true; null is kept only for a
                // closed token gate or an empty body.
                result = false;

                JSONObject jsonObj = new JSONObject(resultString);
                JSONObject status = jsonObj.getJSONObject("status");
                int code = status.getInt("code");

                // Only the JSON status code decides success. No result payload is read.
                if (code == 200) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Get point history list
     *
     * @param mobileToken
     *            user's mobile token string
     * @param yyyymm
     *            year and month
     * @param sinceId
     *            minimum id
     * @param maxId
     *            maximum id
     * @param limit
     *            content count
     *
     * @return point summary list
     *
     * @throws ClientProtocolException
     *             Client protocol exception
     *
     * @throws URISyntaxException
     *             Wrong URI
     *
     * @throws IOException
     *             Cannot connect the server
     *
     * @throws JSONException
     *             Cannot get the response or parse the response from server
     *
     * @throws WebServiceException
     *             Response 400
     *
     * @throws NetWorkException
     *             Response not 200 or 400
     *
     * @throws ThreadStopException
     *             Thread is interrupted
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<PointSummary> getPointHistoryList(String mobileToken,
                                                  String yyyymm, Integer sinceId, Integer maxId, Integer limit)
            throws ClientProtocolException, URISyntaxException, IOException,
            JSONException, WebServiceException, NetWorkException,
            ThreadStopException {

        List<PointSummary> pointSummaryResults = null;

        // check token
        if (UserStatus.authenticate || !UserStatus.hasCheckToken) {
            // urls
            String theURL = Config.URI_PANEL_API + "/point/getPointHistoryList";

            // post parameter
            JSONObject params = new JSONObject();
            params.put("mobile_token", mobileToken);
            // A null month or bound drops that key from the request body, because JSONObject.put
            // removes the key on null.
            params.put("yyyymm", yyyymm);
            params.put("since_id", sinceId);
            params.put("max_id", maxId);
            params.put("limit", limit);

            // Unlike the other list calls, this list is created before the request, so the null
            // branch below must reset it to keep "no body" distinct from "empty history".
            pointSummaryResults = new ArrayList<PointSummary>();

            // execute and get json object result
            String resultString = getServerData(theURL, params);
            if (resultString != null) {

                try {
                    JSONObject jsonObj = new JSONObject(resultString);
                    JSONObject status = jsonObj.getJSONObject("status");

                    int code = status.getInt("code");
                    if (code == 200) {


                        // result
                        JSONArray results = jsonObj.getJSONArray("result");

                        // convert json object to object model
                        int size = results.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject result = results.getJSONObject(i);
                            PointSummary item = (PointSummary) ObjectUtils
                                    .jsonToObject(result, PointSummary.class);
                            pointSummaryResults.add(item);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }

            } else {
                // Restores null for an empty body, matching the other list methods.
                pointSummaryResults = null;
            }
        }

        return pointSummaryResults;
    }

    /**
     * Get panelist user's profile
     *
     * @param mobileToken
     *            user's mobile token string
     *
     * @return user object
     *
     * @throws ClientProtocolException
     *             Client protocol exception
     *
     * @throws URISyntaxException
     *             Wrong URI
     *
     * @throws IOException
     *             Cannot connect the server
     *
     * @throws JSONException
     *             Cannot get the response or parse the response from server
     *
     * @throws WebServiceException
     *             Response 400
     *
     * @throws NetWorkException
     *             Response not 200 or 400
     *
     * @throws ThreadStopException
     *             Thread is interrupted
     */
    public User getPanelistProfile(String mobileToken) throws JSONException,
            ClientProtocolException, URISyntaxException, IOException,
            WebServiceException, NetWorkException, ThreadStopException {

        User panelist = null;

        // check token
        if (UserStatus.authenticate || !UserStatus.hasCheckToken) {
            // urls
            String theURL = Config.URI_PANEL_API + "/panelist/getPanelistProfile";

            // post parameter
            JSONObject params = new JSONObject();
            params.put("mobile_token", mobileToken);

            // execute and get json object result
            String resultString = getServerData(theURL, params);

            if (resultString != null) {

                try {
                    JSONObject jsonObj = new JSONObject(resultString);
                    JSONObject status = jsonObj.getJSONObject("status");

                    int code = status.getInt("code");
                    // Only a 200 status gives a User; any other code leaves the result null
                    // without throwing.
                    if (code == 200) {


                        // result
                        JSONObject results = jsonObj.getJSONObject("result");

                        // convert json object to object model
                        panelist = (User) ObjectUtils.jsonToObject(results, User.class);

                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }

        return panelist;
    }




    /**
     * Login with user name and password
     *
     * @param userName
     *            user's name to login
     *
     * @param password
     *            user's password to login
     *
     * @return result object, null if login failed
     *
     * @throws JSONException
     *             Cannot get the response or parse the response from server
     *
     * @throws ClientProtocolException
     *             Client protocol exception
     *
     * @throws URISyntaxException
     *             Wrong URI
     *
     * @throws IOException
     *             Cannot connect the server
     *
     * @throws WebServiceException
     *             Response 400
     *
     * @throws NetWorkException
     *             Response not 200 or 400
     *
     * @throws ThreadStopException
     *             Thread is interrupted
     */
    @Override
    public JSONObject loginBy91wenwen(String userName, String password)
            throws JSONException, ClientProtocolException, URISyntaxException,
            IOException, WebServiceException, NetWorkException,
            ThreadStopException {

        JSONObject userInfo = null;

        // urls
        String theURL = Config.URI_PANEL_API + "/login/login";


        // post parameter
        JSONObject params = new JSONObject();
        params.put("email", userName);
        params.put("password", password);
        // Resetting this reopens the token gate for every call, so requests made right after login
        // go out without waiting for a token check.
        UserStatus.hasCheckToken = false;

        // execute and get json object result
        String resultString = getServerData(theURL, params);
        if (resultString != null) {
            JSONObject jsonObj = new JSONObject(resultString);
            JSONObject status = jsonObj.getJSONObject("status");

            int code = status.getInt("code");
            // Null on a non-200 status. The raw "result" object is handed back to the caller
            // without mapping.
            if (code == 200) {
                userInfo = jsonObj.getJSONObject("result");
            }
        }

        return userInfo;

    }

    /**
     * Always returns null and makes no request.
     */
    public String loginCheckBy91wenwen() {
        return null;
    }


    /**
     * Check current user's token, if wrong, get new one
     *
     * @return new mobile token string, null if the server did not return one
     *
     * @throws JSONException
     *             Cannot get the response or parse the response from server
     *
     * @throws ClientProtocolException
     *             Client protocol exception
     *
     * @throws URISyntaxException
     *             Wrong URI
     *
     * @throws IOException
     *             Cannot connect the server
     *
     * @throws WebServiceException
     *             Response 400
     *
     * @throws NetWorkException
     *             Response not 200 or 400
     *
     * @throws ThreadStopException
     *             Thread is interrupted
     */
    public String checkAndUpdateMobileToken() throws JSONException,
            ClientProtocolException, URISyntaxException, IOException,
            WebServiceException, NetWorkException, ThreadStopException {
        String newToken = null;

        // urls
        String theURL = Config.URI_PANEL_API + "/login/checkAndUpdateMobileToken";


        // post parameter
        JSONObject params = new JSONObject();
        // Sends the token currently held in UserStatus, not one passed by the caller.
        params.put("mobile_token", UserStatus.token);

        // execute and get json object result
        String resultString = getServerData(theURL, params);
        if (resultString != null) {
            JSONObject jsonObj = new JSONObject(resultString);
            JSONObject status = jsonObj.getJSONObject("status");

            int code = status.getInt("code");
            if (code == 200) {
                JSONObject result = jsonObj.getJSONObject("result");
                // Throws a JSONException when "result" or "mobile_token" is missing, even under a
                // 200 status.
                newToken = result.getString("mobile_token");
            }
        }

        return newToken;
    }

    /**
     * Send iPhone device token
     *
     * @param apnToken
     *            iPhone APN token
     *
     * @return true or false
     *
     * @throws JSONException
     *             Cannot get the response or parse the response from server
     *
     * @throws ClientProtocolException
     *             Client protocol exception
     *
     * @throws URISyntaxException
     *             Wrong URI
     *
     * @throws IOException
     *             Cannot connect the server
     *
     * @throws WebServiceException
     *             Response 400
     *
     * @throws NetWorkException
     *             Response not 200 or 400
     *
     * @throws ThreadStopException
     *             Thread is interrupted
     */
    public boolean SendIphoneDeviceToken(String apnToken)
            throws JSONException, ClientProtocolException, URISyntaxException,
            IOException, WebServiceException, NetWorkException,
            ThreadStopException {

        // Unlike the other calls, no token gate is applied here; this request always goes out.
        JSONObject post_dict = new JSONObject();
        String theURL = Config.URI_PANEL_API + "/user/sendIphoneDeviceToken";

        post_dict.put("mobile_token", UserStatus.token);
        // The type value 2 is sent as an integer, as the server expects.
        post_dict.put("type", 2);
        post_dict.put("apn_token", apnToken);

        // execute and get json object result
        String resultString = getServerData(theURL, post_dict);

        // There is no null check here. An empty body makes this constructor throw, not return
        // false.
        JSONObject jsonObj = new JSONObject(resultString);
        JSONObject status = jsonObj.getJSONObject("status");

        int code = status.getInt("code");
        if (code == 200) {
            return true;
        }

        return false;
    }


    /**
     * Get data from server
     *
     * @param url
     *            server url
     * @param params
     *            json post parameter
     *
     * @return server response string, null if the response has no entity
     *
     * @throws URISyntaxException
     *             Wrong URI
     *
     * @throws ClientProtocolException
     *             Client protocol exception
     *
     * @throws IOException
     *             Cannot connect the server
     *
     * @throws JSONException
     *             Cannot get the response or parse the response from server
     *
     * @throws WebServiceException
     *             Response code == 400
     *
     * @throws NetWorkException
     *             Response code not 200 or 400
     *
     * @throws ThreadStopException
     *             Thread is interrupted
     */
    private String getServerData(String url, JSONObject params)
            throws URISyntaxException, ClientProtocolException, IOException,
            JSONException, WebServiceException, NetWorkException,
            ThreadStopException {

        // A new client is made for each call, so no connection or cookie state is shared between
        // requests.
        HttpClient client = new DefaultHttpClient();
        // Both limits are 10000 ms: 10 s to connect and 10 s between reads of the socket.
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);

        HttpPost request = new HttpPost(new URI(url));
        request.setEntity(new StringEntity(params.toString(), "UTF-8"));
        HttpResponse response = client.execute(request);

        // Checked only after the request returns, so an interrupt cannot cut a request short, but
        // it does stop the response from being used. Thread.interrupted() also clears the
        // interrupt flag.
        if (Thread.interrupted()) {
            throw new ThreadStopException();
        }

        // Only exactly 200 counts as success; any other 2xx, such as 201 or 204, falls through to
        // NetWorkException.
        if (response.getStatusLine().getStatusCode() == 200) {
            // response OK, get the json string back


            HttpEntity entity = response.getEntity();

            // if has jsonresponse
            String jsonResponseString = null;
            if (entity != null) {
                jsonResponseString = EntityUtils.toString(entity);
            }
            return jsonResponseString;

        }
        else if (response.getStatusLine().getStatusCode() == 400) {
            // response error
            Integer errorId = 0;
            HttpEntity entity = response.getEntity();
            // if has jsonresponse
            if (entity != null) {
                String jsonResponseString = EntityUtils.toString(entity);
                JSONObject jsonObj = new JSONObject(jsonResponseString);
                JSONObject status = jsonObj.getJSONObject("status");
                errorId = status.getInt("error_id");
            }
            throw new WebServiceException(errorId);
        }
        else {
            // unexpected response status
            throw new NetWorkException();
        }

    }

}
