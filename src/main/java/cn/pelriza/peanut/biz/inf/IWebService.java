package cn.pelriza.peanut.biz.inf;

import cn.pelriza.peanut.bean.Notice;
import cn.pelriza.peanut.bean.PointSummary;
import cn.pelriza.peanut.bean.Survey;
import cn.pelriza.peanut.bean.Vote;
import cn.pelriza.peanut.error.NetWorkException;
import cn.pelriza.peanut.error.ThreadStopException;
import cn.pelriza.peanut.error.WebServiceException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote calls to the survey site API; each may fail with a network, server or thread-stop error
 * besides JSON and HTTP errors.
 */
public interface IWebService {
	/**
	 * Logs in with an e-mail address and password and returns the JSON login result.
	 */
	JSONObject loginBy91wenwen(String userName, String password)
			throws JSONException, ClientProtocolException,
			URISyntaxException, IOException, WebServiceException,
			NetWorkException, ThreadStopException;
	List<Vote> getActiveVoteList(String mobileToken)
			throws ClientProtocolException, URISyntaxException, IOException,
			JSONException, WebServiceException, NetWorkException,
			ThreadStopException;

	/**
	 * Paged listing of closed votes; sinceId and maxId bound the vote ids and limit caps the page.
	 */
	List<Vote> getInactiveVoteList(String mobileToken, Integer sinceId,
			Integer maxId, Integer limit) throws ClientProtocolException,
			URISyntaxException, IOException, JSONException,
			WebServiceException, NetWorkException, ThreadStopException;

	List<Survey> getEnqueteList(String mobileToken)
			throws ClientProtocolException, URISyntaxException, IOException,
			JSONException, WebServiceException, NetWorkException,
			ThreadStopException;

	List<Notice> getNoticeList(String mobileToken)
			throws ClientProtocolException, URISyntaxException, IOException,
			JSONException, WebServiceException, NetWorkException,
			ThreadStopException;

	/**
	 * Paged point history of the month yyyymm; sinceId, maxId and limit are passed through to the
	 * service.
	 */
	List<PointSummary> getPointHistoryList(String mobileToken,
			String yyyymm, Integer sinceId, Integer maxId, Integer limit)
			throws ClientProtocolException, URISyntaxException, IOException,
			JSONException, WebServiceException, NetWorkException,
			ThreadStopException;
}
