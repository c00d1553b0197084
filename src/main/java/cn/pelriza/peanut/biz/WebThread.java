package cn.pelriza.peanut.biz;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.pelriza.peanut.bean.UserStatus;
import cn.pelriza.peanut.error.NetWorkException;
import cn.pelriza.peanut.error.WebServiceException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 *
 * Abstract web thread
 *
 *
 */
public abstract class WebThread extends Thread {
    Handler handler;
    Context context;
    WebService webService;

    Message beginMessage;
    Message endMessage;

    Message authBeginMessage;
    Message authEndMessage;

    /**
     * Shared by every WebThread, so at most one token check runs at a time. It is tested and set
     * under the class lock.
     */
    private static volatile boolean tokenChecking = false;

    /**
     * Thread constructor
     *
     * @param handler
     *            handler to manage the message from thread
     */
    public WebThread(Context context, Handler handler){
        // The context parameter is passed only to the WebService; the context field stays null.
        this.handler = handler;
        webService = new WebService(context);

        // init messages
        beginMessage = new Message();
        endMessage = new Message();

        authBeginMessage = new Message();
        authEndMessage = new Message();
    }

    /**
     * Add this thread to manager
     */
    public void beginRun() {
        ThreadManager tm = ThreadManager.getInstance();
        tm.addThread(this);
    }

    /**
     * Finish and remove this thread from manager
     */
    public void finishRun() {
        // remove this thread from the network thread manager
        ThreadManager tm = ThreadManager.getInstance();
        tm.removeThread(this);
    }

    /**
     * Thread override
     */
    @Override
    public void run() {
        // Registration and removal wrap the work; finishRun also runs when runing() throws.
        beginRun();
        try {
            runing();
        } finally {
            finishRun();
        }
    }

    /**
     * abstract method for each thread to override
     */
    public abstract void runing();

    /**
     * Check server if user's mobile token has update
     *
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
     *             Response not 200 or 400, or other threads are checking the token
     *
     * @throws Exception
     *             Thread exception
     *
     */
    public Boolean checkTokenHasUpdate() throws ClientProtocolException,
            JSONException, URISyntaxException, IOException,
            WebServiceException, NetWorkException, Exception {
        // A concurrent check is reported as a network error rather than waited on, so callers
        // treat it like a failed request.
        synchronized (WebThread.class) {
            if (tokenChecking) {
                throw new NetWorkException();
            }
            tokenChecking = true;
        }
        // return value
        boolean result = false;

        try {
            // check user's authenticate
            if (UserStatus.hasCheckToken) {
                // Reuses the earlier outcome and sends no messages and no request.
                result = UserStatus.authenticate;
            } else {

                // not has check begin
                // update begin message (token check begin)
                authBeginMessage.what = 10;
                handler.sendMessage(authBeginMessage);

                // call web service
                String newToken = webService.checkAndUpdateMobileToken();
                // A null token ends with false, and no end message (11) is sent after the start
                // message (10).
                if (newToken != null) {

                    // save new token
                    Bundle data = new Bundle();
                    // The new token is only handed to the handler; this method does not store it
                    // in UserStatus or set hasCheckToken.
                    data.putString("mobile_token", newToken);
                    authEndMessage.setData(data);

                    // update end message (token check end)
                    authEndMessage.what = 11;
                    handler.sendMessage(authEndMessage);

                    result = true;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Cleared on every path, including exceptions, so a failed check does not block later
            // checks.
            tokenChecking = false;
        }

        return result;
    }


}
